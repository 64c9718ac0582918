package kelibstub;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uk.co.zentebex.kelib.JWlzPolygon;

/**
 * Stand-in for the pixel edits of KELib (the vendor's native engine, not available): the pixels a
 * polygon covers, an object less some pixels falling into its connected pieces, morphology and
 * the automatic separation of two crossing chromosomes.
 */
final class Edit {

  /** A test of one metaphase pixel. */
  interface Px {
    boolean at(int x, int y);
  }

  private Edit() {
  }

  /**
   * The points a polygon covers: those within half a pixel diagonal of its edges (so a line cuts
   * 8-connected objects apart), and those inside it when it is closed.
   */
  static final class Cover {
    private static final double NEAR = 0.71;
    private final double[] x;
    private final double[] y;
    private final boolean closed;
    final Rectangle bounds;

    Cover(JWlzPolygon p) {
      int n = p.numVertices();
      x = new double[n];
      y = new double[n];
      double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
      for (int i = 0; i < n; i++) {
        x[i] = p.getX(i);
        y[i] = p.getY(i);
        x0 = Math.min(x0, x[i]);
        x1 = Math.max(x1, x[i]);
        y0 = Math.min(y0, y[i]);
        y1 = Math.max(y1, y[i]);
      }
      closed = p.isClosed() && n >= 3;
      bounds = n == 0 ? new Rectangle() : new Rectangle((int) Math.floor(x0 - 1), (int) Math.floor(y0 - 1),
          (int) Math.ceil(x1 - x0) + 3, (int) Math.ceil(y1 - y0) + 3);
    }

