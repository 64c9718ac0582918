package kelibstub;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import uk.co.zentebex.kelib.IdeogramInfo;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzBoundList;
import uk.co.zentebex.kelib.JWlzCompoundArray;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.kelib.JWlzRectangularImage;
import uk.co.zentebex.kelib.KELibException;
import uk.co.zentebex.kelib.LabelInfo;
import uk.co.zentebex.kelib.MarkerException;

/**
 * Stand-in for the native methods of uk.co.zentebex.kelib.JKEState, which KELib (the vendor's
 * native karyotyping engine, not available) implements. stubs/kelib/JKEState.c forwards each
 * native here, the receiver first. A state is an EngineState behind the receiver's handle; every
 * rep* method returns a new JKEState, or the receiver itself when nothing changes.
 */
public final class JKEStateStub {

  /** Aggression k drops objects under MIN_AREA * (k + 1) pixels. */
  static final int MAX_AGGRESSION = 3;

  private JKEStateStub() {
  }

  private static EngineState st(JKEState k) {
    return Handles.data(k, EngineState.class);
  }

  private static JKEState rep(JKEState self, EngineState next) {
    return next.equals(st(self)) ? self : Handles.wrap(JKEState.class, next);
  }

  // ---- lifecycle and images

  public static JKEState native_newFromImage(JWlzCompoundArray image, int sense, int layout, String table) {
    Grey[] planes = Handles.data(image, Compound.class).planes();
    if (planes.length == 0) {
      throw new KELibException("Image has no planes");
    }
    return Handles.wrap(JKEState.class, new EngineState(new Doc(planes, sense, layout), table));
  }

  public static int destroy(long peer) {
    Handles.release(peer);
    return 0;
  }

  public static boolean nativeEquals(JKEState self, JKEState other) {
    return other != null && st(self).equals(st(other));
  }

  public static JWlzCompoundArray native_getMetaphaseImage(JKEState self) {
    return Handles.wrap(JWlzCompoundArray.class, Compound.of(st(self).doc.planes));
  }

  public static JWlzCompoundArray native_getMetaphaseEnhancedCompoundImage(JKEState self) {
    EngineState s = st(self);
    Grey[] g = new Grey[s.filters.length];
    for (int p = 0; p < g.length; p++) {
      g[p] = s.doc.filtered(p, s.filters[p]);
    }
    return Handles.wrap(JWlzCompoundArray.class, Compound.of(g));
  }

  public static JWlzCompoundArray native_getNthUprightCompoundImage(JKEState self, int i) {
    EngineState s = st(self);
    return Handles.wrap(JWlzCompoundArray.class,
        Compound.of(s.obj(i).upright(false).images(s.doc.planes, s.doc.background())));
  }

  /** The M-FISH code of each object pixel (255 until repMFISHPixels), 0 off the objects. */
  public static JWlzRectangularImage native_getMFISHMetaphaseImage(JKEState self) {
    EngineState s = st(self);
    Grey g = new Grey(s.doc.w, s.doc.h);
    for (Obj o : s.objs) {
      Blob b = o.blob();
      for (int i = 0; i < b.m.length; i++) {
        if (b.m[i]) {
          int x = b.x0 + i % b.w, y = b.y0 + i / b.w;
          g.set(x, y, Mfish.at(s, x, y));
        }
      }
    }
    return Handles.wrap(JWlzRectangularImage.class, g);
  }

  public static JWlzRectangularImage native_getNthUprightMFISHImage(JKEState self, int i) {
    EngineState s = st(self);
    Upright u = s.obj(i).upright(false);
    Grey g = new Grey(u.w, u.h);
    for (int p = 0; p < u.m.length; p++) {
      g.pix[p] = (short) (u.m[p] ? Mfish.at(s, u.srcX[p], u.srcY[p]) : 0);
    }
    return Handles.wrap(JWlzRectangularImage.class, g);
  }

  public static Rectangle native_counterstainPlane(JKEState self) {
    EngineState s = st(self);
    return new Rectangle(0, 0, s.doc.w, s.doc.h);
  }

  // ---- objects

  public static int native_getNumSegObjects(JKEState self) {
    return st(self).objs.size();
  }

  public static int native_getNthImageType(JKEState self, int i) {
    return st(self).obj(i).type();
  }

  public static int native_getNthImageModalType(JKEState self, int i) {
    return st(self).obj(i).modal();
  }

  public static int native_getNthObjectTokenInt(JKEState self, int i) {
    return st(self).obj(i).token();
  }

