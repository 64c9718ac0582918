/*
 * Drives the image palette through its Swing controls and checks that each change lands in the
 * karyotype state's render descriptions. openPalette writes a three-plane TIFF into the fixture's
 * root folder, imports it into a new case's document and opens the palette from the editor's menu.
 * It keeps the editor and palette in fields that the other helpers and every test read, so each
 * test calls it first. Component work runs inside onEdt callbacks, and the assertions on the state
 * run afterwards on the test thread. The Fluors test also moves the real mouse and keyboard with a
 * Robot, so the palette must be on screen there.
 */
package uk.co.zentebex.karyotyper.imagepalette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import uk.co.zentebex.component.HistogramView;
import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.ProgramFixture;
import uk.co.zentebex.karyotyper.newui.CaseFolder;
import uk.co.zentebex.karyotyper.newui.CaseView;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.KaryotypeUtilities;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.state.KaryState;

/**
 * The image palette as the user opens it (View ▸ Image Palette) on a fluorescent image of three
 * planes, imported as the case window imports one, and its controls used as the user uses them.
 */
@Timeout(120)
class ImagePaletteTest extends ProgramFixture {

  /**
   * Set by openPalette and read by menuItem and state(); null until openPalette has run.
   */
  private KaryotypeEditor editor;
  /**
   * Set by openPalette; tabs() and the tests search its content pane for controls.
   */
  private ImagePalette palette;

  /** Imports a three-plane TIFF (bright bars on dark; the planes hold different bars), opens the palette. */
  private void openPalette(String comment) throws Exception {
    ImageStack stack = new ImageStack(160, 80);
    // One row per plane, listing the bars drawn on it: plane 0 gets bars 0 to 3, plane 1 bars 0
    // and 2, plane 2 bars 1 and 2. Each plane therefore differs from the others, and a plane
    // setting can show up on its own.
    int[][] barsOfPlane = {{0, 1, 2, 3}, {0, 2}, {1, 2}};
    for (int[] bars : barsOfPlane) {
      ByteProcessor plane = new ByteProcessor(160, 80);
      for (int bar : bars) {
        // Only the bar rectangles get value 200; the rest of a new ByteProcessor stays 0, which
        // gives bright bars on a dark ground.
        plane.setValue(200);
        // Bar b starts at x = 10 + 35b, is 8 pixels wide and 60 - 10b tall from y = 10. For
        // example, bar 3 covers x 115 to 122 and y 10 to 39, so every bar fits the 160 by 80
        // plane.
        plane.fillRect(10 + 35 * bar, 10, 8, 60 - 10 * bar);
      }
      stack.addSlice(null, plane);
    }
    Path tiff = root.resolve("planes.tif");
    assertTrue(new FileSaver(new ImagePlus("planes", stack)).saveAsTiffStack(tiff.toString()));
    // Fixes the image sense before the import rather than inheriting whatever an earlier test
    // left. ApplicationTest shows that choosing fluorescence in the options stores 0.
    ApplicationSettings.setImageSense(0);
    CaseFolder caseFolder = CaseFolder.createNewCase("Planes");
    // A document path in the new case that does not exist yet; the import writes the document
    // there.
    Path document = caseFolder.createUniquePath(null);
    Properties caseProperties = caseFolder.getCaseProperties();
    // The comment stored here is what the Comments tab is expected to show later.
    caseProperties.setProperty("comment", comment);
    // This call passes false, and no dialog is answered afterwards. CaseJobsTest passes true and
    // has to answer three dialogs.
    editor = onEdt(() -> CaseView.importFramesIntoDocument(document, new Path[] {tiff}, caseProperties, false));
    palette = onEdt(() -> {
      editor.setVisible(true);
      // The palette is opened as a user opens it, through its localised menu text. It is not
      // constructed directly.
      menuItem(STString.getString("action.imagePalette.name")).doClick();
      return editor.getImagePalette();
    });
    assertTrue(palette.isShowing());
  }

