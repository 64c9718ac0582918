package uk.co.zentebex.karyotyper.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dortatia.ui.tool.ShapeTool;
import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.ImageDescription;
import uk.co.zentebex.image.MultiPlane;
import uk.co.zentebex.image.Plane;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.image.SourcedMultiPlane;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.newui.CaseFolder;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeFlipTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeMirrorTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseFreehandCutTool;
import uk.co.zentebex.kelib.JKELib;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.util.GraphicsUtilities;

/** The editor's changes to a karyotype, applied through its handle as the tools and views apply them. */
class KaryotypeEditingTest {

  static final int W = 220, H = 100;

  @TempDir static Path root;
  private static String savedRoot;

  /** The engine loaded, and a case root in a temporary folder for the karyotype's default information. */
  @BeforeAll
  static void loadEngine() throws Exception {
    assertEquals(JKELib.LibraryLoadState.loaded, JKELib.Init());
    savedRoot = ApplicationSettings.get(ApplicationSettings.KEY_CASE_ROOT_LOCATION, null);
    ApplicationSettings.setCaseRootPath(root.toString());
    CaseFolder.createCaseRoot(CaseFolder.getCaseRootPath());
  }

  @AfterAll
  static void restoreCaseRoot() {
    if (savedRoot == null) {
      Preferences.userNodeForPackage(SmartTypeApplication.class).remove(ApplicationSettings.KEY_CASE_ROOT_LOCATION);
    } else {
      ApplicationSettings.setCaseRootPath(savedRoot);
    }
  }

  /**
   * A new karyotype of eight bright bars on a dark ground, bar k at x = 10 + 24 k, 6 wide and
   * 80 - 6 k high from y = 10, so classification by size puts bars 2c-2 and 2c-1 in class c. Bar 0
   * has a 10 x 10 knob on its right at the top.
   */
  static KaryHandle newKaryotype() throws Exception {
    short[] px = new short[W * H];
    Arrays.fill(px, (short) 20);
    for (int k = 0; k < 8; k++) {
      for (int y = 10; y < 90 - 6 * k; y++) {
        Arrays.fill(px, y * W + 10 + 24 * k, y * W + (k == 0 && y < 20 ? 26 : 16) + 24 * k, (short) 200);
      }
    }
    MultiPlane mp = new MultiPlane();
    mp.add(new Plane(px, W, H, "counterstain"));
    RenderImageDesc desc = RenderImageDesc.create(List.of(new ImageDescription("counterstain")), 1,
        RenderImageDesc.kImageSenseBackgroundLo, RenderImageDesc.kImageSenseBackgroundLo);
    RenderImage image = new RenderImage(desc, new SourcedMultiPlane(mp, new FrameSource(Path.of("bars.tif"), new Date())));
    KaryHandle h = new KaryHandle(5);
    h.setState(new KaryState("G_Band_28_06_02", image, "human", null, null, ResourceBundle.getBundle("ResourceBundle")));
    return h;
  }

  static void apply(KaryHandle h, String what, UnaryOperator<JKEState> change) {
    h.apply(new KTransformer() {
      @Override
      public JKEState doTransKEState(JKEState kes) {
        return change.apply(kes);
      }
    }, what);
  }

  /** Selects bar k alone, as a click on it in the metaphase does. */
  static void select(KaryHandle h, int k) {
    apply(h, "", kes -> kes.repSelectByMetaPoint(12 + 24 * k, 12, false));
  }

  static MouseEvent mouse(JComponent view, int id, int x, int y) {
    return new MouseEvent(view, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
  }

  static int area(JKEState kes, int i) {
    return (int) kes.getNthObjectFeature(i, "area", false);
  }

  /** The bars in class cls, in index order, which must be rank order. */
  static List<Integer> members(JKEState kes, int cls) {
    List<Integer> bars = new ArrayList<>();
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      if (kes.getNthObjectClass(i) == cls) {
        assertEquals(bars.size(), kes.getNthObjectRank(i));
        bars.add((kes.getNthMetaRectangle(i).x - 10) / 24);
      }
    }
    return bars;
  }

  @Test
  void dropClassifiesIntoClassAndRankAndUndoGoesBack() throws Exception {
    KaryHandle h = newKaryotype();
    assertEquals(List.of(0, 1), members(h.getKEState(), 1));
    // a drop as the karyotype view's transfer handler applies it: insert bar 5 before rank 1 of class 1
    select(h, 5);
    apply(h, "drag", kes -> kes.repObjectTypeSelected(JKEState.kChromosome).repManualClassify(1, 1, false));
    assertEquals(List.of(0, 5, 1), members(h.getKEState(), 1));
    assertEquals(List.of(4), members(h.getKEState(), 3));
    // a drop onto a chromosome swaps: bar 7 takes rank 0 of class 1, bar 0 its place in class 4
    select(h, 7);
    apply(h, "drag", kes -> kes.repObjectTypeSelected(JKEState.kChromosome).repManualClassify(1, 0, true));
    assertEquals(List.of(7, 5, 1), members(h.getKEState(), 1));
    assertEquals(List.of(6, 0), members(h.getKEState(), 4));

    h.undo();
    assertEquals(List.of(0, 5, 1), members(h.getKEState(), 1));
    assertEquals(List.of(6, 7), members(h.getKEState(), 4));
    h.undo();
    assertEquals(List.of(0, 1), members(h.getKEState(), 1));
    assertEquals(List.of(4, 5), members(h.getKEState(), 3));
  }

