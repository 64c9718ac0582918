package kelibstub;

/**
 * Stand-in for a Woolz compound array inside KELib (the vendor's native engine, not available):
 * slots holding handles of grey images, each with one reference held by the array. Two arrays are
 * equal when their slots hold the same image data.
 */
final class Compound {
  final long[] elems;

  Compound(int m) {
    elems = new long[m];
  }

  /** A new array holding new handles of the given images. */
  static Compound of(Grey[] planes) {
    Compound c = new Compound(planes.length);
    for (int i = 0; i < planes.length; i++) {
      c.elems[i] = Handles.put(planes[i]);
    }
    return c;
  }

  Grey plane(int i) {
    return Handles.get(elems[i], Grey.class);
  }

  Grey[] planes() {
    Grey[] g = new Grey[elems.length];
    for (int i = 0; i < g.length; i++) {
      g[i] = plane(i);
    }
    return g;
  }

  boolean same(Compound o) {
    if (o == this) {
      return true;
    }
    if (o.elems.length != elems.length) {
      return false;
    }
    for (int i = 0; i < elems.length; i++) {
      if (data(i) != o.data(i)) {
        return false;
      }
    }
    return true;
  }

  int hash() {
    int h = elems.length;
    for (int i = 0; i < elems.length; i++) {
      h = 31 * h + System.identityHashCode(data(i));
    }
    return h;
  }

  private Object data(int i) {
    return elems[i] == 0 ? null : Handles.get(elems[i]);
  }
}
