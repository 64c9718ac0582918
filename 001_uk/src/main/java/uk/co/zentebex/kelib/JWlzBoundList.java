package uk.co.zentebex.kelib;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

import uk.co.zentebex.util.CallMonitor;
import uk.co.zentebex.util.Polyline;

/**
 * Wraps a native boundary list held through fPeerObj. Polygon 0 is the outer polygon and any later
 * ones are holes. Native memory is freed by destroy or by finalize.
 */
public class JWlzBoundList {
  private static final boolean debug = false;
  private static final CallMonitor callMonitor = CallMonitor.getInstance();

  /*****
   * PolylineVec
   */
  public static class PolylineVec {

    /**
     * Package-private, so only code in this package fills one of these.
     */
    PolylineVec() {
    }

    /**
     *  Add a polyline to this boundary
     */
    void addPoly(Polyline poly) {
      mVec.add(poly);
    }
    
    /**
     *  Get i'th polyline 
     */
    Polyline getPoly(int i) {
      return mVec.get(i);
    }
    
    /**
     * Total vertices in boundary
     */
    public int totalVertices() {
      // Sums point counts across all polylines, outer and holes together; an empty vector gives 0.
      int tot = 0;
      int n = mVec.size();
      for (int i = 0; i < n; i++) {
        tot += getPoly(i).numPoints();
      }
      return tot;
    }
    
    /**
     * Draw all polylines
     */
    public void draw(Graphics g, Color clr, boolean close) {
      int n = mVec.size();
      for (int i = 0; i < n; i++) {
        // Each polyline is drawn on its own with the same colour and close flag, so holes are
        // outlined rather than cut out.
        getPoly(i).draw(g, clr, close);
      }
    }
    /**
     * Draw at particular zoom
     */
    public void draw(Graphics g, Color clr, float zoom, boolean close) {
      int n = mVec.size();
      for (int i = 0; i < n; i++) {
        getPoly(i).draw(g, clr, zoom, close);
      }
    }
    
    /*
     * Members
     */
    private List<Polyline> mVec = new ArrayList<>();
  }
 
  /**
   * Create boundary list from a peer boundary object
   */
  public JWlzBoundList(long peerObj) throws WoolzLibException {
    super();

    monitor("Create", peerObj);
    // The native side makes a new handle from the given peer and stores it in this wrapper.
    fPeerObj = Create(peerObj);
    monitorReturn(fPeerObj);
  }

  /**
   * DOM element constructor
   */
  public JWlzBoundList(Element boundEl) throws JDOMException, WoolzLibException {

    // The first poly element is the outer polygon; any further ones are holes
    List<Element> polyEls = boundEl.getChildren("poly");

    // The first poly child becomes the outer polygon; every later one is added as a hole.
    Iterator<Element> iter = polyEls.listIterator();
    if (iter.hasNext()) {
      Element outerEl = iter.next();
      JWlzPolygon poly = new JWlzPolygon(outerEl);

      monitor("Create", poly);
      // The outer polygon must be created first, because AddHole acts on the peer set here.
      fPeerObj = Create(poly);
      monitorReturn(fPeerObj);
      
      while (iter.hasNext()) {
        Element holeEl = iter.next();
        JWlzPolygon holePoly = new JWlzPolygon(holeEl);
        monitor("AddHole", holePoly);
        // Holes are added in document order.
        AddHole(holePoly);
      }

    } else {
      // No polygon element
      throw new JDOMException("Boundary had no outer polygon");
    }
  }

  /**
   * Construct from (outer) polygon
   */
  public JWlzBoundList(JWlzPolygon outerPoly) throws WoolzLibException {
    monitor("Create", outerPoly);
    fPeerObj = Create(outerPoly);
    monitorReturn(fPeerObj);
  }

  /**
   * Fetch boundary data from wlz object and create xml DOM element.  
   */
  public Element ToDomElement(String name) throws WoolzLibException {
    // Each polygon is written as a child named "poly", which is the name the DOM constructor reads
    // back.
    final Element boundEl = new Element(name);

    monitor("NumPolygons");
    int npolys = NumPolygons();
    monitorReturn(npolys);
    for (int ip = 0; ip < npolys; ip++) {
      monitor("GetPolygon", ip);
      JWlzPolygon poly = GetPolygon(ip);
      monitorReturn(poly);
      boundEl.addContent(poly.ToDomElement("poly"));
    }

    return boundEl;
  }

  /**
   * numPolygons
   * 
   * @throws WoolzLibException
   */
  public int numPolygons() throws WoolzLibException {
    monitor("NumPolygons");
    int retVal = NumPolygons();
    monitorReturn(retVal);
    return retVal;
  }

  /**
   * "getPolygon" returns the nth polygon within this boundary (the first is the
   * outer polygon; the rest are holes)
   */
  public JWlzPolygon getPolygon(int n) {
    monitor("GetPolygon", n);
    JWlzPolygon retVal = GetPolygon(n);
    monitorReturn(retVal);
    return retVal;
  }

