package kelibstub;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the M-FISH analysis of KELib (the vendor's native engine, not available): each
 * analysis fluor is on where its plane is above that plane's Otsu level, and the set of fluors on
 * at a pixel is looked up in the protocol table ("class=fluor numbers ...", e.g. "6=12": class 6
 * is labelled by fluors 1 and 2) to give the pixel's class code; 255 where no class has that set.
 */
final class Mfish {

  static final int UNKNOWN = 255;

  private Mfish() {
  }

  /** The code of every pixel of the image. */
  static Grey codes(EngineState s) {
    Map<Integer, Integer> table = new HashMap<>();
    for (String entry : s.mfishTable == null ? new String[0] : s.mfishTable.trim().split("\\s+")) {
      int eq = entry.indexOf('=');
      if (eq > 0) {
        int set = 0;
        for (char d : entry.substring(eq + 1).toCharArray()) {
          set |= 1 << (d - '1');
        }
        table.put(set, Integer.parseInt(entry.substring(0, eq)));
      }
    }
    int[] planes = s.fluorPlanes;
    if (planes == null) {
      // fluor k on the k-th plane that is not the counterstain
      planes = new int[s.doc.planes.length - 1];
      for (int p = 0, k = 0; p < s.doc.planes.length; p++) {
        if (p != s.csPlane) {
          planes[k++] = p;
        }
      }
    }
    int[][] a = new int[planes.length][];
    int[] level = new int[planes.length];
    for (int k = 0; k < planes.length; k++) {
      if (planes[k] >= 0 && planes[k] < s.doc.planes.length) {
        a[k] = s.doc.analysis(planes[k]);
        level[k] = Seg.otsu(a[k]);
      }
    }
    Grey g = new Grey(s.doc.w, s.doc.h);
    for (int i = 0; i < g.pix.length; i++) {
      int set = 0;
      for (int k = 0; k < a.length; k++) {
        set |= a[k] != null && a[k][i] > level[k] ? 1 << k : 0;
      }
      g.pix[i] = (short) (int) table.getOrDefault(set, UNKNOWN);
    }
    return g;
  }

  /** The code at a pixel: unknown until the codes are worked out. */
  static int at(EngineState s, int x, int y) {
    return s.mfish == null ? UNKNOWN : s.mfish.at(x, y);
  }
}
