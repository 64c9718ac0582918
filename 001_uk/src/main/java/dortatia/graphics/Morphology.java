package dortatia.graphics;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Morphology operations for shapes.
 */
public class Morphology {
  /**
   * Holds only static helpers; instance state is never used.
   */
  public Morphology() {
  }

  /**
   * Given a PathIterator, extract a list of Shapes (each Shape is a path).
   * Each extracted Shape is closed - ie starts with MoveTo and ends with ClosePath.
   * Shapes are returned in the order found in the iterator.
   *
   * @param  iter  path iterator to split
   *
   * @return list of shapes
   *
   */
  public static List<Shape> getShapesFromPathIterator(PathIterator iter) {
    // Only subpaths that end in SEG_CLOSE are added; segments after the last CLOSE are left out of
    // the result.
    List<Shape> shapes = new ArrayList<Shape>();
    double[] coords = new double[6];
    Path2D.Double currentPath = null;
    while (!iter.isDone()) {
      int segType = iter.currentSegment(coords);
      switch (segType) {
      case PathIterator.SEG_MOVETO:
        // Each MOVETO must come at the start or straight after a CLOSE, so subpaths never nest.
        assert currentPath == null;
        currentPath = new Path2D.Double();
        currentPath.moveTo(coords[0], coords[1]);
        break;
      case PathIterator.SEG_LINETO:
        assert currentPath != null;
        currentPath.lineTo(coords[0], coords[1]);
        break;
      case PathIterator.SEG_QUADTO:
        assert currentPath != null;
        currentPath.quadTo(coords[0], coords[1], coords[2], coords[3]);
        break;
      case PathIterator.SEG_CUBICTO:
        assert currentPath != null;
        currentPath.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
        break;
      case PathIterator.SEG_CLOSE: {
        currentPath.closePath();
        // The path object is handed over to the list and a fresh one is made at the next MOVETO,
        // so list entries are never touched again here.
        shapes.add(currentPath);
        currentPath = null;
        break;
      }
      }
      iter.next();
    }
    return shapes;
  }

  /**
   * Get the area of a shape.
   *
   * @param shape a possibly curved shape
   *
   * @return area in square units
   */
  public static double areaOf(Shape shape) {
    double area = 0;
    if (shape == null) {
      return 0;
    }
    // The Area graphics primitive handles curved shapes.
    // NB Area will only work on a closed shape
    Area shapeArea = new Area(shape);
    // An open or zero-area outline gives an empty Area, so such input yields 0 rather than a
    // partial sum.
    if (shapeArea.isEmpty()) {
      // it may not be possible to create an area
      // there is no point continuing
      return 0;
    }
    // Ellipse area is pi*a*b with half-axes a = w/2 and b = h/2, hence pi*w*h/4; a 2 by 4 ellipse
    // gives 2*pi.
    if (shape instanceof Ellipse2D) {
      Ellipse2D e = (Ellipse2D) shape;
      area = (Math.PI * e.getHeight() * e.getWidth()) / 4;
    } else if (shape instanceof Rectangle2D) {
      Rectangle2D e = (Rectangle2D) shape;
      area = e.getHeight() * e.getWidth();
    } else {
      // handle any closed path
      PathIterator i = shapeArea.getPathIterator(null, 0);
      // The Area's iterator is flattened, so curves arrive as LINETO runs and only MOVETO, LINETO
      // and CLOSE are expected below.
      double[] coords = new double[6];
      double ly = 0, lx = 0, my = 0, mx = 0; // moveTo location
      // tabulate contributions by edge
      // this works for convex or conacve shapes as long as they are closed
      while (!i.isDone()) {
        int segType = i.currentSegment(coords);
        double x = coords[0];
        double y = coords[1];
        if (segType == PathIterator.SEG_LINETO) {
          // Shoelace term for the edge from the last point to this one. For the unit square
          // (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and then 0 at CLOSE, summing to 2.
          area += lx * y - x * ly;
        } else if (segType == PathIterator.SEG_CLOSE) {
          // CLOSE writes no coordinates, so lx,ly still hold the last vertex and this term closes
          // the loop back to the MOVETO point.
          area += lx * my - mx * ly; // add leg back to start
        } else if (segType == PathIterator.SEG_MOVETO) {
          mx = x;
          my = y;
        } else {
          // error
          assert "invalid segment type" == null;
          throw new IllegalArgumentException("invalid segment type");
        }
        lx = x;
        ly = y;
        /* SEGTYPES
         * public static final int SEG_MOVETO = 0;
         * public static final int SEG_LINETO = 1;
         * public static final int SEG_QUADTO = 2;
         * public static final int SEG_CUBICTO = 3;
         * public static final int SEG_CLOSE  = 4;
         *
         * WINDING_RULES
         * public static final int WIND_EVEN_ODD = 0;
         * public static final int WIND_NON_ZERO = 1;
         */
        i.next();
      }
      // The signed sum is twice the area and its sign follows the direction of travel, so halve it
      // and drop the sign; the square above gives 2 / 2 = 1.
      area = Math.abs(area / 2.);
    }
    return area;
  }

