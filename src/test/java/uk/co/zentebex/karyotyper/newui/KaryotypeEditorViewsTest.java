/*
 * Tests the editor's karyotype and metaphase views on cases imported from drawn bar images through
 * the fixture's importBars. A before-each step sets bright-field and turns off class labels,
 * ideograms and centromere markers, so the rendered karyotype holds only the objects; one test
 * then checks that every pixel outside the object rectangles is background, and after turning
 * labels on, that some pixel outside them is drawn. Other tests resize the shown editor and check
 * that both views fit their viewports, drag an object with the robot onto another class's
 * centromere line, and close one case while another case's editor stays open.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JViewport;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import dortatia.ui.tool.TransformedComponent;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.kelib.JKEState;

/**
 * The editor's karyotype view on a karyotype imported, as the case window imports one, from a
 * drawn bright-field image of four bars.
 */
@Timeout(120)
class KaryotypeEditorViewsTest extends EditorFixture {

  @BeforeEach
  void onlyTheObjects() {
    // The preference is written before each test's import, so the drawn image is imported as
    // bright-field.
    ApplicationSettings.getPrefs().putBoolean(ApplicationSettings.KEY_IS_BRIGHTFIELD, true);
    // Only the objects are drawn until a test turns the rest on.
    ApplicationSettings.setShowClassLabels(false);
    ApplicationSettings.setShowIdeograms(false);
    ApplicationSettings.setShowCentromereMarkers(false);
  }

  /** Imports a drawn image (dark bars 50, 40, 30 and 20 high on a light ground) into a new case. */
  private KaryotypeEditor importDrawnImage(String caseName) throws Exception {
    return importBars(caseName, 50, 40, 30, 20);
  }

  /**
   * Only the RGB bits are compared, with alpha masked off, against a background colour that is
   * masked the same way.
   */
  private static boolean isBackground(BufferedImage image, int x, int y, int background) {
    return (image.getRGB(x, y) & 0xFFFFFF) == background;
  }