  public static Rectangle native_getNthImageKaryLoc(JKEState self, int i) {
    EngineState s = st(self);
    s.obj(i);
    return new Rectangle(s.layout().locs[i]);
  }

  public static JWlzBoundList native_getNthMetaBoundary(JKEState self, int i) {
    JWlzBoundListStub.Bound b = new JWlzBoundListStub.Bound();
    for (int[] loop : st(self).obj(i).blob().boundary()) {
      b.polys.add(JWlzBoundListStub.polygon(loop));
    }
    return Handles.wrap(JWlzBoundList.class, b);
  }

  public static JWlzPolygon native_getNthUprightBoundary(JKEState self, int i) {
    return JWlzBoundListStub.polygon(st(self).obj(i).upright(false).outline());
  }

  public static Rectangle native_getNthMetaRectangle(JKEState self, int i) {
    Blob b = st(self).obj(i).blob();
    return new Rectangle(b.x0, b.y0, b.w, b.h);
  }

  public static JWlzPolygon native_getNthMetaConvHull(JKEState self, int i) {
    return JWlzBoundListStub.polygon(st(self).obj(i).blob().hull());
  }

  public static int native_getNumSelectedObjects(JKEState self) {
    return (int) st(self).objs.stream().filter(Obj::sel).count();
  }

  public static boolean native_getNthIsSelected(JKEState self, int i) {
    return st(self).obj(i).sel();
  }

  public static boolean native_getNthObjectIsFlipped(JKEState self, int i) {
    return st(self).obj(i).flip();
  }

  public static int native_getNthObjectClass(JKEState self, int i) {
    return st(self).obj(i).cls();
  }

  public static int native_getNthObjectRank(JKEState self, int i) {
    return st(self).obj(i).rank();
  }

  public static float native_getNthObjectRotation(JKEState self, int i) {
    return st(self).obj(i).rot();
  }

  public static int native_getNthObjectMicroMoveX(JKEState self, int i) {
    return st(self).obj(i).mx();
  }

  public static int native_getNthObjectMicroMoveY(JKEState self, int i) {
    return st(self).obj(i).my();
  }

  /**
   * area (pixels), length and width (upright extent), perimeter (outline length along pixel
   * edges), density (mean analysis grey level), of the object turned by 180 degrees if inverted.
   */
  public static double native_getNthObjectFeature(JKEState self, int i, String name, boolean inverted) {
    EngineState s = st(self);
    Obj o = s.obj(i);
    Upright u = o.upright(inverted);
    switch (name) {
      case "area":
        return o.blob().area;
      case "length":
        return u.h;
      case "width":
        return u.w;
      case "perimeter":
        int[] p = u.outline();
        double len = 0;
        for (int k = 0; k < p.length; k += 2) {
          int n = (k + 2) % p.length;
          len += Math.abs(p[n] - p[k]) + Math.abs(p[n + 1] - p[k + 1]);
        }
        return len;
      case "density":
        return (double) u.sum(s.doc.analysis(s.csPlane), s.doc.w) / u.count();
      default:
        throw new KELibException("Unknown feature: " + name);
    }
  }

  // ---- hit tests and cursor

  public static int native_getHitKaryObject(JKEState self, Point p, boolean withinBoundaries) {
    return st(self).hitKary(p, withinBoundaries);
  }

  public static int native_getHitMetaObject(JKEState self, Point p) {
    return st(self).hitMeta(p);
  }

  public static int[] native_getCursorOverMeta(JKEState self, Point p) {
    int hit = st(self).hitMeta(p);
    return new int[] {hit >= 0 ? 1 : 0, hit, -1};
  }

  public static int[] native_getCursorOverKary(JKEState self, Point p) {
    int hit = st(self).hitKary(p, false);
    return new int[] {hit >= 0 ? 1 : 0, hit, -1};
  }

  /** The M-FISH code under a point of an object, 0 off the objects. */
  public static int native_getMFISHCursorOverMeta(JKEState self, Point p) {
    EngineState s = st(self);
    return s.hitMeta(p) >= 0 ? Mfish.at(s, p.x, p.y) : 0;
  }

  public static int native_getMFISHCursorOverKary(JKEState self, Point p) {
    EngineState s = st(self);
    int hit = s.hitKary(p, true);
    if (hit < 0) {
      return 0;
    }
    Rectangle loc = s.layout().locs[hit];
    Upright u = s.objs.get(hit).upright(false);
    int k = (p.y - loc.y) * u.w + p.x - loc.x;
    return Mfish.at(s, u.srcX[k], u.srcY[k]);
  }

  // ---- classes and layout

  public static int native_getNumClasses(JKEState self) {
    return st(self).doc.classNames.length;
  }