    boolean covers(double px, double py) {
      int n = x.length;
      boolean inside = false;
      for (int i = 0; i < n; i++) {
        int j = i + 1 < n ? i + 1 : closed ? 0 : i;
        if (closed && (y[i] <= py) != (y[j] <= py)
            && px < x[i] + (py - y[i]) * (x[j] - x[i]) / (y[j] - y[i])) {
          inside = !inside;
        }
        double dx = x[j] - x[i], dy = y[j] - y[i], len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - x[i]) * dx + (py - y[i]) * dy) / len2));
        double ex = x[i] + t * dx - px, ey = y[i] + t * dy - py;
        if (ex * ex + ey * ey <= NEAR * NEAR) {
          return true;
        }
      }
      return inside;
    }

    /** A pixel is covered when its centre is. */
    Px pixels() {
      return (px, py) -> covers(px + 0.5, py + 0.5);
    }
  }

  /** The pixels of frame f that pass the test, as one object cropped to them; null when none. */
  static Blob gather(Rectangle f, Px in) {
    boolean[] m = new boolean[f.width * f.height];
    int x0 = f.width, y0 = f.height, x1 = -1, y1 = -1;
    for (int y = 0; y < f.height; y++) {
      for (int x = 0; x < f.width; x++) {
        if (in.at(f.x + x, f.y + y)) {
          m[y * f.width + x] = true;
          x0 = Math.min(x0, x);
          x1 = Math.max(x1, x);
          y0 = Math.min(y0, y);
          y1 = Math.max(y1, y);
        }
      }
    }
    if (x1 < 0) {
      return null;
    }
    int w = x1 - x0 + 1, h = y1 - y0 + 1;
    boolean[] c = new boolean[w * h];
    for (int y = 0; y < h; y++) {
      System.arraycopy(m, (y + y0) * f.width + x0, c, y * w, w);
    }
    return new Blob(f.x + x0, f.y + y0, w, h, c);
  }

  static Rectangle box(Blob b) {
    return new Rectangle(b.x0, b.y0, b.w, b.h);
  }

  /**
   * The 8-connected pieces of b left when the pixels that fail keep are taken away, largest first,
   * dropping those under the segmentation's minimum area; null when every pixel is kept.
   */
  static List<Blob> pieces(Blob b, Px keep) {
    int[] a = new int[b.m.length];
    boolean cut = false;
    for (int i = 0; i < a.length; i++) {
      if (b.m[i]) {
        boolean k = keep.at(b.x0 + i % b.w, b.y0 + i / b.w);
        a[i] = k ? 1 : 0;
        cut |= !k;
      }
    }
    if (!cut) {
      return null;
    }
    List<Blob> out = new ArrayList<>();
    for (Blob p : Seg.label(a, b.w, b.h, 0, Seg.MIN_AREA)) {
      out.add(new Blob(b.x0 + p.x0, b.y0 + p.y0, p.w, p.h, p.m));
    }
    out.sort(Comparator.comparingInt(p -> -p.area));
    return out;
  }

  static Blob erode(Blob b) {
    return gather(box(b), (x, y) -> b.has(x, y) && b.has(x - 1, y) && b.has(x + 1, y) && b.has(x, y - 1)
        && b.has(x, y + 1));
  }

  /** Grown by the 3 x 3 square, within a w x h image. */
  static Blob dilate(Blob b, int w, int h) {
    Rectangle f = box(b);
    f.grow(1, 1);
    return gather(f.intersection(new Rectangle(w, h)), (x, y) -> {
      for (int k = 0; k < 9; k++) {
        if (b.has(x + k % 3 - 1, y + k / 3 - 1)) {
          return true;
        }
      }
      return false;
    });
  }

  /** With its holes filled: background not 4-connected to the outside joins the object. */
  static Blob fill(Blob b) {
    int w = b.w + 2, h = b.h + 2;
    boolean[] out = new boolean[w * h];
    int[] stack = new int[w * h];
    int sp = 0;
    stack[sp++] = 0;
    out[0] = true;
    while (sp > 0) {
      int p = stack[--sp], px = p % w, py = p / w;
      int[] next = {px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1};
      for (int q : next) {
        if (q >= 0 && !out[q] && !b.has(b.x0 - 1 + q % w, b.y0 - 1 + q / w)) {
          out[q] = true;
          stack[sp++] = q;
        }
      }
    }
    return gather(box(b), (x, y) -> !out[(y - b.y0 + 1) * w + x - b.x0 + 1]);
  }

  /**
   * Touching objects parted: b eroded until it falls into pieces, then each piece grown back over
   * the pixels of b nearest to it. Just b when erosion never parts it.
   */
  static List<Blob> split(Blob b) {
    List<Blob> seeds = List.of();
    for (Blob e = erode(b); e != null && seeds.size() < 2; e = erode(e)) {
      seeds = label(e);
    }
    if (seeds.size() < 2) {
      return List.of(b);
    }
    // breadth-first growth from all the seeds at once, within b
    int[] owner = new int[b.m.length];
    int[] queue = new int[b.m.length];
    int head = 0, tail = 0;
    for (int s = 0; s < seeds.size(); s++) {
      Blob seed = seeds.get(s);
      for (int i = 0; i < b.m.length; i++) {
        if (owner[i] == 0 && seed.has(b.x0 + i % b.w, b.y0 + i / b.w)) {
          owner[i] = s + 1;
          queue[tail++] = i;
        }
      }
    }
    while (head < tail) {
      int p = queue[head++], px = p % b.w, py = p / b.w;
      for (int k = 0; k < 9; k++) {
        int qx = px + k % 3 - 1, qy = py + k / 3 - 1, q = qy * b.w + qx;
        if (qx >= 0 && qy >= 0 && qx < b.w && qy < b.h && b.m[q] && owner[q] == 0) {
          owner[q] = owner[p];
          queue[tail++] = q;
        }
      }
    }
    List<Blob> out = new ArrayList<>();
    for (int s = 1; s <= seeds.size(); s++) {
      int id = s;
      out.add(gather(box(b), (x, y) -> b.has(x, y) && owner[(y - b.y0) * b.w + x - b.x0] == id));
    }
    return out;
  }

  /** The 8-connected pieces of b, however small. */
  private static List<Blob> label(Blob b) {
    int[] a = new int[b.m.length];
    for (int i = 0; i < a.length; i++) {
      a[i] = b.m[i] ? 1 : 0;
    }
    List<Blob> out = new ArrayList<>();
    for (Blob p : Seg.label(a, b.w, b.h, 0, 1)) {
      out.add(new Blob(b.x0 + p.x0, b.y0 + p.y0, p.w, p.h, p.m));
    }
    return out;
  }

  /**
   * Two chromosomes crossing at (px, py), parted: a disc about the point, wider than the
   * chromosomes there, is taken out; the arms left are paired with the one pointing most nearly the
   * opposite way; each pair and the disc make one chromosome. Empty when fewer than three arms are
   * left or none pair up.
   */
  static List<Blob> uncross(Blob b, double px, double py) {
    double d2 = Double.MAX_VALUE;
    for (int y = b.y0 - 1; y <= b.y0 + b.h; y++) {
      for (int x = b.x0 - 1; x <= b.x0 + b.w; x++) {
        if (!b.has(x, y)) {
          d2 = Math.min(d2, (x + 0.5 - px) * (x + 0.5 - px) + (y + 0.5 - py) * (y + 0.5 - py));
        }
      }
    }
    double r = 1.5 * Math.sqrt(d2) + 1;
    Px disc = (x, y) -> (x + 0.5 - px) * (x + 0.5 - px) + (y + 0.5 - py) * (y + 0.5 - py) <= r * r;
    List<Blob> arms = pieces(b, (x, y) -> !disc.at(x, y));
    List<Blob> parts = new ArrayList<>();
    if (arms == null || arms.size() < 3) {
      // two arms or fewer: one chromosome, nothing crosses it here
      return parts;
    }
    double[] dir = arms.stream().mapToDouble(a -> Math.atan2(a.axis()[1] - py, a.axis()[0] - px)).toArray();
    List<int[]> pairs = new ArrayList<>();
    for (int i = 0; i < arms.size(); i++) {
      for (int j = i + 1; j < arms.size(); j++) {
        pairs.add(new int[] {i, j});
      }
    }
    // how far from straight on each pair runs; pairs bent by more than 60 degrees are no chromosome
    pairs.sort(Comparator.comparingDouble(p -> bend(dir[p[0]], dir[p[1]])));
    boolean[] used = new boolean[arms.size()];
    for (int[] p : pairs) {
      if (!used[p[0]] && !used[p[1]] && bend(dir[p[0]], dir[p[1]]) < Math.PI / 3) {
        used[p[0]] = used[p[1]] = true;
        Blob a = arms.get(p[0]), c = arms.get(p[1]);
        parts.add(gather(box(b), (x, y) -> a.has(x, y) || c.has(x, y) || (b.has(x, y) && disc.at(x, y))));
      }
    }
    return parts;
  }

  private static double bend(double a, double b) {
    return Math.abs(Math.PI - Math.abs(Math.IEEEremainder(a - b, 2 * Math.PI)));
  }
}
