/*
 * Drives a shown karyotype editor through its classification actions and through mouse drags, then
 * reads each object's class back from the editor's JKEState. Objects are named by a pixel inside
 * them, found with the metaphase hit test, rather than by index. The M-FISH test builds its own
 * six-plane stack and switches the "mfish" private property on only for its own run. The drag test
 * compares object tokens per class before and after a drop, and it moves the real mouse through
 * Robot, so it needs a visible screen.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.newui.view.ChromosomeComponent;
import uk.co.zentebex.karyotyper.newui.view.CompositeView;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.PrivateProperties;

/**
 * The editor's classification: its Classify menu, M-FISH with its read-out under the mouse, and
 * chromosomes dragged by hand from the metaphase into a class of the karyotype and between the
 * classes of the composite view.
 */
class EditorClassificationTest extends EditorFixture {

  /**
   * Class of whatever object the metaphase hit test finds at (x, y), so each assertion can point
   * at a shape of the drawing.
   */
  static int cls(KaryotypeEditor editor, int x, int y) {
    return kes(editor).getNthObjectClass(at(editor, x, y));
  }

  @Test
  void classifyMenuUnclassifiesAndClassifiesBySizeAndByTheBandingClassifier() throws Exception {
    KaryotypeEditor editor = importShown("Classify", drawing());
    // Unclassifying first makes every object start at class 0, which the loop then checks.
    run(editor.unclassifyAllAction);
    for (int i = 0; i < kes(editor).getNumSegObjects(); i++) {
      assertEquals(0, kes(editor).getNthObjectClass(i));
    }
    // by size: the crosses are the largest, then the ring and bar 0
    run(editor.classifyBySizeAction);
    // (27, 92) and (107, 92) lie on the first stroke of the left and right crosses, (101, 11) on
    // the ring's rim and (12, 12) in bar 0.
    assertEquals(1, cls(editor, 27, 92));
    assertEquals(1, cls(editor, 107, 92));
    assertEquals(2, cls(editor, 101, 11));
    assertEquals(2, cls(editor, 12, 12));
    run(editor.unclassifyAllAction);
    // Running after unclassify means a class above 0 can only come from the banding classifier,
    // not from the size classes left over.
    run(editor.autoClassifyAction);
    for (int i = 0; i < kes(editor).getNumSegObjects(); i++) {
      assertTrue(kes(editor).getNthObjectClass(i) > 0);
    }
  }

  @Test
  void mfishCodesClassifyTheChromosomesAndShowUnderTheMouse() throws Exception {
    // a fluorescence picture of five rods in the counterstain and the five fluors of the M-FISH
    // configuration, rod k at x = 20 + 30 k: rod 0 labelled by fluor 1 (class 1), rod 1 by fluor 2
    // (class 2), rod 2 by both (class 6), rod 3 by fluor 3 (class 3), rod 4 by fluors 4 and 5 (class 15)
    String mfish = PrivateProperties.getProperty("mfish");
    // The previous value is kept so the finally block can restore it, writing "false" where it was
    // unset.
    PrivateProperties.setProperty("mfish", "true");
    try {
      ApplicationSettings.setImageSense(0);
      String[] planes = {"Dapi", "Fitc", "Cy3", "TexasRed", "Cy5", "Aqua"};
      // Row p lists the rods lit in plane p: the counterstain lights all five, rod 2 is lit in
      // Fitc and Cy3, and rod 4 in both Cy5 and Aqua.
      int[][] lit = {{0, 1, 2, 3, 4}, {0, 2}, {1, 2}, {3}, {4}, {4}};
      ImageStack stack = new ImageStack(170, 120);
      for (int p = 0; p < planes.length; p++) {
        ByteProcessor plane = new ByteProcessor(170, 120);
        plane.setValue(20);
        plane.fill();
        plane.setValue(200);
        for (int rod : lit[p]) {
          // Rod k is 8 wide from y = 10 and 60 + 10k high, so rod 2 covers x 80 to 87 and y 10 to
          // 89, and rod 4, the longest at 100 high, starts at x = 140.
          plane.setRoi(20 + 30 * rod, 10, 8, 60 + 10 * rod);
          plane.fill();
        }
        stack.addSlice(planes[p], plane);
      }
      Path file = root.resolve("mfish.tif");
      new FileSaver(new ImagePlus("mfish", stack)).saveAsTiffStack(file.toString());
      CaseFolder caseFolder = CaseFolder.createNewCase("MFISH");
      Path document = caseFolder.createUniquePath(null);
      KaryotypeEditor editor = show(onEdt(() -> CaseView.importFramesIntoDocument(document, new Path[] {file},
          caseFolder.getCaseProperties(), false)));
      // Before any M-FISH step, the import has already put rod 4 in class 1.
      assertEquals(1, cls(editor, 142, 12));

      run(editor.computeMFISHAction);
      assertTrue(editor.getKaryHandle().getState().getViewOptions().showMFISH());
      // (82, 40) lies inside rod 2, and its code 6 stands for Fitc and Cy3 together.
      assertEquals(6, kes(editor).getMFISHCursorOverMeta(new Point(82, 40)));
      run(editor.classifyByMFISHAction);
      assertEquals(1, cls(editor, 22, 12));
      assertEquals(2, cls(editor, 52, 12));
      assertEquals(6, cls(editor, 82, 12));
      assertEquals(3, cls(editor, 112, 12));
      // Rod 4 has moved from class 1, which it held at import, to class 15.
      assertEquals(15, cls(editor, 142, 12));

      // A button-free move over rod 2 must bring up exactly one label reading "MFISH[6]".
      mouse(editor.metaphaseView, MouseEvent.MOUSE_MOVED, 82, 40, 0);
      assertEquals(1, find(editor.getContentPane(), JLabel.class, l -> l.getText().startsWith("MFISH[6]")).size());
    } finally {
      PrivateProperties.setProperty("mfish", mfish == null ? "false" : mfish);
    }
  }