  public static int native_getNumMarkerClasses(JKEState self) {
    return st(self).markers.length;
  }

  /** Class names for 1..N, marker labels for -1..-nm, the number for M-FISH codes up to 254. */
  public static LabelInfo native_getNthClassLabel(JKEState self, int cls) {
    EngineState s = st(self);
    String[] names = s.doc.classNames;
    if (cls >= 1 && cls <= names.length) {
      return new LabelInfo(names[cls - 1]);
    }
    if (cls <= -1 && cls >= -s.markers.length) {
      return new LabelInfo(s.markers[-cls - 1]);
    }
    return cls > names.length && cls < 255 ? new LabelInfo(String.valueOf(cls)) : null;
  }

  public static IdeogramInfo native_getNthClassIdeogram(JKEState self, int cls) {
    Rectangle r = st(self).layout().ideograms.get(cls);
    return r == null ? null : new IdeogramInfo(r.x, r.y, r.width, r.height);
  }

  public static Rectangle native_getNthClassCentromereLine(JKEState self, int cls) {
    Layout l = st(self).layout();
    Rectangle cell = l.cells.get(cls);
    if (cell == null) {
      throw new KELibException("No class " + cls);
    }
    return new Rectangle(cell.x, l.lines.get(cls), cell.width, 1);
  }

  public static int native_getKaryotypeLayoutParam(JKEState self, int tag) {
    int[] params = st(self).params;
    if (tag < 0 || tag >= params.length) {
      throw new KELibException("No layout parameter " + tag);
    }
    return params[tag];
  }

  public static Dimension native_getKarySize(JKEState self) {
    return new Dimension(st(self).layout().size);
  }

  public static Rectangle native_karySelectionRect(JKEState self) {
    EngineState s = st(self);
    Rectangle r = null;
    for (int i = 0; i < s.objs.size(); i++) {
      if (s.objs.get(i).sel() && s.objs.get(i).type() == JKEState.kChromosome) {
        Rectangle loc = s.layout().locs[i];
        r = r == null ? new Rectangle(loc) : r.union(loc);
      }
    }
    return r;
  }

  public static Rectangle native_karyDropZoneIndicator(JKEState self, Point p) {
    return st(self).layout().cells.values().stream().filter(c -> c.contains(p)).findFirst()
        .map(Rectangle::new).orElse(null);
  }

  // ---- threshold, sense, filters

  public static int native_getThresholdLevel(JKEState self) {
    return st(self).level;
  }

  public static int native_getSegmentationAggressionParameter(JKEState self) {
    return st(self).aggression;
  }

  public static int native_getMaxSegmentationAggression(JKEState self) {
    return MAX_AGGRESSION;
  }

  public static int native_getAnalysisImageSense(JKEState self) {
    return st(self).doc.sense;
  }

  public static int native_getThresholdSensibleMin(JKEState self) {
    EngineState s = st(self);
    return Arrays.stream(s.doc.analysis(s.csPlane)).min().orElse(0);
  }

  public static int native_getThresholdSensibleMax(JKEState self) {
    EngineState s = st(self);
    return Arrays.stream(s.doc.analysis(s.csPlane)).max().orElse(255);
  }

  public static int native_getNumberOfFilters() {
    return Doc.FILTERS.length;
  }

  public static String native_getFilterName(int f) {
    return f == 0 ? "none" : "sharpen " + native_getFilterSize(f) + "x" + native_getFilterSize(f) + " "
        + Doc.HARDNESS[native_getFilterHardness(f)];
  }

  public static int native_getFilterID(int f) {
    return filter(f)[0];
  }

  public static int native_getFilterSize(int f) {
    return filter(f)[1];
  }

  public static int native_getFilterHardness(int f) {
    return filter(f)[2];
  }

  private static int[] filter(int f) {
    if (f < 0 || f >= Doc.FILTERS.length) {
      throw new KELibException("No filter " + f);
    }
    return Doc.FILTERS[f];
  }

  public static int native_getPlaneFilterIndex(JKEState self, int plane) {
    int[] filters = st(self).filters;
    if (plane < 0 || plane >= filters.length) {
      throw new KELibException("No plane " + plane);
    }
    return filters[plane];
  }

  // ---- transitions done here

