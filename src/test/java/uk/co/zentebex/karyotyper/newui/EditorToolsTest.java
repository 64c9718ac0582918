package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.kelib.JKEState;

/**
 * Each editing tool of the editor chosen from its menu or tool button and used with the mouse on
 * the metaphase or the karyotype view of an imported drawing, and what it leaves in both views.
 */
class EditorToolsTest extends EditorFixture {

  static Rectangle karyLoc(KaryotypeEditor editor, int x, int y) {
    return kes(editor).getNthImageKaryLoc(at(editor, x, y));
  }

  static int area(KaryotypeEditor editor, int x, int y) {
    return (int) kes(editor).getNthObjectFeature(at(editor, x, y), "area", false);
  }

  @Test
  void cutsAndErasersPartChromosomesInBothViews() throws Exception {
    KaryotypeEditor editor = importShown("Cuts", drawing());
    int n = kes(editor).getNumSegObjects();

    // polygon cut across bar 0 in the metaphase
    run(editor.polygonCutAction);
    polygon(editor.metaphaseView, 4, 40, 24, 40);
    assertEquals(n + 1, kes(editor).getNumSegObjects());
    assertNotEquals(at(editor, 12, 12), at(editor, 12, 68));

    // freehand cut across bar 1 where the karyotype shows it: it parts in the metaphase too
    run(editor.freeHandCutAction);
    Rectangle bar1 = karyLoc(editor, 32, 12);
    int mid = bar1.y + bar1.height / 2;
    drag(editor.karyotypeView, bar1.x - 4, mid, bar1.x + 2, mid, bar1.x + bar1.width + 4, mid);
    assertEquals(n + 2, kes(editor).getNumSegObjects());
    assertNotEquals(at(editor, 32, 12), at(editor, 32, 58));

    // polygon cut across bar 2 in the karyotype
    run(editor.polygonCutAction);
    Rectangle bar2 = karyLoc(editor, 52, 12);
    mid = bar2.y + bar2.height / 2;
    polygon(editor.karyotypeView, bar2.x - 4, mid, bar2.x + bar2.width + 4, mid);
    assertEquals(n + 3, kes(editor).getNumSegObjects());
    assertNotEquals(at(editor, 52, 12), at(editor, 52, 48));

    // the eraser's brush across bar 3 in the metaphase takes a band of it away
    run(editor.eraseAction);
    drag(editor.metaphaseView, 64, 25, 72, 25, 82, 25);
    assertEquals(n + 4, kes(editor).getNumSegObjects());
    assertEquals(-1, at(editor, 72, 25));
    assertNotEquals(at(editor, 72, 12), at(editor, 72, 38));

    // and across the ring where the karyotype shows it
    int ring = area(editor, 101, 11);
    Rectangle r = karyLoc(editor, 101, 11);
    drag(editor.karyotypeView, r.x + r.width / 2, r.y - 6, r.x + r.width / 2, r.y + 4);
    assertTrue(area(editor, 101, 11) < ring);
  }

