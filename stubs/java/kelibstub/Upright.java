package kelibstub;

import java.util.Arrays;

/**
 * Stand-in for KELib's upright view of one object (the vendor's native engine, not available):
 * the object's mask turned by theta about its centroid and mirrored if asked (nearest neighbour),
 * cropped to the mask, with the metaphase pixel each upright pixel came from.
 */
final class Upright {
  final int w;
  final int h;
  final boolean[] m;
  /** Source pixel (metaphase x, y) of each upright pixel in the mask, -1 outside it. */
  final int[] srcX;
  final int[] srcY;
  /** The turn: centre, cosine, sine, mirror, and where the upright image starts. */
  private final double cx, cy, c, s, ox, oy;
  private final boolean flip;
  private Grey[] images;
  private int[] outline;

  Upright(Blob b, double theta, boolean flip) {
    double[] ax = b.axis();
    cx = ax[0];
    cy = ax[1];
    c = Math.cos(theta);
    s = Math.sin(theta);
    this.flip = flip;
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (int y = 0; y < b.h; y++) {
      for (int x = 0; x < b.w; x++) {
        if (b.m[y * b.w + x]) {
          double dx = b.x0 + x + 0.5 - cx, dy = b.y0 + y + 0.5 - cy;
          double qx = (flip ? -1 : 1) * (c * dx - s * dy), qy = s * dx + c * dy;
          minX = Math.min(minX, qx);
          maxX = Math.max(maxX, qx);
          minY = Math.min(minY, qy);
          maxY = Math.max(maxY, qy);
        }
      }
    }
    int fx = (int) Math.floor(minX - 1), fy = (int) Math.floor(minY - 1);
    int fw = (int) Math.ceil(maxX + 1) - fx, fh = (int) Math.ceil(maxY + 1) - fy;
    int[] sx = new int[fw * fh], sy = new int[fw * fh];
    int ux0 = fw, uy0 = fh, ux1 = -1, uy1 = -1;
    for (int v = 0; v < fh; v++) {
      for (int u = 0; u < fw; u++) {
        double qx = (flip ? -1 : 1) * (fx + u + 0.5), qy = fy + v + 0.5;
        // the small bias settles points that land on a pixel edge the same way every time
        int px = (int) Math.floor(cx + c * qx + s * qy + 1e-7);
        int py = (int) Math.floor(cy - s * qx + c * qy + 1e-7);
        int i = v * fw + u;
        sx[i] = -1;
        if (b.has(px, py)) {
          sx[i] = px;
          sy[i] = py;
          ux0 = Math.min(ux0, u);
          ux1 = Math.max(ux1, u);
          uy0 = Math.min(uy0, v);
          uy1 = Math.max(uy1, v);
        }
      }
    }
    ox = fx + ux0;
    oy = fy + uy0;
    w = Math.max(ux1 - ux0 + 1, 1);
    h = Math.max(uy1 - uy0 + 1, 1);
    m = new boolean[w * h];
    srcX = new int[w * h];
    srcY = new int[w * h];
    Arrays.fill(srcX, -1);
    for (int v = 0; v < h && ux1 >= 0; v++) {
      for (int u = 0; u < w; u++) {
        int i = (v + uy0) * fw + u + ux0;
        if (sx[i] >= 0) {
          m[v * w + u] = true;
          srcX[v * w + u] = sx[i];
          srcY[v * w + u] = sy[i];
        }
      }
    }
  }

  /** Where a metaphase point lands in the upright image (the inverse of the sampling above). */
  double[] toUpright(double mx, double my) {
    double dx = mx - cx, dy = my - cy;
    return new double[] {(flip ? -1 : 1) * (c * dx - s * dy) - ox, s * dx + c * dy - oy};
  }

  /** One image per plane, background outside the mask. Made once; later calls give the same ones. */
  synchronized Grey[] images(Grey[] planes, int background) {
    if (images == null) {
      images = new Grey[planes.length];
      for (int p = 0; p < planes.length; p++) {
        Grey g = new Grey(w, h);
        for (int i = 0; i < w * h; i++) {
          g.pix[i] = (short) (m[i] ? planes[p].at(srcX[i], srcY[i]) : background);
        }
        images[p] = g;
      }
    }
    return images;
  }

  /** The outer outline in upright coordinates, as x,y pairs. */
  synchronized int[] outline() {
    if (outline == null) {
      outline = Blob.trace(m, w, h, 0, 0).get(0);
    }
    return outline;
  }

  /** Sum of the analysis values of the source pixels under the mask. */
  long sum(int[] analysis, int imageWidth) {
    long s = 0;
    for (int i = 0; i < m.length; i++) {
      if (m[i]) {
        s += analysis[srcY[i] * imageWidth + srcX[i]];
      }
    }
    return s;
  }

  int count() {
    int n = 0;
    for (boolean b : m) {
      n += b ? 1 : 0;
    }
    return n;
  }
}
