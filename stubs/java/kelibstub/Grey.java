package kelibstub;

/**
 * Stand-in for a Woolz grey-value image inside KELib (the vendor's native engine, not available):
 * width x height values, row by row, kept as unsigned 16-bit values.
 */
final class Grey {
  final int w;
  final int h;
  final short[] pix;

  Grey(int w, int h) {
    this.w = w;
    this.h = h;
    this.pix = new short[w * h];
  }

  int at(int x, int y) {
    return pix[y * w + x] & 0xFFFF;
  }

  void set(int x, int y, int v) {
    pix[y * w + x] = (short) v;
  }
}