  @Test
  void cutAcrossBarLeavesTwoPiecesAndJoinMakesOneAgain() throws Exception {
    KaryHandle h = newKaryotype();
    int n = h.getKEState().getNumSegObjects();
    // the freehand cut tool drawn across bar 1 (x 34..39, y 10..83) along y = 50, between two pixel rows
    MetaphaseFreehandCutTool cutTool = new MetaphaseFreehandCutTool(h);
    JPanel view = new JPanel();
    ShapeTool.attatchToolToComponent(cutTool, view);
    cutTool.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, 28, 50));
    cutTool.mouseDragged(mouse(view, MouseEvent.MOUSE_DRAGGED, 36, 50));
    cutTool.mouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, 46, 50));
    JKEState kes = h.getKEState();
    int top = kes.getHitMetaObject(new Point(36, 12)), bottom = kes.getHitMetaObject(new Point(36, 80));
    assertEquals(n + 1, kes.getNumSegObjects());
    assertNotEquals(top, bottom);
    // the line takes the row of pixels on either side of it
    assertEquals(6 * 74 - 2 * 6, area(kes, top) + area(kes, bottom));

    // the join tool's brush across the cut, as the tool turns its stroke into a polygon
    Shape stroke = new BasicStroke(9, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        .createStrokedShape(new Line2D.Double(37, 45, 37, 55));
    JWlzPolygon brush = new JWlzPolygon(GraphicsUtilities.polyFromArea(new Area(stroke), 1.0));
    apply(h, "join", k -> k.repJoinObjects(brush));
    kes = h.getKEState();
    assertEquals(n, kes.getNumSegObjects());
    assertEquals(6 * 74, area(kes, kes.getHitMetaObject(new Point(36, 50))));
  }

  /** Where the mass of object i's upright image lies from the middle of the image. */
  static double[] lean(JKEState kes, int i) {
    Plane p = new MultiPlane(kes.getNthUprightCompoundImage(i)).get(0);
    short[] px = p.getPixels();
    int w = p.getWidth(), h = px.length / w;
    double sx = 0, sy = 0, n = 0;
    for (int k = 0; k < px.length; k++) {
      if (px[k] > 100) {
        sx += k % w + 0.5;
        sy += k / w + 0.5;
        n++;
      }
    }
    return new double[] {sx / n - w / 2.0, sy / n - h / 2.0};
  }

  @Test
  void deleteExcludeFlipAndMirrorChangeWhatTheViewsRead() throws Exception {
    KaryHandle h = newKaryotype();
    int n = h.getKEState().getNumSegObjects();
    select(h, 3);
    apply(h, "delete", kes -> kes.repDeleteSelected());
    assertEquals(n - 1, h.getKEState().getNumSegObjects());
    assertEquals(-1, h.getKEState().getHitMetaObject(new Point(12 + 24 * 3, 12)));
    select(h, 2);
    apply(h, "exclude", kes -> kes.repObjectTypeSelected(JKEState.kExcluded));
    JKEState kes = h.getKEState();
    int bar2 = kes.getHitMetaObject(new Point(12 + 48, 12));
    assertEquals(JKEState.kExcluded, kes.getNthImageType(bar2));
    Rectangle loc = kes.getNthImageKaryLoc(bar2);
    assertNotEquals(bar2, kes.getHitKaryObject(new Point(loc.x + 2, loc.y + 2), false));

    // the flip and mirror tools clicked on bar 0 in the karyotype: its upright image turns, then mirrors
    int bar0 = kes.getHitMetaObject(new Point(12, 12));
    double[] before = lean(kes, bar0);
    Rectangle at = kes.getNthImageKaryLoc(bar0);
    JPanel view = new JPanel();
    ShapeTool flip = new KaryotypeFlipTool(h, "flip", null), mirror = new KaryotypeMirrorTool(h, "mirror", null);
    ShapeTool.attatchToolToComponent(flip, view);
    flip.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, at.x + 2, at.y + 2));
    kes = h.getKEState();
    assertEquals(Math.PI, Math.abs(kes.getNthObjectRotation(bar0)), 1e-6);
    double[] turned = lean(kes, bar0);
    assertEquals(-before[0], turned[0], 1);
    assertEquals(-before[1], turned[1], 1);
    at = kes.getNthImageKaryLoc(bar0);
    ShapeTool.attatchToolToComponent(mirror, view);
    mirror.mousePressed(mouse(view, MouseEvent.MOUSE_PRESSED, at.x + 2, at.y + 2));
    kes = h.getKEState();
    assertTrue(kes.getNthObjectIsFlipped(bar0));
    double[] mirrored = lean(kes, bar0);
    assertEquals(before[0], mirrored[0], 1);
    assertEquals(-before[1], mirrored[1], 1);
  }

  @Test
  void registrationFindsTheShiftBetweenTwoFramesOfOneDrawing() {
    // one drawing of overlapping grey squares, seen through two frames 30 right and 20 down apart
    Random random = new Random(3);
    int dw = 200, dh = 150;
    short[] drawing = new short[dw * dh];
    for (int r = 0; r < 40; r++) {
      int x0 = random.nextInt(dw - 20), y0 = random.nextInt(dh - 20), size = 5 + random.nextInt(15);
      short grey = (short) (30 + random.nextInt(200));
      for (int y = y0; y < y0 + size; y++) {
        Arrays.fill(drawing, y * dw + x0, y * dw + x0 + size, grey);
      }
    }
    Plane first = frame(drawing, dw, 0, 0), second = frame(drawing, dw, 30, 20);
    Point found = JKELib.autoRegisterImages(first.getWlzImage(), second.getWlzImage(), new Point(36, 14), true);
    assertEquals(new Point(30, 20), found);
  }

  static Plane frame(short[] drawing, int dw, int x0, int y0) {
    int w = 140, h = 110;
    short[] px = new short[w * h];
    for (int y = 0; y < h; y++) {
      System.arraycopy(drawing, (y + y0) * dw + x0, px, y * w, w);
    }
    return new Plane(px, w, h, "frame");
  }
}
