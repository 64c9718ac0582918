package uk.co.zentebex.kelib;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.Arrays;

import org.jdom2.Element;
import org.jdom2.JDOMException;

import uk.co.zentebex.util.Polyline;

/**
 * A polygon in engine coordinates, held on the Java side. It is closed when it came from a closed
 * path or a boundary; a polygon made from an open path (a cut line) is open. In a document it is
 * written as the text of one element, "x,y" pairs separated by spaces.
 */
public class JWlzPolygon {

  /**
   * Polygon of nVertices vertices, all at the origin until SetPoint places them.
   */
  public JWlzPolygon(int nVertices) {
    mX = new float[nVertices];
    mY = new float[nVertices];
    mClosed = false;
  }

  /**
   * Polygon from the vertices of a path, flattened. Only the first sub-path is taken; the polygon
   * is closed when that sub-path is closed.
   */
  public JWlzPolygon(Path2D path) {
    this(0);
    float[] c = new float[6];
    int n = 0;
    for (PathIterator it = path.getPathIterator(null, 0.5); !it.isDone(); it.next()) {
      int seg = it.currentSegment(c);
      if (seg == PathIterator.SEG_CLOSE) {
        mClosed = true;
        break;
      }
      if (seg == PathIterator.SEG_MOVETO && n > 0) {
        break;
      }
      if (n == mX.length) {
        mX = Arrays.copyOf(mX, 2 * n + 8);
        mY = Arrays.copyOf(mY, 2 * n + 8);
      }
      mX[n] = c[0];
      mY[n++] = c[1];
    }
    mX = Arrays.copyOf(mX, n);
    mY = Arrays.copyOf(mY, n);
  }

  /**
   * Polygon read back from the element ToDomElement wrote. Such a polygon is a boundary, so it is
   * closed.
   */
  public JWlzPolygon(Element polyEl) throws JDOMException {
    String text = polyEl.getTextTrim();
    String[] pairs = text.isEmpty() ? new String[0] : text.split("\\s+");
    mX = new float[pairs.length];
    mY = new float[pairs.length];
    mClosed = true;
    try {
      for (int i = 0; i < pairs.length; i++) {
        int comma = pairs[i].indexOf(',');
        mX[i] = Float.parseFloat(pairs[i].substring(0, comma));
        mY[i] = Float.parseFloat(pairs[i].substring(comma + 1));
      }
    } catch (RuntimeException e) {
      throw new JDOMException("Bad polygon vertex in <" + polyEl.getName() + ">: " + e.getMessage());
    }
  }

  /**
   * Place vertex i.
   */
  public void SetPoint(int i, float x, float y) {
    mX[i] = x;
    mY[i] = y;
  }

  public int numVertices() {
    return mX.length;
  }

  public float getX(int i) {
    return mX[i];
  }

  public float getY(int i) {
    return mY[i];
  }

  public boolean isClosed() {
    return mClosed;
  }

  public void setClosed(boolean closed) {
    mClosed = closed;
  }

  /**
   * The polygon as a path, closed when the polygon is.
   */
  public Path2D.Float toPath2D() {
    Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD, Math.max(2, mX.length + 1));
    fill(path);
    return path;
  }

  public Polyline toPolyline() {
    Polyline poly = new Polyline();
    fill(poly);
    return poly;
  }

  private void fill(Path2D.Float path) {
    for (int i = 0; i < mX.length; i++) {
      if (i == 0) {
        path.moveTo(mX[i], mY[i]);
      } else {
        path.lineTo(mX[i], mY[i]);
      }
    }
    if (mClosed && mX.length > 0) {
      path.closePath();
    }
  }

  /**
   * Element of the given name whose text is the vertex list, e.g. "10,12 20,12 20,30".
   */
  public Element ToDomElement(String name) throws WoolzLibException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mX.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(format(mX[i])).append(',').append(format(mY[i]));
    }
    return new Element(name).setText(sb.toString());
  }

  private static String format(float v) {
    return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
  }

  private float[] mX;
  private float[] mY;
  private boolean mClosed;
}