  /**
   * Looks only at the direct components of each top-level menu, so an item inside a submenu is not
   * found. The first item whose text matches exactly wins. A missing item fails the test with that
   * text.
   */
  private JMenuItem menuItem(String text) {
    for (int i = 0; i < editor.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = editor.getJMenuBar().getMenu(i);
      for (Component item : menu.getMenuComponents()) {
        if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
          return (JMenuItem) item;
        }
      }
    }
    throw new AssertionError("no menu item " + text);
  }

  private JTabbedPane tabs() {
    // The first tabbed pane in the palette; the tests rely on its tab order: 1 for Fluors, 2 for
    // the image data, 3 for the comments.
    return findAll(palette.getContentPane(), JTabbedPane.class).get(0);
  }

  private KaryState state() {
    // Read fresh from the editor's handle on each call, so assertions see the state as it is after
    // the event-thread work.
    return editor.getKaryHandle().getState();
  }

  @Test
  void planeRowsAndBrightnessChangeTheMetaphaseRendering() throws Exception {
    openPalette("");
    onEdt(() -> {
      // One PlaneHistogram row for each of the three planes in the TIFF.
      List<PlaneHistogram> rows = findAll(palette.getContentPane(), PlaneHistogram.class);
      assertEquals(3, rows.size());
      // The first button of the second row switches plane 1 off; plane 0 is checked to stay on.
      findAll(rows.get(1), AbstractButton.class).get(0).doClick();
      // Filter index 2 for plane 0 is stored in the KE state, not in the render description.
      findAll(rows.get(0), JComboBox.class).get(0).setSelectedIndex(2);
      JSpinner gamma = findAll(rows.get(0), JSpinner.class).get(0);
      // Steps the gamma spinner once; the resulting plane gamma is expected to be 1.1.
      gamma.setValue(gamma.getNextValue());
      // the low bar dragged from the left end a third of the way along the histogram
      HistogramView histogram = findAll(rows.get(0), HistogramView.class).get(0);
      // Each entry is {event id, thirds of the width}. The press lands at x = 0, and the drag and
      // release land at a third of the width: a histogram 300 pixels wide gives x = 0, then 100.
      int[][] drag = {{MouseEvent.MOUSE_PRESSED, 0}, {MouseEvent.MOUSE_DRAGGED, 1}, {MouseEvent.MOUSE_RELEASED, 1}};
      for (int[] e : drag) {
        int x = e[1] * histogram.getWidth() / 3;
        // Events go straight to the histogram at y = 10 with one click and button 1. That is
        // enough for its listeners to move the low bar, so the plane's normalisation minimum rises
        // above 0.
        histogram.dispatchEvent(new MouseEvent(histogram, e[0], 0, 0, x, 10, 1, false, MouseEvent.BUTTON1));
      }
      // The first slider is the brightness; the value 150 is expected back as 1.5, and 40 as 0.4
      // in the revert test.
      findAll(palette.getContentPane(), JSlider.class).get(0).setValue(150);
      return null;
    });
    RenderImageDesc desc = state().getRenderDesc();
    assertEquals(false, desc.isPlaneEnabled(1));
    assertEquals(true, desc.isPlaneEnabled(0));
    assertEquals(2, state().getKEState().getPlaneFilterIndex(0));
    assertEquals(1.1, desc.getPlaneGamma(0), 1e-6);
    assertTrue(desc.getPlaneNormMin(0) > 0, "normalisation minimum " + desc.getPlaneNormMin(0));
    assertEquals(1.5f, desc.getBrightness(), 1e-6);
    // The metaphase image holds the same descriptor object, so the palette's changes reach that
    // rendering without any copy.
    assertSame(desc, state().getMetaphaseImage().getRenderDesc());
  }

  @Test
  void revertPutsTheSelectedChromosomeBackOnTheKaryotypeRendering() throws Exception {
    openPalette("");
    AbstractButton revert = onEdt(() -> {
      // Swaps to the karyotype view and selects its first object. The brightness change that
      // follows then applies to that chromosome's own render description.
      editor.handleSwapViews();
      KaryotypeUtilities.doSelectNthObject(editor.getKaryHandle(), 0, false);
      findAll(palette.getContentPane(), JSlider.class).get(0).setValue(40);
      // The revert button is found by its resource-bundle text, which is what the user sees.
      return findButton(palette, SmartTypeApplication.getInstance().resBundle.getString("imagepalette.revertsel"));
    });
    // Only chromosome 0's description carries the new brightness of 0.4.
    assertEquals(0.4f, state().getKaryChromRenderDesc(0).getBrightness(), 1e-6);
    assertTrue(revert.isEnabled());
    onEdt(() -> {
      revert.doClick();
      return null;
    });
    // After revert, the chromosome shares the main render description object again instead of
    // keeping its own.
    assertSame(state().getRenderDesc(), state().getKaryChromRenderDesc(0));
  }

  @Test
  void fluorsTabAssignsAFluorAndNamesAPlane() throws Exception {
    openPalette("");
    Fluors fluors = state().getFluors();
    List<JTextField> names = onEdt(() -> {
      // Moves the palette to the screen's corner so that the name field lies where the Robot's
      // real mouse can click it.
      palette.setLocation(0, 0);
      tabs().setSelectedIndex(1);
      Container fluorsTab = (Container) tabs().getSelectedComponent();
      // The second combo on the Fluors tab assigns fluor 1 to plane 1, which should take that
      // fluor's name and colour.
      findAll(fluorsTab, JComboBox.class).get(1).setSelectedItem(fluors.get(1).getName());
      return findAll(fluorsTab, JTextField.class);
    });
    assertEquals(fluors.get(1).getName(), state().getRenderDesc().getPlaneName(1));
    assertEquals(fluors.get(1).getColour(), state().getRenderDesc().getPlaneTint(1));

    // The user clicks the third plane's name, types a letter and presses OK, then Cancel after another.
    for (String button : new String[] {"OK", "Cancel"}) {
      Robot robot = new Robot();
      robot.setAutoDelay(30);
      Point p = onEdt(() -> names.get(2).getLocationOnScreen());
      robot.mouseMove(p.x + 20, p.y + 5);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.waitForIdle();
      // Gives the click and the focus change time to settle before the keys are sent.
      Thread.sleep(300);
      robot.keyPress(KeyEvent.VK_END);
      robot.keyRelease(KeyEvent.VK_END);
      robot.keyPress(KeyEvent.VK_X);
      robot.keyRelease(KeyEvent.VK_X);
      robot.waitForIdle();
      // The button is looked up only after typing; the assertion fails if the typing did not bring
      // that button up.
      AbstractButton pressed = onEdt(() -> findButton(palette, STString.getWord(button)));
      assertNotNull(pressed, "no " + button + " button after typing");
      onEdt(() -> {
        pressed.doClick();
        return null;
      });
    }
    // Only the x confirmed by OK stays in the plane name and in the field itself.
    assertEquals("Plane-3x", state().getRenderDesc().getPlaneName(2));
    assertEquals("Plane-3x", onEdt(() -> names.get(2).getText()));
  }

  @Test
  void imageDataAndCommentsTabsShowTheImageAndTheComment() throws Exception {
    openPalette("Two bars brighter");
    List<String> data = onEdt(() -> {
      // Tab 2 lists the image data as labels; one of them gives the plane size.
      tabs().setSelectedIndex(2);
      List<String> texts = new ArrayList<>();
      findAll((Container) tabs().getSelectedComponent(), JLabel.class).forEach(label -> texts.add(label.getText()));
      return texts;
    });
    // Matches the 160 by 80 stack that openPalette wrote.
    assertTrue(data.contains("160 X 80"), data.toString());
    String comment = onEdt(() -> {
      // Tab 3's first text area shows the case comment passed to openPalette.
      tabs().setSelectedIndex(3);
      return findAll((Container) tabs().getSelectedComponent(), JTextArea.class).get(0).getText();
    });
    assertEquals("Two bars brighter", comment);
  }
}
