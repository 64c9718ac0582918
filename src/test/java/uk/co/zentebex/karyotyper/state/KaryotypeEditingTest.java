package uk.co.zentebex.karyotyper.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
import uk.co.zentebex.kelib.JKELib;
import uk.co.zentebex.kelib.JKEState;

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
   * 80 - 6 k high from y = 10, so classification by size puts bars 2c-2 and 2c-1 in class c.
   */
  static KaryHandle newKaryotype() throws Exception {
    short[] px = new short[W * H];
    Arrays.fill(px, (short) 20);
    for (int k = 0; k < 8; k++) {
      for (int y = 10; y < 90 - 6 * k; y++) {
        Arrays.fill(px, y * W + 10 + 24 * k, y * W + 16 + 24 * k, (short) 200);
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
    apply(h, "drag", kes -> kes.repObjectTypeSelected(0).repManualClassify(1, 1, false));
    assertEquals(List.of(0, 5, 1), members(h.getKEState(), 1));
    assertEquals(List.of(4), members(h.getKEState(), 3));
    // a drop onto a chromosome swaps: bar 7 takes rank 0 of class 1, bar 0 its place in class 4
    select(h, 7);
    apply(h, "drag", kes -> kes.repObjectTypeSelected(0).repManualClassify(1, 0, true));
    assertEquals(List.of(7, 5, 1), members(h.getKEState(), 1));
    assertEquals(List.of(6, 0), members(h.getKEState(), 4));

    h.undo();
    assertEquals(List.of(0, 5, 1), members(h.getKEState(), 1));
    assertEquals(List.of(6, 7), members(h.getKEState(), 4));
    h.undo();
    assertEquals(List.of(0, 1), members(h.getKEState(), 1));
    assertEquals(List.of(4, 5), members(h.getKEState(), 3));
  }
}