  /**
   * Get the length  of a chord (a string of straight lines between start and end)
   *
   * @param  pathIter  a closed curve
   *
   * @return length in units
   */
  public static double lengthOf(PathIterator pathIter) {
    // The iterator is not flattened here, so curved segments go to the Bezier branches below.
    double[] coords = new double[6];
    double length = 0.;
    double ly = 0, lx = 0, my = 0, mx = 0; // moveTo location
    final int STEPS = Integer.MAX_VALUE;
    while (!pathIter.isDone()) {
      int segType = pathIter.currentSegment(coords);
      if (segType == PathIterator.SEG_MOVETO) {
        mx = coords[0];
        my = coords[1];
        // Start measuring from the new subpath's first point, so no gap between subpaths is
        // counted.
        ly = my;
        lx = mx;
        length += 0.;
      } else if (segType == PathIterator.SEG_LINETO) {
        // A leg from (0,0) to (3,4) adds 5.
        length += Point2D.distance(lx, ly, coords[0], coords[1]);
        // now save location
        lx = coords[0];
        ly = coords[1];
      } else if (segType == PathIterator.SEG_QUADTO) {
        // divide the curve into chords
        length += Bezier.computeQuadraticCurveLength(1, STEPS, lx, ly, coords[0], coords[1], coords[2], coords[3]);
        // now save location
        lx = coords[2];
        ly = coords[3];
        throw new IllegalArgumentException("length of quadratic not implemented");
      } else if (segType == PathIterator.SEG_CUBICTO) {
        length += Bezier.computeCubicCurveLength(1, STEPS, lx, ly, coords[0], coords[1], coords[2], coords[3], coords[4],
            coords[5]);
        // now save location
        lx = coords[4];
        ly = coords[5];
      } else if (segType == PathIterator.SEG_CLOSE) {
        // Adds the closing leg from the last vertex back to the MOVETO point; when they coincide
        // this adds 0.
        length += Point2D.distance(lx, ly, mx, my);
        // legHandle length back to start
      } else {
        // error
        assert "invalid segment type" == null;
        throw new IllegalArgumentException("invalid segment type");
      }
      pathIter.next();
    }
    return length;
  }

  /**
   * Get the perimeter length of a shape.
   *
   * @param shape a possibly curved shape
   *
   * @return length in units
   */
  public static double perimeterOf(Shape shape) {
    if (shape == null) {
      return 0;
    }
    // Null gives 0; any other shape is measured along its own, unflattened outline.
    return lengthOf(shape.getPathIterator(null));
  }
  //.....................................................................................................

