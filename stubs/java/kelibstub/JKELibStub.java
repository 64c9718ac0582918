package kelibstub;

import java.awt.Point;

import uk.co.zentebex.kelib.JWlzRectangularImage;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JKELib, the entry points of KELib (the
 * vendor's native karyotyping engine, not available). stubs/kelib/JKELib.c forwards each here.
 */
public final class JKELibStub {

  private JKELibStub() {
  }

  public static String InitialiseKElib() {
    return "KELib stand-in (stubs/kelib, stubs/java/kelibstub)";
  }

  /**
   * The offset of im2 on im1 (im2's origin in im1's pixels) near the one given where the two
   * correlate best (zero-mean normalised cross-correlation over their overlap, which must hold a
   * quarter of the smaller image), searched coarse to fine, up to a quarter of the smaller image
   * from the start. The correlation does not depend on the image sense.
   */
  public static Point native_autoRegisterImages(JWlzRectangularImage im1, JWlzRectangularImage im2,
      Point offset2from1, boolean invertImageSense) {
    Grey a = Handles.data(im1, Grey.class), b = Handles.data(im2, Grey.class);
    int levels = 0;
    while (Math.min(Math.min(a.w, a.h), Math.min(b.w, b.h)) >> levels > 64) {
      levels++;
    }
    Grey[] pa = new Grey[levels + 1], pb = new Grey[levels + 1];
    pa[0] = a;
    pb[0] = b;
    for (int l = 1; l <= levels; l++) {
      pa[l] = half(pa[l - 1]);
      pb[l] = half(pb[l - 1]);
    }
    int reach = Math.min(Math.min(a.w, a.h), Math.min(b.w, b.h)) / 4;
    Point best = new Point(offset2from1.x >> levels, offset2from1.y >> levels);
    for (int l = levels; l >= 0; l--) {
      int r = l == levels ? (reach >> levels) + 1 : 2;
      Point centre = best;
      double top = -2;
      for (int dy = -r; dy <= r; dy++) {
        for (int dx = -r; dx <= r; dx++) {
          double c = correlation(pa[l], pb[l], centre.x + dx, centre.y + dy);
          if (c > top) {
            top = c;
            best = new Point(centre.x + dx, centre.y + dy);
          }
        }
      }
      if (l > 0) {
        best = new Point(2 * best.x, 2 * best.y);
      }
    }
    return best;
  }

  /** Half the size, each pixel the mean of four. */
  private static Grey half(Grey g) {
    Grey h = new Grey(g.w / 2, g.h / 2);
    for (int y = 0; y < h.h; y++) {
      for (int x = 0; x < h.w; x++) {
        h.set(x, y, (g.at(2 * x, 2 * y) + g.at(2 * x + 1, 2 * y) + g.at(2 * x, 2 * y + 1)
            + g.at(2 * x + 1, 2 * y + 1)) / 4);
      }
    }
    return h;
  }

  /** Correlation of b placed at (ox, oy) on a; -1 when they overlap too little or either is flat there. */
  private static double correlation(Grey a, Grey b, int ox, int oy) {
    int x0 = Math.max(0, ox), y0 = Math.max(0, oy), x1 = Math.min(a.w, ox + b.w), y1 = Math.min(a.h, oy + b.h);
    long n = (long) Math.max(0, x1 - x0) * Math.max(0, y1 - y0);
    if (n * 4 < (long) Math.min(a.w * a.h, b.w * b.h)) {
      return -1;
    }
    double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        double va = a.at(x, y), vb = b.at(x - ox, y - oy);
        sa += va;
        sb += vb;
        saa += va * va;
        sbb += vb * vb;
        sab += va * vb;
      }
    }
    double va = saa - sa * sa / n, vb = sbb - sb * sb / n;
    return va <= 0 || vb <= 0 ? -1 : (sab - sa * sb / n) / Math.sqrt(va * vb);
  }
}