  /**
   * Get the outer polygon of this boundary
   */
  public Shape getOuterShape() {
    monitor("GetPolygon", 0);
    // Index 0 is always the outer polygon.
    JWlzPolygon outer = GetPolygon(0);
    monitorReturn(outer);
    return outer.toPath2D();
  }

  /**
   * Get a java Area incorporating outer polygon and holes (if any). 
   */
  public Area getArea() {
    // The outer polygon comes first, then each hole is subtracted. For example, a 10 by 10 outer
    // square with one 2 by 2 hole gives an area of 100 - 4 = 96.
    Area area = new Area(getOuterShape());
    monitor("NumPolygons");
    int numPolys = NumPolygons();
    monitorReturn(numPolys);
    if (numPolys > 1) {
      // Starts at 1 to skip the outer polygon.
      for (int i = 1; i < numPolys; i++) {
        monitor("GetPolygon", i);
        JWlzPolygon jwp = GetPolygon(i);
        monitorReturn(jwp);
        area.subtract(new Area(jwp.toPath2D()));
      }
    }
    return area;
  }

  /**
   * Get a polyline equivalent to this boundary
   */
  public PolylineVec getPolylines() {
    // Outer polygon and holes are added in index order, with nothing in the result marking which
    // is which.
    PolylineVec polyVec = new PolylineVec();
    monitor("NumPolygons");
    int n = NumPolygons();
    monitorReturn(n);
    for (int i = 0; i < n; i++) {
      monitor("GetPolygon", i);
      JWlzPolygon jwp = GetPolygon(i);
      monitorReturn(jwp);
      Polyline poly = jwp.toPolyline();
      polyVec.addPoly(poly);
    }
    return polyVec;
  }

  /**
   * Create boundary list from boundary
   * 
   * @throws WoolzLibException
   */
  private static long create(long peerobj) throws WoolzLibException {
    monitor("Create", peerobj);
    long retVal = Create(peerobj);
    monitorReturn(retVal);
    return retVal;
  }

  /**
   * Create bound list with first (outer) polygon
   * 
   * @throws WoolzLibException
   */
  private static long create(JWlzPolygon outerPoly) throws WoolzLibException {
    monitor("Create", outerPoly);
    long retVal = Create(outerPoly);
    monitorReturn(retVal);
    return retVal;
  }

  /**
   * Add hole polygon to bound list.
   * 
   * @throws WoolzLibException
   */
  private void addHole(JWlzPolygon holePoly) throws WoolzLibException {
    monitor("AddHole", holePoly);
    AddHole(holePoly);
  }
  
  /**
   * Monitor a call if debug is true
   */
  private static void monitor(String methodName, Object... args) {
    if (debug) {
      callMonitor.monitor(JWlzBoundList.class, methodName, args);
    }
  }
  
  /**
   * Monitor a call if debug is true
   */
  private static void monitorReturn(Object retVal) {
    if (debug) {
      callMonitor.monitorReturn(retVal);
    }
  }

  /**
   * Free this boundary list immediately.
   */
  synchronized public void destroy() {
    if (fPeerObj != 0) {
      monitor("destroy", fPeerObj);
      destroy(fPeerObj);
      fPeerObj = 0;
    }
  }

  /**
   * Free this boundary list immediately
   */
  public void finalize() {
    // Has no effect if destroy was already called, because the handle is then 0.
    destroy();
  }

  /**
   * Get the hashcode for this object. Use underlying peer hash.
   */
  public int hashCode() {
    // A destroyed or never-created list hashes to 0 without calling native code.
    if (fPeerObj == 0) {
      return 0;
    } else {
      monitor("hashCode");
      int retVal = nativeHashCode();
      monitorReturn(retVal);
      return retVal;
    }
  }

  /**
   * Get the hashcode for this object. Call native code.
   */
  native public int nativeHashCode();

  /**
   * Return true if the native comparison finds this object equal to other
   */
  public boolean equals(Object other) {
    // Equality is decided entirely by the native comparison; any other type, or null, is unequal.
    if (other != null && other instanceof JWlzBoundList) {
      monitor("equals", other);
      boolean retVal =  nativeEquals((JWlzBoundList) other);
      monitorReturn(retVal);
      return retVal;
    }
    
    return false;
  }

  /**
   * Native comparison of this boundary list with other.
   */
  private native boolean nativeEquals(JWlzBoundList other);

  /****************************************************************************************************************************************************
   * Methods to wrap wlz methods - top level just calls these
   ****************************************************************************************************************************************************/

  private native int NumPolygons() throws WoolzLibException;
  private native JWlzPolygon GetPolygon(int index);
  private static native long Create(long peerObj) throws WoolzLibException;
  private static native long Create(JWlzPolygon outerPoly) throws WoolzLibException;
  private native void AddHole(JWlzPolygon holePoly) throws WoolzLibException;
  protected static native void destroy(long peerObj);

  /****************************************************************************************************************************************************
   * Class members
   ****************************************************************************************************************************************************/

  // Use long type to hold 64bit address in 64bit systems
  // jni void* becomes jlong
  private transient long fPeerObj = 0;

}