  /**
   * Segments the analysis plane at the level (-1: Otsu's). With usePreviousPeakExclusion false
   * (only a document load does that, and adds the saved objects next) the level is set and the
   * objects are kept.
   */
  public static JKEState native_repReThreshold(JKEState self, int level, boolean usePreviousPeakExclusion,
      int aggression) {
    EngineState s = st(self);
    int lv = level < 0 ? Seg.otsu(s.doc.analysis(s.csPlane)) : level;
    int ag = Math.max(0, Math.min(aggression, MAX_AGGRESSION));
    if (!usePreviousPeakExclusion) {
      EngineState n = s.copy();
      n.level = lv;
      n.aggression = ag;
      return rep(self, n);
    }
    return rep(self, s.segment(lv, ag, Seg.MIN_AREA * (ag + 1)));
  }

  /** Chromosomes by area, largest first, two to a class; those past the last class stay unclassified. */
  public static JKEState native_repClassifyBySize(JKEState self) {
    EngineState s = st(self);
    List<Obj> list = new ArrayList<>(s.objs);
    List<Integer> chroms = IntStream.range(0, list.size()).filter(i -> list.get(i).type() == JKEState.kChromosome)
        .boxed().sorted(Comparator.comparingInt(i -> -list.get(i).blob().area)).collect(Collectors.toList());
    int n = s.doc.classNames.length;
    for (int k = 0; k < chroms.size(); k++) {
      int cls = k / 2 + 1;
      list.set(chroms.get(k), list.get(chroms.get(k)).withClass(cls <= n ? cls : 0, cls <= n ? k % 2 : k));
    }
    return rep(self, s.withObjs(list));
  }

  public static JKEState native_repUnClassifyAll(JKEState self) {
    EngineState s = st(self);
    List<Obj> list = new ArrayList<>(s.objs);
    for (int i = 0; i < list.size(); i++) {
      list.set(i, list.get(i).withClass(0, i));
    }
    return rep(self, s.withObjs(list));
  }

  /** Appends the object whose pixels lie inside the bound (a saved object); the 4th int is its rank. */
  public static JKEState native_repAddObject(JKEState self, JWlzBoundList bound, int type, int cls, int rank,
      float rotation, boolean selected, int microX, int microY, boolean flipped) {
    EngineState s = st(self);
    if (type < 0 || type > 2) {
      throw new KELibException("Bad object type " + type);
    }
    Blob blob = Seg.fill(Handles.data(bound, JWlzBoundListStub.Bound.class).polys, s.doc.w, s.doc.h);
    if (blob == null) {
      throw new KELibException("Object boundary holds no pixel of the image");
    }
    List<Obj> list = new ArrayList<>(s.objs);
    list.add(new Obj(s.doc.nextToken(), blob, type, JKEState.kNothing, cls, rank, rotation, flipped, microX,
        microY, selected));
    return rep(self, s.withObjs(list));
  }

  public static JKEState native_repSelectByMetaPoint(JKEState self, int x, int y, boolean add) {
    int hit = st(self).hitMeta(new Point(x, y));
    return select(self, i -> i == hit, add);
  }

  public static JKEState native_repSelectByKaryPoint(JKEState self, int x, int y, boolean withinBoundary,
      boolean add) {
    int hit = st(self).hitKary(new Point(x, y), withinBoundary);
    return select(self, i -> i == hit, add);
  }

  /** Selects the objects with a pixel inside r. */
  public static JKEState native_repSelectByMetaRect(JKEState self, Rectangle r, boolean add) {
    EngineState s = st(self);
    return select(self, i -> {
      Blob b = s.objs.get(i).blob();
      Rectangle in = r.intersection(new Rectangle(b.x0, b.y0, b.w, b.h));
      for (int y = in.y; y < in.y + in.height; y++) {
        for (int x = in.x; x < in.x + in.width; x++) {
          if (b.has(x, y)) {
            return true;
          }
        }
      }
      return false;
    }, add);
  }

  public static JKEState native_repSelectByKaryRect(JKEState self, Rectangle r, boolean add) {
    EngineState s = st(self);
    return select(self, i -> s.objs.get(i).type() == JKEState.kChromosome && s.layout().locs[i].intersects(r),
        add);
  }

  public static JKEState native_repSelectAll(JKEState self) {
    return select(self, i -> true, false);
  }

  public static JKEState native_repSelectAllChromosomes(JKEState self) {
    EngineState s = st(self);
    return select(self, i -> s.objs.get(i).type() == JKEState.kChromosome, false);
  }

  public static JKEState native_repToggleSelection(JKEState self) {
    EngineState s = st(self);
    return select(self, i -> !s.objs.get(i).sel(), false);
  }

  public static JKEState native_repSelectNone(JKEState self) {
    return select(self, i -> false, false);
  }

  private static JKEState select(JKEState self, IntPredicate hit, boolean add) {
    return rep(self, st(self).select(hit, add));
  }

