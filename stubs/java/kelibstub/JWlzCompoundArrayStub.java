package kelibstub;

import uk.co.zentebex.kelib.JWlzCompoundArray;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JWlzCompoundArray, which KELib (the
 * vendor's native karyotyping engine, not available) implements: an array of image handles.
 * stubs/kelib/JWlzCompoundArray.c forwards each native here, the receiver first.
 */
public final class JWlzCompoundArrayStub {

  private JWlzCompoundArrayStub() {
  }

  public static long Create(int m, int t) {
    return Handles.put(new Compound(m));
  }

  public static long Create(long peer) {
    Handles.get(peer, Compound.class);
    return Handles.ref(peer);
  }

  public static int Size(long peer) {
    return Handles.get(peer, Compound.class).elems.length;
  }

  /** A new reference to element n (0 for an empty slot). */
  public static long Elem(long peer, int n) {
    Compound c = Handles.get(peer, Compound.class);
    synchronized (c) {
      return c.elems[n] == 0 ? 0 : Handles.ref(c.elems[n]);
    }
  }

  public static void SetElem(long peer, int n, long elem) {
    Compound c = Handles.get(peer, Compound.class);
    long old;
    synchronized (c) {
      old = c.elems[n];
      c.elems[n] = elem == 0 ? 0 : Handles.ref(elem);
    }
    if (old != 0) {
      Handles.release(old);
    }
  }

  public static void destroy(long peer) {
    Handles.release(peer);
  }

  public static boolean nativeEquals(JWlzCompoundArray self, JWlzCompoundArray other) {
    return Handles.data(self, Compound.class).same(Handles.data(other, Compound.class));
  }

  public static int nativeHashCode(JWlzCompoundArray self) {
    return Handles.data(self, Compound.class).hash();
  }
}
