/*
 * Tests the editor's selection commands, its view toggles, view swap and close, all on the shared
 * drawing. The select-all action changes its command after each run, from selectChromosomes to
 * selectAll to selectNone, and the test checks both the selection count and the next command. Each
 * view toggle is checked twice: against the state flag it drives and against the action's
 * SELECTED_KEY. The swap test also shows that the threshold action is enabled only while the
 * metaphase is the main view.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

/** The editor's selection commands, its view toggles and swap, and closing it. */
class EditorSelectionAndViewsTest extends EditorFixture {

  /**
   * Number of objects currently selected in the editor's JKEState.
   */
  static int selected(KaryotypeEditor editor) {
    return kes(editor).getNumSelectedObjects();
  }

  @Test
  void selectAllCyclesThroughChromosomesAllAndNoneAndToggleInverts() throws Exception {
    KaryotypeEditor editor = importShown("Selection", drawing());
    int n = kes(editor).getNumSegObjects();
    // Bar 0 is selected and excluded, so selecting chromosomes must leave it out and give n - 1.
    click(editor.metaphaseView, 12, 12);
    run(editor.excludeAction);

    assertEquals("selectChromosomes", editor.selectAllAction.getCommand());
    run(editor.selectAllAction);
    assertEquals(n - 1, selected(editor));
    assertFalse(kes(editor).getNthIsSelected(at(editor, 12, 12)));
    assertEquals("selectAll", editor.selectAllAction.getCommand());
    run(editor.selectAllAction);
    assertEquals(n, selected(editor));
    assertEquals("selectNone", editor.selectAllAction.getCommand());
    run(editor.selectAllAction);
    assertEquals(0, selected(editor));

    // The click selects bar 1 alone, so inverting the selection gives every other object, n - 1,
    // without bar 1.
    click(editor.metaphaseView, 32, 12);
    run(editor.toggleSelectionAction);
    assertEquals(n - 1, selected(editor));
    assertFalse(kes(editor).getNthIsSelected(at(editor, 32, 12)));
  }

  @Test
  void eachViewToggleTurnsItsDrawingOnAndOffAndSwapTradesTheViews() throws Exception {
    KaryotypeEditor editor = importShown("Views", drawing());
    // the metaphase view draws the outlines, and then not, and then the tints
    int[] drawn = paint(editor.metaphaseView).getRGB(0, 0, 100, 100, null, 0, 100);
    run(editor.showOutlinesAction);
    int[] noOutlines = paint(editor.metaphaseView).getRGB(0, 0, 100, 100, null, 0, 100);
    assertFalse(Arrays.equals(drawn, noOutlines));
    run(editor.showTintsAction);
    assertFalse(Arrays.equals(noOutlines, paint(editor.metaphaseView).getRGB(0, 0, 100, 100, null, 0, 100)));

    // Looks up the view options anew each time it is asked, so each read reflects the latest
    // toggle.
    Supplier<KaryState.ViewOptions> vo = () -> editor.getKaryHandle().getState().getViewOptions();
    List<SmartTypeApplicationAction> toggles = Arrays.asList(editor.showOutlinesAction, editor.showTintsAction,
        editor.showCentromeresAction, editor.showCrossesAction, editor.showMFISHAction,
        editor.showMFISHBandingAction, editor.showClassLabelsAction, editor.showIdeogramsAction);
    List<BooleanSupplier> shown = Arrays.asList(() -> vo.get().showOutlines(), () -> vo.get().showTints(),
        () -> vo.get().showCentromereMarkers(), () -> vo.get().showCrosses(), () -> vo.get().showMFISH(),
        () -> vo.get().showMFISHBanding(), () -> kes(editor).getKaryotypeLayoutParam(JKEState.kClassLabelsFlag) == 1,
        () -> kes(editor).getKaryotypeLayoutParam(JKEState.kIdeogramsFlag) == 1);
    // Each check compares against the value just before the toggle, so the loop holds whatever the
    // starting state is, including outlines and tints already flipped above. Class labels and
    // ideograms are read from layout parameters, where 1 means on.
    for (int i = 0; i < toggles.size(); i++) {
      boolean before = shown.get(i).getAsBoolean();
      run(toggles.get(i));
      assertEquals(!before, shown.get(i).getAsBoolean(), toggles.get(i).getCommand());
      assertEquals(!before, toggles.get(i).getValue(SmartTypeApplicationAction.SELECTED_KEY));
    }
    // swap: the karyotype takes the main pane, where the threshold does not apply
    assertFalse(editor.isKaryotypeMainView());
    // With the karyotype as main view the threshold action is disabled, and swapping back enables
    // it again.
    run(editor.swapViewAction);
    assertTrue(editor.isKaryotypeMainView());
    assertFalse(editor.thresholdAction.isEnabled());
    run(editor.swapViewAction);
    assertFalse(editor.isKaryotypeMainView());
    assertTrue(editor.thresholdAction.isEnabled());
  }

  @Test
  void closeTakesTheEditorAway() throws Exception {
    KaryotypeEditor editor = importShown("Close", drawing());
    click(editor.metaphaseView, 12, 12);
    // Deleting the selected bar 0 marks the editor modified before it is closed.
    run(editor.deleteAction);
    assertTrue(editor.isModified());
    run(editor.closeAction);
    // After close the editor is gone from the open-editor list and is no longer displayable.
    assertFalse(KaryotypeEditor.getOpenKaryotypeEditors().contains(editor));
    assertFalse(editor.isDisplayable());
  }
}