  /**
   * Get the distance from a point to the nearest edge of a shape
   *
   * @param  shape an arbitrary shape
   * @param  point the point to measure from
   *
   * @return distance to the nearest edge
   */
  public static double nearestPoint(Shape shape, Point2D point) {
    // loop through all segments
    PathIterator i = shape.getPathIterator(null, 0);
    double[] coords = new double[6];
    double ly = 0, lx = 0, my = 0, mx = 0; // moveTo location
    // Squared distances are compared and only the minimum is square-rooted at the end; with no
    // edges at all the result is sqrt(Double.MAX_VALUE).
    double minDistance = Double.MAX_VALUE;
    double px = point.getX();
    double py = point.getY();
    // tabulate contributions by edge
    // this works for convex or concave shapes as long as they are closed
    while (!i.isDone()) {
      int segType = i.currentSegment(coords);
      double x = coords[0];
      double y = coords[1];
      if (segType == PathIterator.SEG_LINETO) {
        double distance = Line2D.ptSegDistSq(lx, ly, x, y, px, py);
        if (distance < minDistance) {
          minDistance = distance;
        }
      } else if (segType == PathIterator.SEG_CLOSE) {
        // CLOSE writes no coordinates, so x,y still hold the last vertex and this measures the
        // closing edge back to the MOVETO point.
        double distance = Line2D.ptSegDistSq(x, y, mx, my, px, py);
        if (distance < minDistance) {
          minDistance = distance;
        }
      } else if (segType == PathIterator.SEG_MOVETO) {
        mx = x;
        my = y;
      } else {
        // error
        assert "invalid segment type" == null;
      }
      lx = x;
      ly = y;
      /* SEGTYPES
       * public static final int SEG_MOVETO = 0;
       * public static final int SEG_LINETO = 1;
       * public static final int SEG_QUADTO = 2;
       * public static final int SEG_CUBICTO = 3;
       * public static final int SEG_CLOSE  = 4;
       *
       * WINDING_RULES
       * public static final int WIND_EVEN_ODD = 0;
       * public static final int WIND_NON_ZERO = 1;
       */
      i.next();
    }
    // A minimum squared distance of 25 returns 5.
    return Math.sqrt(minDistance);
  }