  public static JKEState native_repKarotypeLayoutConfigParam(JKEState self, int tag, int val) {
    EngineState n = st(self).copy();
    if (tag < 0 || tag > 2 || (tag == JKEState.kAlignment && (val < 0 || val > 2))) {
      throw new KELibException("Bad layout parameter " + tag + " = " + val);
    }
    n.params[tag] = tag == JKEState.kAlignment ? val : (val != 0 ? 1 : 0);
    return rep(self, n);
  }

  public static JKEState native_repClassLabel(JKEState self, int cls, String label) {
    EngineState n = st(self).copy();
    if (cls > -1 || cls < -n.markers.length) {
      throw new KELibException("Not a marker class: " + cls);
    }
    n.markers[-cls - 1] = label == null ? "" : label;
    return rep(self, n);
  }

  /** Sets a plane's filter; a plane or filter out of range changes nothing. */
  public static JKEState native_repFilter(JKEState self, int plane, int filter) {
    EngineState n = st(self).copy();
    if (plane < 0 || plane >= n.filters.length || filter < 0 || filter >= Doc.FILTERS.length) {
      return self;
    }
    n.filters[plane] = filter;
    return rep(self, n);
  }

  /** The analysis (counterstain) plane and the fluor-to-plane map; the caller re-thresholds. */
  public static JKEState native_repPlaneMeanings(JKEState self, int csPlane, int[] fluorPlanes) {
    EngineState n = st(self).copy();
    if (csPlane >= 0 && csPlane < n.doc.planes.length) {
      n.csPlane = csPlane;
    }
    n.fluorPlanes = fluorPlanes == null ? null : fluorPlanes.clone();
    return rep(self, n);
  }

  public static JKEState native_repMFISHProtocolTable(JKEState self, String table) {
    EngineState n = st(self).copy();
    n.mfishTable = table;
    return rep(self, n);
  }

  // ---- selection edits

  /** Sets the type of the selected objects: 0 chromosome (include), 1 cluster, 2 excluded. */
  public static JKEState native_repObjectTypeSelected(JKEState self, int type) {
    if (type < 0 || type > 2) {
      throw new KELibException("Bad object type " + type);
    }
    return edit(self, o -> o.sel() ? o.withType(type, o.modal()) : o);
  }

  public static JKEState native_repDeleteSelected(JKEState self) {
    EngineState s = st(self);
    return rep(self, s.withObjs(s.objs.stream().filter(o -> !o.sel()).collect(Collectors.toList())));
  }

  /** Adds the increment (radians) to the rotation of the selected objects, kept within -pi..pi. */
  public static JKEState native_repRotateSelected(JKEState self, float increment) {
    return edit(self, o -> o.sel()
        ? o.withPose((float) Math.IEEEremainder(o.rot() + increment, 2 * Math.PI), o.flip(), o.mx(), o.my()) : o);
  }

  public static JKEState native_repHorizontalFlip(JKEState self) {
    return edit(self, o -> o.sel() ? o.withPose(o.rot(), !o.flip(), o.mx(), o.my()) : o);
  }

  public static JKEState native_repMicroMoveSelected(JKEState self, int dx, int dy) {
    return edit(self, o -> o.sel() ? o.withPose(o.rot(), o.flip(), o.mx() + dx, o.my() + dy) : o);
  }

  private static JKEState edit(JKEState self, UnaryOperator<Obj> f) {
    EngineState s = st(self);
    return rep(self, s.withObjs(s.objs.stream().map(f).collect(Collectors.toList())));
  }

  // ---- classification

  /**
   * Moves the selected objects into class cls at rank (before the object now there). With swap,
   * the unselected object at that class and rank takes the place of the first selected object.
   */
  public static JKEState native_repManualClassify(JKEState self, int cls, int rank, boolean swap) {
    return rep(self, classify(st(self), cls, rank, swap));
  }

  private static EngineState classify(EngineState s, int cls, int rank, boolean swap) {
    if (cls < -s.markers.length || cls > s.doc.classNames.length) {
      throw new KELibException("No class " + cls);
    }
    int n = s.objs.size(), first = -1, target = -1;
    int[] c = new int[n];
    double[] key = new double[n];
    for (int i = 0; i < n; i++) {
      Obj o = s.objs.get(i);
      c[i] = o.sel() ? cls : o.cls();
      key[i] = o.sel() ? rank - 0.5 : o.rank();
      if (o.sel() && first < 0) {
        first = i;
      } else if (!o.sel() && swap && o.type() == JKEState.kChromosome && o.cls() == cls && o.rank() == rank) {
        target = i;
      }
    }
    if (first < 0) {
      return s;
    }
    if (target >= 0) {
      c[target] = s.objs.get(first).cls();
      key[target] = s.objs.get(first).rank();
    }
    // a stable sort by class and key: objects sharing a key keep their order
    Integer[] order = IntStream.range(0, n).boxed().toArray(Integer[]::new);
    Arrays.sort(order, Comparator.<Integer>comparingInt(i -> c[i]).thenComparingDouble(i -> key[i]));
    return s.inOrder(Arrays.stream(order).map(i -> s.objs.get(i).withClass(c[i], 0)).collect(Collectors.toList()));
  }

