package kelibstub;

/**
 * Stand-in for one segmented object of a KELib state (the vendor's native engine, not available):
 * its pixels (shared, immutable) and what the user and the classifier set on it. Immutable; a
 * change makes a new one.
 *
 * @param token stays the same across states
 * @param type 0 chromosome, 1 cluster, 2 excluded
 * @param modal overlap mode, 0 nothing
 * @param cls 0 unclassified, 1..N classes, -1..-nm marker classes
 * @param rank place within the class
 * @param rot rotation in radians on top of standing it upright
 * @param flip mirrored left to right
 */
record Obj(int token, Blob blob, int type, int modal, int cls, int rank, float rot, boolean flip,
    int mx, int my, boolean sel) {

  Obj withSel(boolean s) {
    return s == sel ? this : new Obj(token, blob, type, modal, cls, rank, rot, flip, mx, my, s);
  }

  Obj withClass(int c, int r) {
    return c == cls && r == rank ? this : new Obj(token, blob, type, modal, c, r, rot, flip, mx, my, sel);
  }

  Obj withType(int t, int m) {
    return new Obj(token, blob, t, m, cls, rank, rot, flip, mx, my, sel);
  }

  /** The same object with other pixels, under the token given. */
  Obj withBlob(int t, Blob b) {
    return new Obj(t, b, type, modal, cls, rank, rot, flip, mx, my, sel);
  }

  Obj withPose(float r, boolean f, int x, int y) {
    return new Obj(token, blob, type, modal, cls, rank, r, f, x, y, sel);
  }

  Upright upright(boolean inverted) {
    return blob.upright(rot, flip, inverted);
  }
}