  /**
   * Grow or shrink a shape by a unit length or use a negative value to shrink.
   *
   *
   * @param shape a closed 2D shape
   * @param width increment the border number of units. a negative value shrinks the shape
   *
   * @return the grown shape
   *
   */
  public static Shape dilate(Shape shape, float width) {
    assert shape != null;
    // Zero width returns the very same object; any other width returns a new Area.
    if (width == 0) {
      return shape;
    }
    BasicStroke stroke;
    // fit corners of (e.g.) rectangles
    if (shape instanceof Rectangle2D) {
      // Square caps and mitre joins keep rectangle corners square; other shapes get round joins so
      // the offset stays even around curves.
      stroke = new BasicStroke(Math.abs(width), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    } else {
      // round corners, ellipses...
      stroke = new BasicStroke(Math.abs(width), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }
    // The stroke is centred on the outline, so the edge moves by |width|/2: a 10 by 10 rectangle
    // with width 2 becomes 12 by 12.
    Area area = new Area(shape);
    Area strokeArea = new Area(stroke.createStrokedShape(shape));
    if (width < 0.) {
      // A negative width shaves the stroke off the inside; a positive width unions it on.
      area.subtract(strokeArea);
    } else {
      area.add(strokeArea);
    }
    return area;
  }

  /**
   * Hole isolation
   *
   * If the shape contains an outer outline and one or more inner holes then
   * the holes can be filled to give one continuous shape.
   *
   * @param shape a multiply linked shape
   *
   * @return the union of all closed subpaths
   */
  public static Shape fillHoles(Shape shape) {
    PathIterator pathIterator = shape.getPathIterator(null);
    Area result = new Area();
    Path2D.Double path = new Path2D.Double();
    // Non-zero winding with a single subpath at a time means each outline is filled over its whole
    // interior.
    path.setWindingRule(PathIterator.WIND_NON_ZERO);
    double[] coords = new double[6];
    while (!pathIterator.isDone()) {
      int segType = pathIterator.currentSegment(coords);
      if (segType == PathIterator.SEG_MOVETO) {
        path.moveTo(coords[0], coords[1]);
      } else if (segType == PathIterator.SEG_LINETO) {
        path.lineTo(coords[0], coords[1]);
      } else if (segType == PathIterator.SEG_MOVETO) {
        path.moveTo(coords[0], coords[1]);
      } else if (segType == PathIterator.SEG_QUADTO) {
        path.quadTo(coords[0], coords[1], coords[2], coords[3]);
      } else if (segType == PathIterator.SEG_CUBICTO) {
        path.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
      } else if (segType == PathIterator.SEG_CLOSE) {
        path.closePath();
        // Each closed subpath becomes its own filled Area before the union, so an inner hole
        // outline fills in rather than cutting out. A subpath with no CLOSE is never added.
        result.add(new Area(path));
        // Clears the finished subpath so the next one starts empty.
        path.reset();
      } else {
        assert "invalid segment type" == null;
      }
      pathIterator.next();
    }
    return result;
  }

  //============================================================================
  // F r e e m a n   C h a i n   C o d e s
  //===========================================================================

  /**
   * find a short chain code at the start of the string that circumscribes a closed curve
   *
   * @param chainCode the full chain code for the polygon
   * @param delta on exit holds difference in x,y from start
   *
   * @return int number of characters at the start of chain code needed to close the polygon
   */
  static int getSegmentFromChainCode(String chainCode, Point delta) {
    // Null or empty input returns 0 and leaves delta untouched.
    if ((chainCode == null) || (chainCode.length() <= 0)) {
      return 0;
    }

    assert delta != null;
    // convert from relative pos to char
    // tx       0  1  1 0 -1 -1 -1 0  1
    // ty       0  0  1 1  1  0 -1 -1 -1
    // code     0  1  2 3  4  5  6  7  8
    final int tx[] = new int[] { 0, 1, 1, 0, -1, -1, -1, 0, 1 };
    final int ty[] = new int[] { 0, 0, 1, 1, 1, 0, -1, -1, -1 };

    String subChainCode;
    int c, px = 0, py = 0, cx = 0, cy = 0; // first point as relative pos
    for (int ix = 0; ix < chainCode.length(); ix++) {
      // read each char in turn and convert to x,y as RELATIVE position
      c = chainCode.charAt(ix) - 48; // chain code chars
      // indexed  from 0 to 8. char starts from 48
      px = cx;
      py = cy;
      cx += tx[c];
      cy += ty[c];
      subChainCode = chainCode.substring(0, ix + 1);
      // Accepts the longest prefix that equals the straight-line code from the origin to the
      // running offset. For "1112" the fourth char gives offset (4,1), whose line code is "1121",
      // so 3 is returned with delta (3,0).
      if (!chainCode(0, 0, cx, cy).equals(subChainCode)) {
        // the straight line chain code no longer matches the prefix
        delta.setLocation(px, py);
        return ix;
      }
    }
    delta.setLocation(cx, cy);
    return chainCode.length();
  }

  /**
   * convert Freeman Chain Code to a path
   *
   * @param chainCode the input chain, normally consisting of x,y,chain + newline
   *                  such that the triplets are repeated
   *
   * @return path containing moveTo and lineTo commands
   */
  public static Path2D.Double shapeFromChainCode(String chainCode) {
    String tokens[];
    // Commas and newlines both separate fields, so each polygon is a triplet x, y, code;
    // "10,20,1133\n" gives "10", "20", "1133".
    tokens = chainCode.split("[,\n]");
    // fields ary:
    // X Y S0S1S2...[SnTn] ...[SnTn] \n
    int i, x, y; // global coords of startpoint
    Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    Point delta = new Point();
    Point currentNd = new Point(0, 0);

    // The token count must be a multiple of 3 or the reads below run past the array.
    for (i = 0; i < tokens.length; i += 3) {
      // there may be more than one polygon per chain code file
      x = Integer.parseInt(tokens[i]);
      y = Integer.parseInt(tokens[i + 1]);
      currentNd.setLocation(x, y);
      path.moveTo(x, y);
      // get each number pair from each polygon plus segstr with no seperators 'S1S2...Sn[TnSn]...'
      String segStr = tokens[i + 2];
      int consumed;
      while (segStr.length() > 0) {
        // add the first of series
        consumed = getSegmentFromChainCode(segStr, delta);
        if (consumed > 0) {
          // push next segment beyond 'consumed' chars from head of segStr
          currentNd.translate(delta.x, delta.y);
          // Getting back to the start point closes the subpath instead of adding a final lineTo.
          if (currentNd.x == x && currentNd.y == y) {
            // if total increments to origin then a closed polygon
            path.closePath();
          } else {
            path.lineTo(currentNd.x, currentNd.y);
          }
          segStr = segStr.substring(consumed);
        }
      }
    }
    return path;
  }

  /**
   * return a chain code string representing a path iterator
   *
   * @param pathIter a closed path. Must be exclusively straight lines.
   *
   * @return a multi line string in TYPE_3_BY_3 Freeman format
   */
  static String createChainCode(PathIterator pathIter) throws IllegalArgumentException {
    double[] coords = new double[6];
    double ly = 0, lx = 0, my = 0, mx = 0; // moveTo location
    StringBuffer sb = new StringBuffer();
    while (!pathIter.isDone()) {
      int segType = pathIter.currentSegment(coords);
      double x = coords[0];
      double y = coords[1];
      if (segType == PathIterator.SEG_LINETO) {
        // Coordinates are truncated to int, so fractional vertices snap toward zero before coding.
        sb.append(chainCode((int) lx, (int) ly, (int) x, (int) y));
      } else if (segType == PathIterator.SEG_CLOSE) {
        // CLOSE writes no coordinates, so x,y still hold the last vertex.
        sb.append(chainCode((int) x, (int) y, (int) mx, (int) my)); // legHandle length back to start
        sb.append("\n"); // newline
      } else if (segType == PathIterator.SEG_MOVETO) {
        // Each subpath line starts "x,y," and ends with the newline written at CLOSE, the layout
        // shapeFromChainCode splits on.
        sb.append(String.format("%d,%d,", (int) x, (int) y));
        mx = x;
        my = y;
      } else {
        // error
        throw new IllegalArgumentException("non straight line segment");
      }
      lx = x;
      ly = y;
      /* SEGTYPES
       * public static final int SEG_MOVETO = 0;
       * public static final int SEG_LINETO = 1;
       * public static final int SEG_QUADTO = 2;
       * public static final int SEG_CUBICTO = 3;
       * public static final int SEG_CLOSE  = 4;
       *
       * WINDING_RULES
       * public static final int WIND_EVEN_ODD = 0;
       * public static final int WIND_NON_ZERO = 1;
       */
      pathIter.next();
    }
    return sb.toString();
  }

  /**
   * return a chain code string representing a shape
   *
   * @param shape a closed shape. Must be exclusively straight lines.
   *
   * @return a multi line string in TYPE_3_BY_3 Freeman format NB starting address is arbitrary
   */
  static String createChainCode(Shape shape) {
    // returns a straight line code
    PathIterator pathIter = shape.getPathIterator(null, 0.0);
    return createChainCode(pathIter);
  }

  /**
   * return a chain code string representing a straight line between two points.
   * Chain code convention (y increasing downwards)
   *<PRE>
   *   6 7 8
   *   5   1
   *   4 3 2
   * If current pen position is the Nth character in current chain
   * then you can move to one of eight 2D neighbours with a (N+1)st
   * character c such that c is in [1,2,3,4,5,6,7,8].
   *</PRE>
   *
   * @param x0 start x position
   * @param y0 start y position
   * @param x1 end x position
   * @param y1 end y position
   *
   * @return string containing the Freeman Chain Code such that the first character is the first leg.
   * NO newline at end
   */
  static String chainCode(int x0, int y0, int x1, int y1) {
    StringBuffer sb = new StringBuffer();
    // Bresenham's line generating algorithm
    int dx = Math.abs(x1 - x0);
    int dy = Math.abs(y1 - y0);
    int sx = (x0 < x1) ? 1 : -1;
    int sy = (y0 < y1) ? 1 : -1;
    // Integer Bresenham; each step moves by at most one pixel in x and y, so every step maps to
    // one code character.
    int err = dx - dy, e2; // error value e_xy
    int px = x0;
    int py = y0;
    while (true) {
      if (px != x0 || py != y0) {
        // Only steps after the first position emit a char, so equal endpoints give "". (0,0) to
        // (2,2) gives "22".
        sb.append(chainCodeChar(x0 - px, y0 - py));
      }
      px = x0;
      py = y0;

      if (x0 == x1 && y0 == y1) {
        break;
      }
      e2 = 2 * err;
      if (e2 > -dy) {
        err -= dy;
        x0 += sx;
      }
      // e_xy+e_x > 0
      if (e2 < dx) {
        err += dx;
        y0 += sy; /* e_xy+e_y < 0 */
      }

    }
    // return string
    return sb.toString();
  }

  /**
   * create a char for each leg 'c'
   *
   * @param relX relative x step, -1 to 1
   * @param relY relative y step, -1 to 1
   *
   * @return chain char for this leg
   */
  private static char chainCodeChar(int relX, int relY) {
    assert relX >= -1 && relX <= 1;
    assert relY >= -1 && relY <= 1;
    final String freemanCharLUT = "678501432";
    // translate into single position in 3x3
    int c = (relY + 1) * 3 + (relX + 1);
    if (c >= 0 && c <= 8) {
      return freemanCharLUT.charAt(c);
    }
    return '?';
  }

  //==========================================================================

  /**
   * print a path to text
  */
  static String pathIteratorAsString(PathIterator pathIter) {
    StringBuffer sb = new StringBuffer();
    double[] cs = new double[6];
    while (!pathIter.isDone()) {
      int segType = pathIter.currentSegment(cs);
      switch (segType) {
      case PathIterator.SEG_CLOSE:
        sb.append(String.format("CLOSE\n"));
        break;
      case PathIterator.SEG_CUBICTO:
        sb.append(String.format("CUBICTO %g %g %g %g %g %g\n", cs[0], cs[1], cs[2], cs[3], cs[4], cs[5]));
        break;
      case PathIterator.SEG_LINETO:
        sb.append(String.format("LINETO %g %g\n", cs[0], cs[1]));
        break;
      case PathIterator.SEG_MOVETO:
        sb.append(String.format("MOVETO %g %g\n", cs[0], cs[1]));
        break;
      case PathIterator.SEG_QUADTO:
        sb.append(String.format("QUADTO %g %g %g %g\n", cs[0], cs[1], cs[2], cs[3]));
        break;
      default:
        sb.append(String.format("UNDEF\n"));
        break;
      }
      pathIter.next();
    }
    return sb.toString();
  }

  //============================================================================

  /**
   * return a string containing various descriptions of the state of this path
   *
   * @param s input path
   *
   * @return string description of internal path parameters
   */
  static String pathAsString(Path2D.Double s) {
    StringBuffer sb = new StringBuffer();
    // Flatness 1 prints curves as line runs rather than QUADTO or CUBICTO.
    sb.append(pathIteratorAsString(s.getPathIterator(null, 1.)));
    Area a = new Area(s);
    sb.append(String.format("isPolygonal = %s\n", a.isPolygonal()));
    sb.append(String.format("isSingular = %s\n", a.isSingular()));
    sb.append(String.format("isRectangular = %s\n", a.isRectangular()));
    sb.append(String.format("isClosed = %s\n", isClosed(s)));
    return sb.toString();
  }

  //============================================================================

  /**
   * test for a closed path
   *
   * @param path input path
   *
   * @return true if last segment is SEG_CLOSE
   */
  public static boolean isClosed(Path2D path) {
    PathIterator iter = path.getPathIterator(null);
    double[] cs = new double[6];
    if (iter == null) {
      return false;
    }
    // Starts at SEG_MOVETO's value, so an empty path reports false.
    int segType = PathIterator.SEG_MOVETO;
    while (!iter.isDone()) {
      segType = iter.currentSegment(cs);
      iter.next();
    }
    return (segType == PathIterator.SEG_CLOSE);
  }

  //============================================================================

}
