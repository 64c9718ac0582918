package kelibstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.zentebex.kelib.JWlzPolygon;

/**
 * Stand-in for the segmentation and filtering of KELib (the vendor's native engine, not
 * available): Otsu threshold, 8-connected components, polygon fill and a sharpening filter.
 */
final class Seg {

  /** Smallest object kept by segmentation, in pixels. */
  static final int MIN_AREA = 10;

  private Seg() {
  }

  /** 8-bit analysis values of a plane: as is, or inverted (sense 1, bright field). */
  static int[] analysis(Grey g, int sense) {
    int[] a = new int[g.pix.length];
    for (int i = 0; i < a.length; i++) {
      int v = Math.min(g.pix[i] & 0xFFFF, 255);
      a[i] = sense == 1 ? 255 - v : v;
    }
    return a;
  }

  /** Otsu's level: objects are the values above it. */
  static int otsu(int[] a) {
    long[] hist = new long[256];
    double sum = 0;
    for (int v : a) {
      hist[v]++;
      sum += v;
    }
    double sumB = 0, best = -1;
    long wB = 0;
    int level = 0;
    for (int t = 0; t < 255; t++) {
      wB += hist[t];
      sumB += (double) t * hist[t];
      long wF = a.length - wB;
      if (wB == 0 || wF == 0) {
        continue;
      }
      double d = sumB / wB - (sum - sumB) / wF;
      double between = (double) wB * wF * d * d;
      if (between > best) {
        best = between;
        level = t;
      }
    }
    return level;
  }

  /** The 8-connected components of the values above level, of at least minArea pixels. */
  static List<Blob> label(int[] a, int w, int h, int level, int minArea) {
    List<Blob> blobs = new ArrayList<>();
    boolean[] seen = new boolean[a.length];
    int[] stack = new int[a.length];
    int[] members = new int[a.length];
    for (int start = 0; start < a.length; start++) {
      if (seen[start] || a[start] <= level) {
        continue;
      }
      int sp = 0, n = 0;
      stack[sp++] = start;
      seen[start] = true;
      int x0 = w, y0 = h, x1 = 0, y1 = 0;
      while (sp > 0) {
        int p = stack[--sp], px = p % w, py = p / w;
        members[n++] = p;
        x0 = Math.min(x0, px);
        x1 = Math.max(x1, px);
        y0 = Math.min(y0, py);
        y1 = Math.max(y1, py);
        for (int dy = -1; dy <= 1; dy++) {
          for (int dx = -1; dx <= 1; dx++) {
            int qx = px + dx, qy = py + dy, q = qy * w + qx;
            if (qx >= 0 && qy >= 0 && qx < w && qy < h && !seen[q] && a[q] > level) {
              seen[q] = true;
              stack[sp++] = q;
            }
          }
        }
      }
      if (n >= minArea) {
        int bw = x1 - x0 + 1;
        boolean[] m = new boolean[bw * (y1 - y0 + 1)];
        for (int i = 0; i < n; i++) {
          m[(members[i] / w - y0) * bw + members[i] % w - x0] = true;
        }
        blobs.add(new Blob(x0, y0, bw, y1 - y0 + 1, m));
      }
    }
    return blobs;
  }

  /**
   * The pixels whose centres lie inside the polygons (even-odd, so later polygons cut holes), within
   * a w x h image; null when there are none.
   */
  static Blob fill(List<JWlzPolygon> polys, int w, int h) {
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (JWlzPolygon p : polys) {
      for (int i = 0; i < p.numVertices(); i++) {
        minX = Math.min(minX, p.getX(i));
        maxX = Math.max(maxX, p.getX(i));
        minY = Math.min(minY, p.getY(i));
        maxY = Math.max(maxY, p.getY(i));
      }
    }
    int x0 = Math.max(0, (int) Math.floor(minX)), y0 = Math.max(0, (int) Math.floor(minY));
    int x1 = Math.min(w, (int) Math.ceil(maxX)), y1 = Math.min(h, (int) Math.ceil(maxY));
    if (x1 <= x0 || y1 <= y0) {
      return null;
    }
    int bw = x1 - x0, bh = y1 - y0;
    boolean[] m = new boolean[bw * bh];
    double[] xs = new double[16];
    int any = 0;
    for (int y = y0; y < y1; y++) {
      double yc = y + 0.5;
      int n = 0;
      for (JWlzPolygon p : polys) {
        int nv = p.numVertices();
        for (int i = 0; i < nv; i++) {
          double ax = p.getX(i), ay = p.getY(i), bx = p.getX((i + 1) % nv), by = p.getY((i + 1) % nv);
          if ((ay <= yc) != (by <= yc)) {
            if (n == xs.length) {
              xs = Arrays.copyOf(xs, 2 * n);
            }
            xs[n++] = ax + (yc - ay) * (bx - ax) / (by - ay);
          }
        }
      }
      Arrays.sort(xs, 0, n);
      for (int k = 0; k + 1 < n; k += 2) {
        int from = Math.max(x0, (int) Math.ceil(xs[k] - 0.5));
        int to = Math.min(x1, (int) Math.ceil(xs[k + 1] - 0.5));
        for (int x = from; x < to; x++) {
          m[(y - y0) * bw + x - x0] = true;
          any++;
        }
      }
    }
    return any == 0 ? null : new Blob(x0, y0, bw, bh, m);
  }

  /** Unsharp mask: v + k (v - mean of the size x size box), k from the hardness, clamped to 0..255. */
  static Grey sharpen(Grey g, int size, int hardness) {
    double k = new double[] {0.5, 1, 2}[hardness];
    long[] sat = new long[(g.w + 1) * (g.h + 1)];
    for (int y = 0; y < g.h; y++) {
      for (int x = 0; x < g.w; x++) {
        sat[(y + 1) * (g.w + 1) + x + 1] = g.at(x, y) + sat[y * (g.w + 1) + x + 1]
            + sat[(y + 1) * (g.w + 1) + x] - sat[y * (g.w + 1) + x];
      }
    }
    Grey out = new Grey(g.w, g.h);
    int r = size / 2;
    for (int y = 0; y < g.h; y++) {
      for (int x = 0; x < g.w; x++) {
        int xa = Math.max(0, x - r), xb = Math.min(g.w, x + r + 1), ya = Math.max(0, y - r), yb = Math.min(g.h, y + r + 1);
        long s = sat[yb * (g.w + 1) + xb] - sat[ya * (g.w + 1) + xb] - sat[yb * (g.w + 1) + xa] + sat[ya * (g.w + 1) + xa];
        double mean = (double) s / ((xb - xa) * (yb - ya));
        int v = g.at(x, y);
        out.set(x, y, (int) Math.max(0, Math.min(255, Math.round(v + k * (v - mean)))));
      }
    }
    return out;
  }
}