  @Test
  void karyotypeViewShowsEachObjectAtItsKaryotypeLocation() throws Exception {
    KaryotypeEditor editor = importDrawnImage("Case");
    JKEState kes = editor.getKaryHandle().getKEState();
    assertEquals(4, kes.getNumSegObjects());
    // The image is fetched on the event thread, and its width must equal the state's karyotype
    // width, so pixel coordinates and karyotype locations are in the same frame.
    BufferedImage image = onEdt(() -> editor.karyotypeView.getImage());
    assertEquals(kes.getKarySize().width, image.getWidth());
    int background = editor.getKaryHandle().getState().getRenderDesc().getKaryBackground().getRGB() & 0xFFFFFF;

    List<Rectangle> locations = new ArrayList<>();
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      Rectangle loc = kes.getNthImageKaryLoc(i);
      locations.add(loc);
      // the middle of an upright bar is object
      assertFalse(isBackground(image, (int) loc.getCenterX(), (int) loc.getCenterY(), background), "object " + i + " at " + loc);
    }
    // With labels, ideograms and markers off, every pixel inside no object's rectangle must be
    // background.
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        Point p = new Point(x, y);
        if (locations.stream().noneMatch(loc -> loc.contains(p))) {
          assertTrue(isBackground(image, x, y, background), "background at " + p);
        }
      }
    }

    // Class labels: the layout gains room for them and they are drawn outside the objects.
    onEdt(() -> {
      // Called once from the off setting that the before-each step left, this shows the labels,
      // which the layout flag check below confirms.
      editor.handleShowClassLabels();
      return null;
    });
    BufferedImage labelled = onEdt(() -> editor.karyotypeView.getImage());
    // The state is read from the handle again rather than reusing kes, so the rectangles tested
    // are those of the relaid-out karyotype.
    JKEState labelledKes = editor.getKaryHandle().getKEState();
    assertEquals(1, labelledKes.getKaryotypeLayoutParam(JKEState.kClassLabelsFlag));
    boolean drawnOutsideObjects = false;
    for (int y = 0; y < labelled.getHeight(); y++) {
      for (int x = 0; x < labelled.getWidth(); x++) {
        Point p = new Point(x, y);
        boolean inObject = false;
        for (int i = 0; i < labelledKes.getNumSegObjects(); i++) {
          inObject |= labelledKes.getNthImageKaryLoc(i).contains(p);
        }
        // A pixel counts only if it lies in no object's rectangle and differs from the background;
        // one such pixel is enough to pass.
        drawnOutsideObjects |= !inObject && !isBackground(labelled, x, y, background);
      }
    }
    assertTrue(drawnOutsideObjects, "no label drawn");
  }

  /** The view fills its pane in one direction and fits in the other. */
  private static void assertFits(TransformedComponent view) {
    // For example, an 800 x 600 extent passes an 800 x 450 view, which fits both ways and fills
    // the width, but fails a 790 x 450 one, which fills neither; the one-pixel slack allows for
    // scale rounding.
    Dimension extent = ((JViewport) view.getParent()).getExtentSize();
    Dimension size = view.getPreferredSize();
    assertTrue(size.width <= extent.width && size.height <= extent.height, size + " in " + extent);
    assertTrue(size.width >= extent.width - 1 || size.height >= extent.height - 1, size + " in " + extent);
  }

  @Test
  void overviewsFitTheirPanesAgainOnResize() throws Exception {
    KaryotypeEditor editor = importDrawnImage("Case");
    onEdt(() -> {
      editor.setVisible(true);
      return null;
    });
    // One wide window shape and one tall one, so the views are refitted after the pane's aspect
    // changes.
    for (Dimension windowSize : new Dimension[] {new Dimension(1000, 700), new Dimension(600, 900)}) {
      onEdt(() -> {
        editor.setSize(windowSize);
        editor.validate();
        return null;
      });
      // The checks run in a later event-thread task, after any events that the resize queued.
      onEdt(() -> {
        assertFits(editor.karyotypeView);
        assertFits(editor.metaphaseView);
        return null;
      });
    }
  }

  @Test
  void dropOnKaryotypeViewMovesTheChromosomeToTheClassItLandsOn() throws Exception {
    KaryotypeEditor editor = importDrawnImage("Case");
    onEdt(() -> {
      editor.setVisible(true);
      return null;
    });
    JKEState kes = editor.getKaryHandle().getKEState();
    int token = kes.getNthObjectTokenInt(0);
    // Class 5 is chosen only because it differs from object 0's class, which the next line
    // asserts.
    int target = 5;
    assertNotEquals(target, kes.getNthObjectClass(0));
    Rectangle from = kes.getNthImageKaryLoc(0);
    Rectangle line = kes.getNthClassCentromereLine(target);
    robotDrag(onScreen(editor.karyotypeView, (int) from.getCenterX(), (int) from.getCenterY()),
        onScreen(editor.karyotypeView, line.x + line.width / 2, line.y));

    JKEState after = editor.getKaryHandle().getKEState();
    // Object 0 is found again by its token, because its index after reclassifying may differ.
    assertEquals(target, after.getNthObjectClass(after.getObjectIndexByToken(token)));
  }

  @Test
  void closingOneCaseLeavesAnotherCasesEditorsOpen() throws Exception {
    KaryotypeEditor firstEditor = importDrawnImage("First");
    KaryotypeEditor secondEditor = importDrawnImage("Second");
    onEdt(() -> {
      // The first case is closed through its case view; the open-editor list must then lack that
      // case's editor while still holding the second one, which stays displayable.
      CaseView.getCaseView(CaseFolder.getCaseFolder("First")).handleCloseCase();
      return null;
    });
    List<KaryotypeEditor> open = KaryotypeEditor.getOpenKaryotypeEditors();
    assertFalse(open.contains(firstEditor));
    assertTrue(open.contains(secondEditor));
    assertTrue(secondEditor.isDisplayable());
  }
}
