package kelibstub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for what KELib (the vendor's native engine, not available) keeps for one metaphase
 * image: its planes, the image sense, the species layout and its classes, the object tokens and
 * the filtered planes. Shared by every state made from the image.
 */
final class Doc {

  /** Filter table; index 0 is the null filter. Each row: ID, size, hardness. */
  static final int[][] FILTERS = {
      {0, 1, 0},
      {31, 3, 0}, {32, 3, 1}, {33, 3, 2},
      {51, 5, 0}, {52, 5, 1}, {53, 5, 2},
      {71, 7, 0}, {72, 7, 1}, {73, 7, 2}};
  static final String[] HARDNESS = {"soft", "medium", "hard"};

  /** Per species (layout / 2): number of autosomes, then the names of the sex chromosomes. */
  private static final String[][] SPECIES = {
      {"22", "X", "Y"}, {"19", "X", "Y"}, {"25"}, {"38", "X", "Y"}, {"18", "X", "Y"},
      {"29", "X", "Y"}, {"38", "Z", "W"}, {"31", "X", "Y"}, {"21", "X", "Y"}};

  /** Number of marker classes, -1 .. -MARKERS. */
  static final int MARKERS = 4;

  final Grey[] planes;
  final int w;
  final int h;
  /** 0 as is, 1 inverted (bright field). */
  final int sense;
  final String[] classNames;

  private final AtomicInteger tokens = new AtomicInteger();
  private final Map<Integer, Grey> filtered = new HashMap<>();
  private final Map<Integer, int[]> analysis = new HashMap<>();

  Doc(Grey[] planes, int sense, int layout) {
    this.planes = planes;
    this.w = planes[0].w;
    this.h = planes[0].h;
    if (sense != 0 && sense != 1) {
      // unknown: the background is the bulk of the image, so a high median means bright field
      int[] a = Seg.analysis(planes[0], 0);
      int[] sorted = a.clone();
      Arrays.sort(sorted);
      sense = sorted[sorted.length / 2] > (sorted[0] + sorted[sorted.length - 1]) / 2 ? 1 : 0;
    }
    this.sense = sense;
    String[] sp = SPECIES[Math.max(0, Math.min(layout, 2 * SPECIES.length - 1)) / 2];
    int auto = Integer.parseInt(sp[0]);
    classNames = new String[auto + sp.length - 1];
    for (int i = 0; i < auto; i++) {
      classNames[i] = String.valueOf(i + 1);
    }
    System.arraycopy(sp, 1, classNames, auto, sp.length - 1);
  }

  int nextToken() {
    return tokens.incrementAndGet();
  }

  synchronized int[] analysis(int plane) {
    return analysis.computeIfAbsent(plane, p -> Seg.analysis(planes[p], sense));
  }

  /** The plane through the filter; the plane itself for the null filter. Made once per pair. */
  synchronized Grey filtered(int plane, int filter) {
    if (filter == 0) {
      return planes[plane];
    }
    return filtered.computeIfAbsent(plane * FILTERS.length + filter,
        k -> Seg.sharpen(planes[plane], FILTERS[filter][1], FILTERS[filter][2]));
  }

  /** Grey level outside objects in upright images. */
  int background() {
    return sense == 1 ? 255 : 0;
  }
}
