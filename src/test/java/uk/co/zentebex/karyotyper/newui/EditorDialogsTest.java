package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.LayoutView;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.kelib.JKEState;

/** The editor's dialogs: threshold, karyotype options, karyotype information and the frame layout. */
class EditorDialogsTest extends EditorFixture {

  /** Opens the action's dialog, lets the test work in it on the event thread, then presses a button. */
  static void inDialog(SmartTypeApplicationAction action, DialogWork work, String button) throws Exception {
    SwingUtilities.invokeLater(choose(action));
    JDialog dialog = waitForDialog();
    onEdt(() -> {
      work.in(dialog);
      return null;
    });
    onEdt(() -> {
      findButton(dialog, button).doClick();
      return null;
    });
    onEdt(() -> null); // the job goes on once its dialog has closed
  }

  interface DialogWork {
    void in(JDialog dialog) throws Exception;
  }

  /** The slider dragged to a value and let go. */
  static void slide(JSlider slider, int value) {
    slider.setValueIsAdjusting(true);
    slider.setValue(value);
    slider.setValueIsAdjusting(false);
  }

  @Test
  void thresholdSliderResegmentsAndOkClassifies() throws Exception {
    // the drawing with a mid-grey bar at x = 182, which only a low threshold keeps
    BufferedImage image = drawing();
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(120, 120, 120));
    g.fillRect(180, 40, 6, 40);
    g.dispose();
    KaryotypeEditor editor = importShown("Threshold", image);
    inDialog(editor.thresholdAction, dialog -> {
      JSlider slider = find(dialog, JSlider.class, s -> true).get(0);
      slide(slider, 95);
      assertNotEquals(-1, at(editor, 182, 50));
      slide(slider, 175);
      assertEquals(-1, at(editor, 182, 50));
    }, "OK");
    assertEquals(175, kes(editor).getThresholdLevel());
    assertNotEquals(0, kes(editor).getNthObjectClass(at(editor, 12, 12)));
  }

  @Test
  void optionsAlignTheKaryotypeByTheTopsOfTheChromosomes() throws Exception {
    KaryotypeEditor editor = importShown("Options", drawing());
    assertEquals(JKEState.kAlignByCentromere, kes(editor).getKaryotypeLayoutParam(JKEState.kAlignment));
    inDialog(editor.showOptionsAction, dialog -> {
      JComboBox<?> alignment = find(dialog, JComboBox.class, c -> ((JComboBox<?>) c).getSelectedItem().equals("Centromere")).get(0);
      alignment.setSelectedItem("Top");
    }, "OK");
    assertEquals(JKEState.kAlignByTop, kes(editor).getKaryotypeLayoutParam(JKEState.kAlignment));
    // bars 0 and 1, of two heights in one row of classes, now start level
    assertEquals(kes(editor).getNthImageKaryLoc(at(editor, 12, 12)).y, kes(editor).getNthImageKaryLoc(at(editor, 32, 12)).y);
  }

  @Test
  void informationEditedIsKeptWithTheKaryotype() throws Exception {
    KaryotypeEditor editor = importShown("Information", drawing());
    inDialog(editor.showInfoAction, dialog -> find(dialog, JTextField.class, f -> f.isEditable() && f.isShowing())
        .get(0).setText("Jane Doe"), "Save");
    assertTrue(editor.getKaryHandle().getState().getKaryotypeProperties().containsValue("Jane Doe"));
    assertTrue(editor.isModified());
  }

  /** Two camera frames of one drawing, the second 42 right and 30 down of the first, imported. */
  private KaryotypeEditor importTwoFrames(String caseName) throws Exception {
    BufferedImage drawing = drawing();
    Path[] frames = {root.resolve("a.png"), root.resolve("b.png")};
    ImageIO.write(drawing.getSubimage(0, 0, 150, 110), "png", frames[0].toFile());
    ImageIO.write(drawing.getSubimage(42, 30, 150, 110), "png", frames[1].toFile());
    CaseFolder caseFolder = CaseFolder.createNewCase(caseName);
    Path document = caseFolder.createUniquePath(null);
    return show(onEdt(() -> CaseView.importFramesIntoDocument(document, frames,
        caseFolder.getCaseProperties(), false)));
  }

  @Test
  void framesLaidOutAndRegisteredMakeOneMetaphase() throws Exception {
    KaryotypeEditor editor = importTwoFrames("Frames");
    FrameSource[] sources = editor.getKaryHandle().getState().getFrameSources();
    // imported frames are stacked, each below the one before and 10 further right
    assertEquals(new Point(10, 110), sources[1].getPosition());

    SwingUtilities.invokeLater(choose(editor.layoutFramesAction));
    JDialog dialog = waitForDialog();
    Point start = new Point(sources[1].getPosition());
    onEdt(() -> {
      find(dialog, AbstractButton.class, b -> "autoRegister".equals(b.getActionCommand())).get(0).doClick();
      return null;
    });
    // registration runs on a thread of its own and moves the second frame when it is done
    for (int i = 0; i < 200 && start.equals(sources[1].getPosition()); i++) {
      Thread.sleep(100);
    }
    onEdt(() -> null);
    onEdt(() -> {
      findButton(dialog, "OK").doClick();
      return null;
    });
    onEdt(() -> null);
    Point a = sources[0].getPosition(), b = sources[1].getPosition();
    assertEquals(new Point(42, 30), new Point(b.x - a.x, b.y - a.y));
    RenderImage metaphase = editor.getKaryHandle().getState().getMetaphaseImage();
    assertEquals(new Dimension(192, 140), new Dimension(metaphase.getWidth(), metaphase.getHeight()));
    assertEquals(8, kes(editor).getNumSegObjects());
  }

  @Test
  void tilingLeavesOutAHiddenFrame() throws Exception {
    KaryotypeEditor editor = importTwoFrames("Tiles");
    FrameSource[] sources = editor.getKaryHandle().getState().getFrameSources();
    inDialog(editor.layoutFramesAction, dialog -> {
      find(dialog, LayoutView.class, v -> true).get(0).selectAt(new Point(5, 5)); // in the first frame only
      for (String command : new String[] {"hide", "tile"}) {
        find(dialog, AbstractButton.class, b -> command.equals(b.getActionCommand())).get(0).doClick();
      }
      assertEquals(new Point(0, 0), sources[1].getPosition());
    }, "OK");
  }
}