  /**
   * Classes by object index, as the banding classifier gives them; non-chromosomes and classes out
   * of range get 0. The objects keep their indices (repRotateAll follows with the same ones).
   */
  public static JKEState native_repClassifyAll(JKEState self, int[] classes) {
    EngineState s = perObject(st(self), classes.length);
    List<Obj> list = new ArrayList<>();
    for (int i = 0; i < classes.length; i++) {
      Obj o = s.objs.get(i);
      boolean ok = o.type() == JKEState.kChromosome && classes[i] >= 0 && classes[i] <= s.doc.classNames.length;
      list.add(o.withClass(ok ? classes[i] : 0, 0));
    }
    return rep(self, s.inOrder(list));
  }

  /** Adds each rotation (0, or pi for the inverted choice) to the object of that index. */
  public static JKEState native_repRotateAll(JKEState self, double[] rotations) {
    EngineState s = perObject(st(self), rotations.length);
    List<Obj> list = new ArrayList<>();
    for (int i = 0; i < rotations.length; i++) {
      Obj o = s.objs.get(i);
      list.add(rotations[i] == 0 ? o
          : o.withPose((float) Math.IEEEremainder(o.rot() + rotations[i], 2 * Math.PI), o.flip(), o.mx(), o.my()));
    }
    return rep(self, s.inOrder(list));
  }

  private static EngineState perObject(EngineState s, int n) {
    if (n != s.objs.size()) {
      throw new KELibException(n + " values for " + s.objs.size() + " objects");
    }
    return s;
  }

  /**
   * Makes the selection a marker class: the one with this label, else the first without one, which
   * takes the label. MarkerException when every marker class has another label.
   */
  public static JKEState native_repMarkerSelection(JKEState self, String label) {
    EngineState s = st(self);
    if (s.objs.stream().noneMatch(Obj::sel)) {
      return self;
    }
    List<String> m = Arrays.asList(s.markers);
    int k = label != null && !label.isEmpty() && m.contains(label) ? m.indexOf(label) : m.indexOf("");
    if (k < 0) {
      throw new MarkerException("No marker class free for " + label);
    }
    EngineState n = s.copy();
    n.markers[k] = label == null ? "" : label;
    return rep(self, classify(n, -k - 1, Integer.MAX_VALUE, false));
  }

  /** Ends a drag at a point of the karyotype: the selection goes into the cell there, at that place. */
  public static JKEState native_repEndDrag(JKEState self, Point drop) {
    EngineState s = st(self);
    Layout l = s.layout();
    Integer cls = l.cells.entrySet().stream().filter(e -> e.getValue().contains(drop)).map(Map.Entry::getKey)
        .findFirst().orElse(null);
    if (cls == null) {
      return self;
    }
    int rank = IntStream.range(0, s.objs.size())
        .filter(i -> s.objs.get(i).cls() == cls && !s.objs.get(i).sel() && l.locs[i].getCenterX() < drop.x)
        .map(i -> s.objs.get(i).rank() + 1).max().orElse(0);
    return rep(self, classify(s, cls, rank, false));
  }

  // ---- pixel edits

  /**
   * Metaphase space: the pixels under the path (a closed brush area, or along an open cut line)
   * leave every object; each object falls into its connected pieces.
   */
  public static JKEState native_repCutCluster(JKEState self, JWlzPolygon path) {
    Edit.Cover cover = new Edit.Cover(path);
    Edit.Px gone = cover.pixels();
    return cut(self, (o, i) -> cover.bounds.intersects(Edit.box(o.blob()))
        ? Edit.pieces(o.blob(), (x, y) -> !gone.at(x, y)) : null);
  }

