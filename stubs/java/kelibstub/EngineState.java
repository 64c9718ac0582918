package kelibstub;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntPredicate;

import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.KELibException;

/**
 * Stand-in for one karyotyping state of KELib (the vendor's native engine, not available): the
 * image it was made from, the threshold, the per-plane filters, the objects, the karyotype layout
 * settings and the marker labels. Never changed once handed out: every change is made on a copy.
 */
final class EngineState {
  final Doc doc;
  int csPlane;
  int level;
  int aggression;
  int[] filters;
  List<Obj> objs = List.of();
  /** Class labels flag, ideograms flag, alignment (0 top, 1 centromere, 2 bottom). */
  int[] params = {1, 0, 1};
  String[] markers = new String[Doc.MARKERS];
  String mfishTable;
  int[] fluorPlanes;
  /** Per-pixel M-FISH class codes once worked out (repMFISHPixels), else null. */
  Grey mfish;
  private Layout layout;

  EngineState(Doc doc, String mfishTable) {
    this.doc = doc;
    this.mfishTable = mfishTable;
    this.filters = new int[doc.planes.length];
    Arrays.fill(markers, "");
    this.level = Seg.otsu(doc.analysis(0));
  }

  private EngineState(EngineState o) {
    doc = o.doc;
    csPlane = o.csPlane;
    level = o.level;
    aggression = o.aggression;
    filters = o.filters.clone();
    objs = o.objs;
    params = o.params.clone();
    markers = o.markers.clone();
    mfishTable = o.mfishTable;
    fluorPlanes = o.fluorPlanes;
    mfish = o.mfish;
  }

  EngineState copy() {
    return new EngineState(this);
  }

  Obj obj(int i) {
    if (i < 0 || i >= objs.size()) {
      throw new KELibException("No object " + i + " (" + objs.size() + " objects)");
    }
    return objs.get(i);
  }

  /** A copy holding these objects, grouped by class with ranks 0, 1, ... in each class. */
  EngineState withObjs(List<Obj> list) {
    List<Obj> sorted = new ArrayList<>(list);
    sorted.sort(Comparator.comparingInt(Obj::cls).thenComparingInt(Obj::rank));
    return inOrder(sorted);
  }

  /**
   * A copy holding these objects in the order given, ranked 0, 1, ... within each class by that
   * order (the classes need not be grouped: only ranks within a class must follow the index).
   */
  EngineState inOrder(List<Obj> list) {
    Map<Integer, Integer> next = new HashMap<>();
    List<Obj> ranked = new ArrayList<>(list.size());
    for (Obj o : list) {
      ranked.add(o.withClass(o.cls(), next.merge(o.cls(), 1, Integer::sum) - 1));
    }
    EngineState s = copy();
    s.objs = List.copyOf(ranked);
    return s;
  }

  /**
   * Objects from thresholding the analysis plane at level, of at least minArea pixels; big ones
   * (over 3 x the median area) are clusters.
   */
  EngineState segment(int newLevel, int newAggression, int minArea) {
    int[] a = doc.analysis(csPlane);
    List<Blob> blobs = Seg.label(a, doc.w, doc.h, newLevel, minArea);
    int[] areas = blobs.stream().mapToInt(b -> b.area).sorted().toArray();
    int median = areas.length == 0 ? 0 : areas[areas.length / 2];
    List<Obj> list = new ArrayList<>();
    for (Blob b : blobs) {
      int type = areas.length >= 3 && b.area > 3 * median ? JKEState.kCluster : JKEState.kChromosome;
      list.add(new Obj(doc.nextToken(), b, type, JKEState.kNothing, 0, 0, 0f, false, 0, 0, false));
    }
    EngineState s = withObjs(list);
    s.level = newLevel;
    s.aggression = newAggression;
    return s;
  }

  /** A copy where an object is selected when hit, or also when it was and add is set. */
  EngineState select(IntPredicate hit, boolean add) {
    List<Obj> list = new ArrayList<>(objs);
    for (int i = 0; i < list.size(); i++) {
      list.set(i, list.get(i).withSel(hit.test(i) || (add && list.get(i).sel())));
    }
    EngineState s = copy();
    s.objs = List.copyOf(list);
    return s;
  }

  synchronized Layout layout() {
    if (layout == null) {
      layout = new Layout(this);
    }
    return layout;
  }

  int hitMeta(Point p) {
    for (int i = 0; i < objs.size(); i++) {
      if (objs.get(i).blob().has(p.x, p.y)) {
        return i;
      }
    }
    return -1;
  }

  /** Chromosomes only, as the karyotype shows them; within the outline when asked. */
  int hitKary(Point p, boolean withinBoundary) {
    Rectangle[] locs = layout().locs;
    for (int i = 0; i < objs.size(); i++) {
      if (objs.get(i).type() == JKEState.kChromosome && locs[i].contains(p)) {
        Upright u = objs.get(i).upright(false);
        if (!withinBoundary || u.m[(p.y - locs[i].y) * u.w + p.x - locs[i].x]) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof EngineState)) {
      return false;
    }
    EngineState s = (EngineState) o;
    return doc == s.doc && csPlane == s.csPlane && level == s.level && aggression == s.aggression
        && Arrays.equals(filters, s.filters) && objs.equals(s.objs) && Arrays.equals(params, s.params)
        && Arrays.equals(markers, s.markers) && Objects.equals(mfishTable, s.mfishTable)
        && Arrays.equals(fluorPlanes, s.fluorPlanes) && mfish == s.mfish;
  }

  @Override
  public int hashCode() {
    return Objects.hash(System.identityHashCode(doc), level, objs);
  }
}
