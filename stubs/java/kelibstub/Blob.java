package kelibstub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the domain of one segmented object inside KELib (the vendor's native engine, not
 * available): a pixel mask in metaphase coordinates, with its boundary, convex hull, principal
 * axis and upright views worked out from the mask when first asked for. Immutable; states share
 * it while the object's pixels do not change.
 */
final class Blob {
  final int x0;
  final int y0;
  final int w;
  final int h;
  final boolean[] m;
  final int area;

  private List<int[]> loops;
  private int[] hull;
  private double[] axis;
  private final Map<Long, Upright> uprights = new HashMap<>();

  Blob(int x0, int y0, int w, int h, boolean[] m) {
    this.x0 = x0;
    this.y0 = y0;
    this.w = w;
    this.h = h;
    this.m = m;
    int n = 0;
    for (boolean b : m) {
      n += b ? 1 : 0;
    }
    this.area = n;
  }

  boolean has(int x, int y) {
    x -= x0;
    y -= y0;
    return x >= 0 && y >= 0 && x < w && y < h && m[y * w + x];
  }

  /** Outer polygon first, then the holes; vertices on pixel corners, as x,y pairs. */
  synchronized List<int[]> boundary() {
    if (loops == null) {
      loops = trace(m, w, h, x0, y0);
    }
    return loops;
  }

  synchronized int[] hull() {
    if (hull == null) {
      hull = convexHull(boundary().get(0));
    }
    return hull;
  }

  /** Centroid x, y (pixel centres) and the angle of the long axis from the x axis. */
  synchronized double[] axis() {
    if (axis == null) {
      double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          if (m[y * w + x]) {
            sx += x;
            sy += y;
            sxx += (double) x * x;
            syy += (double) y * y;
            sxy += (double) x * y;
          }
        }
      }
      double cx = sx / area, cy = sy / area;
      double mu20 = sxx / area - cx * cx, mu02 = syy / area - cy * cy, mu11 = sxy / area - cx * cy;
      axis = new double[] {x0 + cx + 0.5, y0 + cy + 0.5, 0.5 * Math.atan2(2 * mu11, mu20 - mu02)};
    }
    return axis;
  }

  /** The object stood upright (long axis vertical), then turned by rot, then mirrored if flip. */
  synchronized Upright upright(float rot, boolean flip, boolean inverted) {
    long key = ((long) Float.floatToIntBits(rot) << 2) | (flip ? 2 : 0) | (inverted ? 1 : 0);
    Upright u = uprights.get(key);
    if (u == null) {
      double theta = Math.PI / 2 - axis()[2] + rot + (inverted ? Math.PI : 0);
      u = new Upright(this, theta, flip);
      uprights.put(key, u);
    }
    return u;
  }

  private static final int[] DX = {1, 0, -1, 0};
  private static final int[] DY = {0, 1, 0, -1};

  /**
   * Follows the pixel edges between mask and background (8-connected mask). Returns the largest
   * outer loop, then every hole, each as corner points offset by (ox, oy).
   */
  static List<int[]> trace(boolean[] m, int w, int h, int ox, int oy) {
    int W = w + 1;
    byte[] out = new byte[W * (h + 1)];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        if (m[y * w + x]) {
          // clockwise on screen: along the top to the right, down the right side, ...
          if (!in(m, w, h, x, y - 1)) out[y * W + x] |= 1;
          if (!in(m, w, h, x + 1, y)) out[y * W + x + 1] |= 2;
          if (!in(m, w, h, x, y + 1)) out[(y + 1) * W + x + 1] |= 4;
          if (!in(m, w, h, x - 1, y)) out[(y + 1) * W + x] |= 8;
        }
      }
    }
    int[] best = null;
    long bestArea = 0;
    List<int[]> holes = new ArrayList<>();
    for (int v0 = 0; v0 < out.length; v0++) {
      while (out[v0] != 0) {
        int d0 = Integer.numberOfTrailingZeros(out[v0]);
        int[] pts = new int[16];
        int n = 0;
        long area2 = 0;
        int v = v0, d = d0;
        while (true) {
          out[v] &= ~(1 << d);
          int vx = v % W, vy = v / W, nx = vx + DX[d], ny = vy + DY[d];
          area2 += (long) vx * ny - (long) nx * vy;
          v = ny * W + nx;
          // Where two pixels touch at a corner, turning left keeps them in one outline.
          int o = out[v] | (v == v0 ? 1 << d0 : 0);
          int l = (d + 3) & 3;
          int nd = (o >> l & 1) != 0 ? l : (o >> d & 1) != 0 ? d : (d + 1) & 3;
          if (nd != d) {
            if (n + 2 > pts.length) {
              pts = Arrays.copyOf(pts, 2 * pts.length);
            }
            pts[n++] = nx + ox;
            pts[n++] = ny + oy;
          }
          if (v == v0 && nd == d0) {
            break;
          }
          d = nd;
        }
        pts = Arrays.copyOf(pts, n);
        if (area2 < 0) {
          holes.add(pts);
        } else if (area2 > bestArea) {
          best = pts;
          bestArea = area2;
        }
      }
    }
    List<int[]> loops = new ArrayList<>();
    loops.add(best == null ? new int[0] : best);
    loops.addAll(holes);
    return loops;
  }

  private static boolean in(boolean[] m, int w, int h, int x, int y) {
    return x >= 0 && y >= 0 && x < w && y < h && m[y * w + x];
  }

  /** Convex hull (monotone chain) of x,y pairs, clockwise on screen. */
  static int[] convexHull(int[] pts) {
    int n = pts.length / 2;
    Integer[] idx = new Integer[n];
    for (int i = 0; i < n; i++) {
      idx[i] = i;
    }
    Arrays.sort(idx, (a, b) -> pts[2 * a] != pts[2 * b] ? pts[2 * a] - pts[2 * b] : pts[2 * a + 1] - pts[2 * b + 1]);
    int[] hull = new int[2 * n + 2];
    int k = 0;
    for (int pass = 0; pass < 2; pass++) {
      int start = k;
      for (int j = 0; j < n; j++) {
        int i = idx[pass == 0 ? j : n - 1 - j];
        while (k - start >= 2 && cross(hull, k - 2, k - 1, pts[2 * i], pts[2 * i + 1]) <= 0) {
          k--;
        }
        hull[2 * k] = pts[2 * i];
        hull[2 * k + 1] = pts[2 * i + 1];
        k++;
      }
      k--; // the last point of one chain starts the other
    }
    return Arrays.copyOf(hull, 2 * Math.max(k, 0));
  }

  private static long cross(int[] p, int a, int b, int x, int y) {
    return (long) (p[2 * b] - p[2 * a]) * (y - p[2 * a + 1]) - (long) (p[2 * b + 1] - p[2 * a + 1]) * (x - p[2 * a]);
  }
}