  /**
   * Karyotype space: the pixels under the polygon leave the chromosomes shown there, each pixel
   * taken where its object's turn, mirror and place in the layout put it.
   */
  public static JKEState native_repTrim(JKEState self, JWlzPolygon poly) {
    Edit.Cover cover = new Edit.Cover(poly);
    Rectangle[] locs = st(self).layout().locs;
    return cut(self, (o, i) -> {
      if (o.type() != JKEState.kChromosome || !cover.bounds.intersects(locs[i])) {
        return null;
      }
      Upright u = o.upright(false);
      return Edit.pieces(o.blob(), (x, y) -> {
        double[] p = u.toUpright(x + 0.5, y + 0.5);
        return !cover.covers(locs[i].x + p[0], locs[i].y + p[1]);
      });
    });
  }

  /** What an edit leaves of object i: its pieces, or null when it is untouched. */
  private interface Cut {
    List<Blob> of(Obj o, int i);
  }

  /**
   * Each object replaced by its pieces: the largest keeps the token, a cluster cut in pieces gives
   * chromosomes.
   */
  private static JKEState cut(JKEState self, Cut cut) {
    EngineState s = st(self);
    List<Obj> list = new ArrayList<>();
    for (int i = 0; i < s.objs.size(); i++) {
      Obj o = s.objs.get(i);
      List<Blob> pieces = cut.of(o, i);
      if (pieces == null) {
        list.add(o);
        continue;
      }
      for (Blob b : pieces) {
        Obj p = o.withBlob(b == pieces.get(0) ? o.token() : s.doc.nextToken(), b);
        list.add(pieces.size() > 1 && o.type() == JKEState.kCluster ? p.withType(JKEState.kChromosome, p.modal())
            : p);
      }
    }
    return rep(self, s.withObjs(list));
  }

  /**
   * Merges the objects the brush area touches into the largest of them, with the area's pixels
   * above the threshold that lie between them.
   */
  public static JKEState native_repJoinObjects(JKEState self, JWlzPolygon poly) {
    EngineState s = st(self);
    Edit.Px brush = new Edit.Cover(poly).pixels();
    List<Obj> touched = s.objs.stream().filter(o -> touches(o.blob(), brush)).collect(Collectors.toList());
    if (touched.size() < 2) {
      return self;
    }
    int[] a = s.doc.analysis(s.csPlane);
    Rectangle f = touched.stream().map(o -> Edit.box(o.blob())).reduce(Rectangle::union).get();
    Blob joined = Edit.gather(f, (x, y) -> touched.stream().anyMatch(o -> o.blob().has(x, y))
        || (brush.at(x, y) && a[y * s.doc.w + x] > s.level));
    Obj base = touched.stream().max(Comparator.comparingInt(o -> o.blob().area)).get();
    List<Obj> list = new ArrayList<>(s.objs);
    list.removeAll(touched);
    list.add(base.withBlob(base.token(), joined).withSel(touched.stream().anyMatch(Obj::sel)));
    return rep(self, s.withObjs(list));
  }

  private static boolean touches(Blob b, Edit.Px area) {
    for (int i = 0; i < b.m.length; i++) {
      if (b.m[i] && area.at(b.x0 + i % b.w, b.y0 + i / b.w)) {
        return true;
      }
    }
    return false;
  }

  /** Acts on the selected objects: 0 erode, 1 dilate, 2 fill holes, 3 split touching ones apart. */
  public static JKEState native_repMorphologySelected(JKEState self, int op) {
    EngineState s = st(self);
    if (op < 0 || op > 3) {
      throw new KELibException("Bad morphology operation " + op);
    }
    return cut(self, (o, i) -> {
      if (!o.sel()) {
        return null;
      }
      Blob b = o.blob();
      Blob r = op == JKEState.kErode ? Edit.erode(b) : op == JKEState.kDilate ? Edit.dilate(b, s.doc.w, s.doc.h)
          : op == JKEState.kFill ? Edit.fill(b) : null;
      // each of the three only takes pixels away or only adds them: the same area is no change
      return op == JKEState.kSplit ? Edit.split(b) : List.of(r == null || r.area == b.area ? b : r);
    });
  }

  // ---- overlaps: objects being parted have modal type 1, the parts drawn 3, a failed automatic cut 4

  /** Enters overlap mode: the selected objects are the ones to part. */
  public static JKEState native_repStartCutOverlap(JKEState self) {
    return edit(self, o -> o.sel() ? o.withType(o.type(), JKEState.kOverlapStarted) : o);
  }

