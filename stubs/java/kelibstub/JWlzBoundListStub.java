package kelibstub;

import java.util.ArrayList;
import java.util.List;

import uk.co.zentebex.kelib.JWlzBoundList;
import uk.co.zentebex.kelib.JWlzPolygon;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JWlzBoundList, which KELib (the vendor's
 * native karyotyping engine, not available) implements: a boundary list is an outer polygon and
 * its holes. stubs/kelib/JWlzBoundList.c forwards each native here, the receiver first.
 */
public final class JWlzBoundListStub {

  /** The engine's boundary list: polygon 0 is the outer one, the others are holes. */
  static final class Bound {
    final List<JWlzPolygon> polys = new ArrayList<>();
  }

  private JWlzBoundListStub() {
  }

  public static int NumPolygons(JWlzBoundList self) {
    return Handles.data(self, Bound.class).polys.size();
  }

  public static JWlzPolygon GetPolygon(JWlzBoundList self, int index) {
    return copy(Handles.data(self, Bound.class).polys.get(index));
  }

  public static long Create(long peer) {
    Handles.get(peer, Bound.class);
    return Handles.ref(peer);
  }

  public static long Create(JWlzPolygon outer) {
    Bound b = new Bound();
    b.polys.add(copy(outer));
    return Handles.put(b);
  }

  public static void AddHole(JWlzBoundList self, JWlzPolygon hole) {
    Bound b = Handles.data(self, Bound.class);
    synchronized (b) {
      b.polys.add(copy(hole));
    }
  }

  public static void destroy(long peer) {
    Handles.release(peer);
  }

  public static boolean nativeEquals(JWlzBoundList self, JWlzBoundList other) {
    return Handles.data(self, Bound.class) == Handles.data(other, Bound.class);
  }

  public static int nativeHashCode(JWlzBoundList self) {
    return System.identityHashCode(Handles.data(self, Bound.class));
  }

  /** A closed polygon through the corner points x,y of a traced outline. */
  static JWlzPolygon polygon(int[] pts) {
    JWlzPolygon p = new JWlzPolygon(pts.length / 2);
    for (int i = 0; i < pts.length / 2; i++) {
      p.SetPoint(i, pts[2 * i], pts[2 * i + 1]);
    }
    p.setClosed(true);
    return p;
  }

  static JWlzPolygon copy(JWlzPolygon src) {
    JWlzPolygon p = new JWlzPolygon(src.numVertices());
    for (int i = 0; i < src.numVertices(); i++) {
      p.SetPoint(i, src.getX(i), src.getY(i));
    }
    p.setClosed(src.isClosed());
    return p;
  }
}