  /** A point on the screen where the component draws a chromosome (a dark pixel). */
  static Point onChromosome(JComponent cell) throws Exception {
    // Scans rows from the top for the first pixel whose blue channel is below 100. It steps 3
    // pixels down so the press lands inside the chromosome rather than on its top edge, then
    // converts the point to screen coordinates for Robot.
    BufferedImage image = paint(cell);
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        if ((image.getRGB(x, y) & 0xFF) < 100) {
          Point p = new Point(x, y + 3);
          SwingUtilities.convertPointToScreen(p, cell);
          return p;
        }
      }
    }
    throw new AssertionError("no chromosome drawn");
  }

  /**
   * Tokens, not indices, of every object now in class cls, so the same objects can be recognised
   * after a drop.
   */
  static Set<Integer> tokens(KaryotypeEditor editor, int cls) {
    JKEState kes = kes(editor);
    return IntStream.range(0, kes.getNumSegObjects()).filter(i -> kes.getNthObjectClass(i) == cls)
        .mapToObj(kes::getNthObjectTokenInt).collect(Collectors.toSet());
  }

  @Test
  void chromosomesDraggedFromTheMetaphaseAndBetweenCompositeCellsAreClassifiedWhereDropped() throws Exception {
    KaryotypeEditor editor = importShown("Drag", drawing());
    // Bar 0's token is kept so that, after the drop, its index can be looked up again by token.
    int token = kes(editor).getNthObjectTokenInt(at(editor, 12, 40));
    // The drop point is the middle of class 5's centromere line, given in karyotype layout
    // coordinates.
    Rectangle line = kes(editor).getNthClassCentromereLine(5);
    robotDrag(onScreen(editor.metaphaseView, 12, 40),
        onScreen(editor.karyotypeView, line.x + line.width / 2, line.y));
    assertEquals(5, kes(editor).getNthObjectClass(kes(editor).getObjectIndexByToken(token)));

    // The composite window is sized, shown and raised on the event thread so that the real mouse
    // reaches it.
    CompositeView composite = onEdt(() -> {
      CompositeView view = CompositeView.getInstance();
      view.setBounds(0, 0, 500, 900);
      view.setVisible(true);
      view.toFront();
      return view;
    });
    try {
      Thread.sleep(500);
      List<ChromosomeComponent> cells = find(composite.getContentPane(), ChromosomeComponent.class, c -> c.isShowing());
      // Cells are ordered from top to bottom on the screen; the test takes cell 0 as showing class
      // 1 and cell 2 as showing class 3.
      cells.sort(Comparator.comparingInt(c -> c.getLocationOnScreen().y));
      Set<Integer> first = tokens(editor, 1), third = tokens(editor, 3);
      robotDrag(onChromosome(cells.get(0)), onChromosome(cells.get(2)));
      // dropped on a chromosome of class 3, the one dragged trades places with it
      Set<Integer> moved = tokens(editor, 3);
      moved.retainAll(first);
      assertEquals(1, moved.size());
      Set<Integer> back = tokens(editor, 1);
      back.retainAll(third);
      assertEquals(1, back.size());
    } finally {
      // The window is closed on the event thread even when an assertion fails.
      onEdt(() -> {
        composite.close();
        return null;
      });
    }
  }
}