  /**
   * A brush area: the pixels under it of the objects being parted make a new part. A single point
   * (the automatic tool): the object there is parted where two chromosomes cross at the point, or
   * marked as failed. The polygon tells which (the tools pass the flag the other way round).
   */
  public static JKEState native_repCutOverlap(JKEState self, JWlzPolygon poly, boolean autoCut) {
    EngineState s = st(self);
    List<Obj> list = new ArrayList<>(s.objs);
    if (poly.numVertices() == 1) {
      int hit = s.hitMeta(new Point((int) Math.floor(poly.getX(0)), (int) Math.floor(poly.getY(0))));
      if (hit < 0) {
        return self;
      }
      Obj o = s.objs.get(hit);
      List<Blob> parts = Edit.uncross(o.blob(), poly.getX(0) + 0.5, poly.getY(0) + 0.5);
      list.set(hit, o.withType(o.type(),
          parts.isEmpty() ? JKEState.kAutoOverlapFailed : JKEState.kOverlapStarted));
      parts.forEach(b -> list.add(part(s, b)));
    } else {
      Edit.Px brush = new Edit.Cover(poly).pixels();
      List<Obj> from = s.objs.stream().filter(o -> o.modal() == JKEState.kOverlapStarted)
          .collect(Collectors.toList());
      Blob b = from.isEmpty() ? null
          : Edit.gather(from.stream().map(o -> Edit.box(o.blob())).reduce(Rectangle::union).get(),
              (x, y) -> brush.at(x, y) && from.stream().anyMatch(o -> o.blob().has(x, y)));
      if (b == null) {
        return self;
      }
      list.add(part(s, b));
    }
    return rep(self, s.withObjs(list));
  }

  private static Obj part(EngineState s, Blob b) {
    return new Obj(s.doc.nextToken(), b, JKEState.kChromosome, JKEState.kDerivedFromOverlap, 0, Integer.MAX_VALUE,
        0f, false, 0, 0, false);
  }

  /**
   * Leaves overlap mode: each object parted gives way to its parts and to the pieces of it no part
   * holds; all modal types go back to 0.
   */
  public static JKEState native_repEndCutOverlap(JKEState self) {
    EngineState s = st(self);
    List<Obj> parts = s.objs.stream().filter(o -> o.modal() == JKEState.kDerivedFromOverlap)
        .collect(Collectors.toList());
    List<Obj> list = new ArrayList<>();
    for (Obj o : s.objs) {
      Blob b = o.blob();
      boolean parted = o.modal() == JKEState.kOverlapStarted
          && parts.stream().anyMatch(p -> touches(b, p.blob()::has));
      if (!parted) {
        list.add(o.withType(o.type(), JKEState.kNothing));
        continue;
      }
      List<Blob> rest = Edit.pieces(b, (x, y) -> parts.stream().noneMatch(p -> p.blob().has(x, y)));
      for (Blob r : rest == null ? List.<Blob>of() : rest) {
        list.add(o.withBlob(s.doc.nextToken(), r).withType(JKEState.kChromosome, JKEState.kNothing));
      }
    }
    return rep(self, s.withObjs(list));
  }

  /** Cancels overlap mode: the parts go, the objects stay as they were. */
  public static JKEState native_repAbandonCutOverlap(JKEState self) {
    EngineState s = st(self);
    return rep(self, s.withObjs(s.objs.stream().filter(o -> o.modal() != JKEState.kDerivedFromOverlap)
        .map(o -> o.withType(o.type(), JKEState.kNothing)).collect(Collectors.toList())));
  }

  // ---- M-FISH

  /** Works out the M-FISH code of every pixel (see Mfish); one method here, whatever the tag. */
  public static JKEState native_repMFISHPixels(JKEState self, int method) {
    EngineState n = st(self).copy();
    n.mfish = Mfish.codes(n);
    return rep(self, n);
  }

  /** Each chromosome takes the class most of its pixels have as M-FISH code; 0 when none has one. */
  public static JKEState native_repClassifyByMFISHMajority(JKEState self) {
    EngineState s = st(self);
    Grey codes = s.mfish != null ? s.mfish : Mfish.codes(s);
    int n = s.doc.classNames.length;
    List<Obj> list = new ArrayList<>();
    for (int i = 0; i < s.objs.size(); i++) {
      Obj o = s.objs.get(i);
      Blob b = o.blob();
      int[] votes = new int[n + 1];
      for (int k = 0; k < b.m.length; k++) {
        int c = b.m[k] ? codes.at(b.x0 + k % b.w, b.y0 + k / b.w) : 0;
        if (c >= 1 && c <= n) {
          votes[c]++;
        }
      }
      int best = 0;
      for (int c = 1; c <= n; c++) {
        best = votes[c] > votes[best] ? c : best;
      }
      list.add(o.type() == 0 ? o.withClass(best, i) : o);
    }
    return rep(self, s.withObjs(list));
  }
}
