package dortatia.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
   * Path as Chain code
   *
   *<PRE>
   *   3 2 1
   *   4   0
   *   5 6 7
   *</PRE>

 */
public class PolygonChain implements Serializable {
  //======================
  // S T A T I C   M E M B E R S
  //======================
  // pixel positions for each chain code value
  private static final transient int nextPosition[][] = {
      {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
  /**
   * Reverse of direction d is (d + 4) % 8.
   */
  private static final transient int oppositeDirection[] = {4, 5, 6, 7, 0, 1, 2, 3};

  /**
   * Chars are the direction index plus one; getPolygon subtracts '1' to get the index back.
   */
  private static final transient char code[] = {'1', '2', '3', '4', '5', '6', '7', '8'};
  private static final transient int BLACK_RGB = Color.BLACK.getRGB();
  private static final transient int WHITE_RGB = Color.WHITE.getRGB();
  private static final long serialVersionUID = -5491186065283387544L;

  private int x; // location of starting
  private int y; // point
  private String chain; // chain code
  /**
   * Built lazily from x, y and chain.
   */
  private Polygon polygon;

  //============================================================================
  // CONSTRUCTORS
  //============================================================================
  /**
   * Constructor
   */
  public PolygonChain(int x, int y, String chain) {
    super();
    this.chain = chain;
    this.x = x;
    this.y = y;
    this.polygon = null;
  }

  //============================================================================
  // OBJECT METHODS
  //============================================================================
  /**
   * 
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "PolygonChain[x=" + x + ", y=" + y + " chain=" + chain + "]";
  }

  //============================================================================
  //  P O L Y G O N   C H A I N
  //============================================================================
  /**
   * Get the polygon for this chain, creating it on first use
   * 
   * @return Polygon
   */
  public Polygon getPolygon() {
    // Built once and cached, so x, y and chain must be final before the first call.
    if (polygon == null) {
      polygon = getPolygon(x, y, chain);
    }
    return polygon;
  }

  /**
   * Create a polygon from starting coordinates & a chain code
   * 
   * @param   x
   *            - x coord of the starting point
   * @param   y
   *            - y coord of the starting point
   * @param   chain
   *            - polygon chain
   * 
   * @return Polygon
   */
  public static Polygon getPolygon(int x, int y, String chain) {
    if (chain == null || chain.length() == 0) {
      return null;
    }
    Polygon polygon = new Polygon();

    int index;

    polygon.addPoint(x, y);
    // Each run of one repeated char becomes one vertex. "1112" from (0,0) gives (0,0), (3,0),
    // (4,1).
    for (int indexStart = 0; indexStart < chain.length(); indexStart = index) {
      char c = chain.charAt(indexStart);
      index = (indexStart + 1);
      while (index < chain.length()) {
        if (chain.charAt(index) != c) {
          break;
        }
        index++;
      }

      int len = index - indexStart;
      // '1' is char 49, so '1'..'8' map to 0..7; any other char throws.
      int[] nextPos = nextPosition[c - 49];
      x += len * nextPos[0];
      y += len * nextPos[1];
      polygon.addPoint(x, y);
    }
    return polygon;
  }

  /**
   * Convert from a shape to a bitmap - black on white
   * @param shape
   * @return
   */
  static BufferedImage shapeToBitmap(Shape shape) {
    // create an image precisely to fit the shape (tightest possible crop)
    Rectangle bounds = shape.getBounds();
    // type = 12
    BufferedImage bitmap = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_BINARY);
    Graphics2D g = bitmap.createGraphics();
    g.setBackground(Color.WHITE);
    g.clearRect(0, 0, bounds.width, bounds.height);
    // Shifts the bounds corner to pixel (0,0), so bitmap coordinates are relative to that corner.
    g.translate(-bounds.x, -bounds.y);
    g.setColor(Color.BLACK);
    g.fill(shape);
    g.dispose();
    return bitmap;
  }

  /**
   * Create a clone from an image, adding a border around it
   * 
   * @param   image
   *            - image added to border
   * @param   borderSize
   *            - border size
   * @param   borderColour
   *            - border colour
   * 
   * @return BufferedImage - new image;
   */
  public static BufferedImage addBorderToImage(BufferedImage image, int borderSize, Color borderColour) {
    // The result is always 1-bit black and white whatever the input type, so colours are reduced
    // to those two.
    BufferedImage borderedImage = new BufferedImage(image.getWidth() + (2 * borderSize),
        image.getHeight() + (2 * borderSize), BufferedImage.TYPE_BYTE_BINARY);
    Graphics2D graphic = borderedImage.createGraphics();
    graphic.setColor(borderColour);
    graphic.fillRect(0, 0, borderedImage.getWidth(), borderedImage.getHeight());
    graphic.drawImage(image, borderSize, borderSize, null);
    graphic.dispose();
    return borderedImage;
  }

  //============================================================================
  //  I N V E R T   B I T M A P
  //============================================================================
  /**
   * Invert a bitmap (image must be of type TYPE_BYTE_BINARY or an exception is thrown)
   * @bitmap - image to be inverted
   */
  public static void invertBitmap(BufferedImage bitmap) {
    // The method works on 1-bit black and white images only.
    if (bitmap.getType() != BufferedImage.TYPE_BYTE_BINARY) {
      throw new IllegalArgumentException("bitmap must be of type TYPE_BYTE_BINARY");
    }

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int length = width * height;

    int[] bitsSrc = new int[length];
    int[] bitsDst = new int[length];
    bitmap.getRGB(0, 0, width, height, bitsSrc, 0, width);

    for (int i = 0; i < length; i++) {
      bitsDst[i] = bitsSrc[i] == WHITE_RGB ? BLACK_RGB : WHITE_RGB;
    }
    bitmap.setRGB(0, 0, width, height, bitsDst, 0, width);
  }
  
  //============================================================================
  //  F R O M   B I T M A P
  //============================================================================
  /**
   * Extract a Polygon Chain from a bitmap image file. 
   * Image file must be a bitmap with black object on white background
   * @param   bitmap - image containing a bitmap file
   * @return PolygonChain - bitmap file polygon chain
   * 
   */
  public static PolygonChain getFromBitmap(BufferedImage bitmap) {

    // we must add a border of 1px
    // since the function uses 1 black pixel
    // to find the start of the chain code
    bitmap = addBorderToImage(bitmap, 1, Color.WHITE);

    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int length = width * height;

    int[] bitsSrc = new int[length];
    int[] bitsDst = new int[length];

    bitmap.getRGB(0, 0, width, height, bitsSrc, 0, width);

    // Visited marks; a pixel is marked black once it has been traced.
    for (int i = 0; i < length; i++) {
      bitsDst[i] = WHITE_RGB;
    }
    int i;
    // Raster scan, so the start is the topmost, then leftmost, black pixel.
    for(i=0; i<length; i++) {
      if (bitsSrc[i] == BLACK_RGB) {
        break;
      }  
    }
    if (i == length) {
      return new PolygonChain(0, 0, "");
    }
    int startX = i%width;
    int startY = i/width;
    int direction = 0;
    int nextDir;
    int tx;
    int ty;
    int x = startX;
    int y = startY;
    StringBuilder codeChain = new StringBuilder();
    // Tracing stops back on the start pixel when its first move would repeat. A lone black pixel
    // has no black neighbour, giving an empty chain, for which getPolygon returns null.
    int firstDir = -1;
    boolean closed = false;
    while (!closed) {
      bitsDst[y * width + x] = BLACK_RGB;
      closed = true;
      // Moore neighbour search: starts just past the way back and turns through the 8 neighbours
      // in table order. The 1px white border keeps tx,ty inside the image.
      nextDir = oppositeDirection[direction];

      for (int t = 0; t < 8; t++) {
        nextDir = (nextDir + 1) % 8;
        tx = x + nextPosition[nextDir][0];
        ty = y + nextPosition[nextDir][1];
        if (bitsSrc[ty * width + tx] == BLACK_RGB) {
          if (x == startX && y == startY && nextDir == firstDir) {
            break;
          }
          if (firstDir < 0) {
            firstDir = nextDir;
          }
          codeChain.append(code[nextDir]);
          x = tx;
          y = ty;
          direction = nextDir;
          closed = false;
          break;
        }
      }
    }
    // (-1, -1) compensates for having added a 1px border to the image
    return new PolygonChain(startX - 1, startY - 1, codeChain.toString());
  }

  //============================================================================
  //  F R O M   S H A P E
  //============================================================================
  /**
   * Extract a Polygon Chain from a shape
   * 
   * @param shape
   * @return
   */
  public static PolygonChain getFromShape(Shape shape) {
    PolygonChain polygonChain = getFromBitmap(PolygonChain.shapeToBitmap(shape));
    // move the start point from bitmap to shape coordinates
    polygonChain.x += shape.getBounds().x;
    polygonChain.y += shape.getBounds().y;
    return polygonChain;
  }

}