  static int parts(JKEState kes) {
    int parts = 0;
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      parts += kes.getNthImageModalType(i) == JKEState.kDerivedFromOverlap ? 1 : 0;
    }
    return parts;
  }

  @Test
  void overlapsArePartedAutomaticallyAndByHand() throws Exception {
    KaryotypeEditor editor = importShown("Overlaps", drawing());
    int n = kes(editor).getNumSegObjects();

    // nothing selected: a click on the crossing parts the cross there
    run(editor.overlapAction);
    click(editor.metaphaseView, 50, 115);
    assertEquals(2, parts(kes(editor)));
    run(editor.selectAction);
    assertEquals(n + 1, kes(editor).getNumSegObjects());
    assertNotEquals(at(editor, 27, 92), at(editor, 27, 138));
    assertEquals(at(editor, 27, 92), at(editor, 73, 138));

    // the other cross selected, then each of its strokes painted over with the brush
    click(editor.metaphaseView, 107, 92);
    run(editor.overlapAction);
    drag(editor.metaphaseView, 104, 89, 130, 115, 156, 141);
    drag(editor.metaphaseView, 104, 141, 130, 115, 156, 89);
    assertEquals(2, parts(kes(editor)));
    run(editor.selectAction);
    assertNotEquals(at(editor, 108, 94), at(editor, 108, 136));
    assertEquals(at(editor, 108, 94), at(editor, 152, 136));
    assertTrue(kes(editor).getNumSegObjects() >= n + 2);
    for (int i = 0; i < kes(editor).getNumSegObjects(); i++) {
      assertEquals(JKEState.kNothing, kes(editor).getNthImageModalType(i));
    }
  }

  @Test
  void rotateAndShiftToolsAndButtonsMoveAChromosomeInTheKaryotype() throws Exception {
    KaryotypeEditor editor = importShown("Moves", drawing());
    int bar0 = at(editor, 12, 12);
    Rectangle loc = karyLoc(editor, 12, 12);

    // the rotate tool dragged round the chromosome's middle turns it a quarter
    run(editor.rotateAction);
    int cx = loc.x + loc.width / 2, cy = loc.y + loc.height / 2;
    drag(editor.karyotypeView, cx, cy - 20, cx + 14, cy - 14, cx + 20, cy);
    bar0 = at(editor, 12, 12);
    assertEquals(Math.PI / 2, Math.abs(kes(editor).getNthObjectRotation(bar0)), 0.1);
    loc = karyLoc(editor, 12, 12);
    assertTrue(loc.width > loc.height, loc.toString());

    // Escape during a second turn drops it
    double turned = kes(editor).getNthObjectRotation(bar0);
    cx = loc.x + loc.width / 2;
    cy = loc.y + loc.height / 2;
    mouse(editor.karyotypeView, MouseEvent.MOUSE_PRESSED, cx - 20, cy, 1);
    mouse(editor.karyotypeView, MouseEvent.MOUSE_DRAGGED, cx, cy - 20, 1);
    onEdt(() -> {
      editor.karyotypeView.dispatchEvent(new KeyEvent(editor.karyotypeView, KeyEvent.KEY_PRESSED,
          System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
      return null;
    });
    mouse(editor.karyotypeView, MouseEvent.MOUSE_RELEASED, cx, cy - 20, 1);
    assertEquals(turned, kes(editor).getNthObjectRotation(at(editor, 12, 12)), 1e-6);

    // the shift tool dragged down, and the shift buttons, move it up and down in its class
    run(editor.shiftAction);
    Rectangle bar1 = karyLoc(editor, 32, 12);
    drag(editor.karyotypeView, bar1.x + 2, bar1.y + 10, bar1.x + 2, bar1.y + 15, bar1.x + 2, bar1.y + 22);
    int moved = kes(editor).getNthObjectMicroMoveY(at(editor, 32, 12));
    assertEquals(12, moved, 1);
    assertEquals(bar1.y + moved, karyLoc(editor, 32, 12).y);
    run(editor.shiftUpAction);
    run(editor.shiftUpAction);
    run(editor.shiftDownAction);
    assertEquals(moved - 1, kes(editor).getNthObjectMicroMoveY(at(editor, 32, 12)));
  }

  @Test
  void morphologyAndIncludeActOnTheSelectionAndUndoRedoStepThroughThem() throws Exception {
    KaryotypeEditor editor = importShown("Morphology", drawing());
    int n = kes(editor).getNumSegObjects();

    run(editor.selectAction);
    click(editor.metaphaseView, 101, 11);
    int ring = area(editor, 101, 11);
    run(editor.fillAction);
    assertEquals(ring + 100, area(editor, 101, 11));
    run(editor.erodeAction);
    int eroded = area(editor, 101, 11);
    assertTrue(eroded < ring + 100);
    run(editor.dilateAction);
    assertTrue(area(editor, 101, 11) > eroded);

    click(editor.metaphaseView, 141, 11);
    run(editor.splitAction);
    assertEquals(n + 1, kes(editor).getNumSegObjects());
    assertNotEquals(at(editor, 141, 11), at(editor, 168, 11));

    click(editor.metaphaseView, 12, 12);
    run(editor.excludeAction);
    assertEquals(JKEState.kExcluded, kes(editor).getNthImageType(at(editor, 12, 12)));
    run(editor.includeAction);
    assertEquals(JKEState.kChromosome, kes(editor).getNthImageType(at(editor, 12, 12)));

    // undo goes back over include, exclude and split; redo does the split again
    for (int i = 0; i < 3; i++) {
      run(editor.undoAction);
    }
    assertEquals(n, kes(editor).getNumSegObjects());
    run(editor.redoAction);
    assertEquals(n + 1, kes(editor).getNumSegObjects());
  }

  @Test
  void crossesAreAddedAndRemovedWhereClicked() throws Exception {
    KaryotypeEditor editor = importShown("Crosses", drawing());
    run(editor.addCrossAction);
    click(editor.metaphaseView, 150, 60);
    click(editor.metaphaseView, 180, 60);
    assertEquals(2, editor.getKaryHandle().getState().getCrosses().numPoints());
    run(editor.removeCrossAction);
    click(editor.metaphaseView, 150, 60);
    assertEquals(1, editor.getKaryHandle().getState().getCrosses().numPoints());
    run(editor.removeAllCrossesAction);
    assertEquals(0, editor.getKaryHandle().getState().getCrosses().numPoints());
  }
}
