/*
 * Tests the composite view, one window, toggled from an editor's Window menu, that shows a table
 * of class cells with one column for each imported karyotype. The helpers find a menu item by its
 * text, toggle the view and return it when it opens, and collect the cells from the view inside
 * the content pane's scroll pane. A teardown closes the view if a test leaves it open, because it
 * is reached as a single static instance. The tests cover the toggle action's selected state, the
 * zoom and label menu items, PNG export, a mouse sweep that selects the chromosomes of a class,
 * and a robot drag between cells that reclassifies one.
 */
package uk.co.zentebex.karyotyper.newui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.co.zentebex.karyotyper.ProgramFixture;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.KaryotypeUtilities;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.kelib.JKEState;

/** The composite view opened from an editor's Window menu on drawn karyotypes, and its menu and cells used. */
@Timeout(120)
class CompositeViewTest extends ProgramFixture {

  /**
   * The view is got through a static instance, so one left open would carry over into the next
   * test.
   */
  @AfterEach
  void closeComposite() throws Exception {
    onEdt(() -> {
      if (CompositeView.isCompositeViewOpen()) {
        CompositeView.getInstance().close();
      }
      return null;
    });
  }

  private static JMenuItem item(JMenuBar bar, String text) {
    for (int i = 0; i < bar.getMenuCount(); i++) {
      JMenu menu = bar.getMenu(i);
      // the Window menu lists its items when it opens
      menu.setSelected(true);
      menu.setSelected(false);
      for (Component c : menu.getMenuComponents()) {
        if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
          return (JMenuItem) c;
        }
      }
    }
    // Thrown when no menu in the bar has an item with that text.
    throw new AssertionError("no menu item " + text);
  }

  /** Toggles the composite view from the editor's Window menu and gives it back if it opened. */
  private static CompositeView toggle(KaryotypeEditor editor) throws Exception {
    return onEdt(() -> {
      item(editor.getJMenuBar(), STString.getString("action.composite.name")).doClick();
      // Gives null when the click closed the view, which is how the tests check that the toggle
      // turns it off.
      return CompositeView.isCompositeViewOpen() ? CompositeView.getInstance() : null;
    });
  }

  /** The cells, column after column, each column from class 1 down. */
  private static List<ChromosomeComponent> cells(CompositeView cv) {
    List<ChromosomeComponent> cells = new ArrayList<>();
    // The view inside the content pane's scroll pane must hold only ChromosomeComponent cells, or
    // the cast fails.
    for (Component cell : ((JComponent) ((JScrollPane) cv.getContentPane()).getViewport().getView()).getComponents()) {
      cells.add((ChromosomeComponent) cell);
    }
    return cells;
  }

  private static ChromosomeComponent cell(CompositeView cv, int cls) {
    // get fails the test when no cell shows that class.
    return cells(cv).stream().filter(c -> c.chromClass == cls).findFirst().get();
  }

  @Test
  void windowMenuTogglesTheCompositeWithARowPerClassAndMarkerClass() throws Exception {
    // Two karyotypes are imported, so the table has two columns; only the first one's order is
    // checked.
    KaryotypeEditor a = importBars("A", 50, 48, 30, 28);
    importBars("B", 40, 20);
    CompositeView cv = toggle(a);
    assertTrue(cv.isShowing());
    assertEquals(true, CompositeView.showCompositeViewAction.getValue(Action.SELECTED_KEY));
    JKEState kes = a.getKaryHandle().getKEState();
    List<Integer> column = new ArrayList<>();
    // The expected column lists classes 1 to numClasses, then the marker classes as negatives; for
    // example, 3 classes and 2 marker classes give 1, 2, 3, -1, -2.
    for (int cls = 1; cls <= kes.getNumClasses(); cls++) {
      column.add(cls);
    }
    for (int marker = 1; marker <= kes.getNumMarkerClasses(); marker++) {
      column.add(-marker);
    }
    List<Integer> classes = new ArrayList<>();
    cells(cv).forEach(c -> classes.add(c.chromClass));
    // There are twice as many cells as one column holds, one column for each imported karyotype.
    assertEquals(2 * column.size(), classes.size());
    assertEquals(column, classes.subList(0, column.size()));

    // A second toggle closes the view, so the helper returns null, and the action's selected state
    // is cleared.
    assertEquals(null, toggle(a));
    assertEquals(false, CompositeView.showCompositeViewAction.getValue(Action.SELECTED_KEY));
    // opened again and closed by its window's close box
    CompositeView again = toggle(a);
    onEdt(() -> {
      // The closing event that a window's close box sends; closing this way must also clear the
      // action's selected state.
      again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING));
      return null;
    });
    assertFalse(CompositeView.isCompositeViewOpen());
    assertEquals(false, CompositeView.showCompositeViewAction.getValue(Action.SELECTED_KEY));
  }

  @Test
  void compositeMenuZoomsAndLabelsEveryCell() throws Exception {
    CompositeView cv = toggle(importBars("A", 50, 48, 30, 28));
    onEdt(() -> {
      List<ChromosomeComponent> cells = cells(cv);
      // The height is taken before zooming, and the later comparison relies on the zoom ending
      // back at the starting scale.
      int height = cells.get(0).getPreferredSize().height;
      item(cv.getJMenuBar(), STString.getString("action.zoomIn.name")).doClick();
      item(cv.getJMenuBar(), STString.getString("action.zoomIn.name")).doClick();
      // Two zoom-ins reaching 2.0 and one zoom-out giving the square root of 2 mean each step
      // scales by that root: 1 becomes 1.414, then 2, then 1.414. The second zoom-out returns to
      // the starting scale.
      assertEquals(2.0, cv.getScale(), 1e-9);
      cells.forEach(c -> assertEquals(2.0, c.getScale(), 1e-9));
      item(cv.getJMenuBar(), STString.getString("action.zoomOut.name")).doClick();
      assertEquals(Math.sqrt(2), cv.getScale(), 1e-9);
      item(cv.getJMenuBar(), STString.getString("action.zoomOut.name")).doClick();
      item(cv.getJMenuBar(), STString.getString("action.classLabels.name")).doClick();
      cells.forEach(c -> assertTrue(c.isShowLabels()));
      // Showing labels adds about 20 pixels to a cell's preferred height, with one pixel of slack.
      assertTrue(Math.abs(height + 20 - cells.get(0).getPreferredSize().height) <= 1);
      return null;
    });
  }

  @Test
  void exportWritesTheWholeTableAsPng() throws Exception {
    CompositeView cv = toggle(importBars("A", 50, 48, 30, 28));
    File png = root.resolve("Composite.png").toFile();
    BufferedImage shown = onEdt(() -> {
      cv.export(png);
      // The content pane's table image is what the export is compared with: its size and the pixel
      // at mid-width in row 40.
      return ((dortatia.ui.ComponentTable) cv.getContentPane()).getImage();
    });
    BufferedImage written = ImageIO.read(png);
    assertEquals(shown.getWidth(), written.getWidth());
    assertEquals(shown.getHeight(), written.getHeight());
    assertEquals(shown.getRGB(shown.getWidth() / 2, 40), written.getRGB(shown.getWidth() / 2, 40));
  }

  @Test
  void sweepInACellSelectsTheChromosomesOfItsClass() throws Exception {
    KaryotypeEditor editor = importBars("A", 50, 48, 30, 28);
    CompositeView cv = toggle(editor);
    int cls = editor.getKaryHandle().getKEState().getNthObjectClass(0);
    onEdt(() -> {
      // everything selected before: the sweep selects anew
      for (int i = 0; i < editor.getKaryHandle().getKEState().getNumSegObjects(); i++) {
        // Every object is selected first, so the test passes only if the sweep also deselects the
        // objects outside the swept class.
        KaryotypeUtilities.doSelectNthObject(editor.getKaryHandle(), i, true);
      }
      ChromosomeComponent cell = cell(cv, cls);
      // The sweep is pressed near the cell's lower right and released at 1,1, so it covers almost
      // the whole cell; only the drag event carries the button-down mask.
      int[][] sweep = {{MouseEvent.MOUSE_PRESSED, cell.getWidth() - 2, cell.getHeight() - 3},
          {MouseEvent.MOUSE_DRAGGED, 1, 1}, {MouseEvent.MOUSE_RELEASED, 1, 1}};
      for (int[] e : sweep) {
        cell.dispatchEvent(new MouseEvent(cell, e[0], 0, e[0] == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
            e[1], e[2], 1, false, MouseEvent.BUTTON1));
      }
      return null;
    });
    JKEState kes = editor.getKaryHandle().getKEState();
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      // Each object must be selected exactly when its class is the swept one.
      assertEquals(kes.getNthObjectClass(i) == cls, kes.getNthIsSelected(i), "object " + i);
    }
  }

  @Test
  void dragFromOneCellToTheNextReclassifiesTheChromosome() throws Exception {
    KaryotypeEditor editor = importBars("A", 50, 48, 30, 28);
    CompositeView cv = toggle(editor);
    JKEState kes = editor.getKaryHandle().getKEState();
    // object 0, first in its cell, goes to the cell of the next class up (or down from class 1)
    int from = kes.getNthObjectClass(0);
    // From class 1 the target is class 2; from any other class it is the class one below, so class
    // 4 goes to class 3.
    int to = from == 1 ? 2 : from - 1;
    int token = kes.getNthObjectTokenInt(0);
    Rectangle loc = kes.getNthImageKaryLoc(0);
    Point[] ends = onEdt(() -> {
      ChromosomeComponent source = cell(cv, from);
      ChromosomeComponent target = cell(cv, to);
      // Both cells are scrolled so that their left edges are on screen before screen points are
      // taken, because the robot moves the real pointer.
      source.scrollRectToVisible(new Rectangle(0, 0, 1, source.getHeight()));
      target.scrollRectToVisible(new Rectangle(0, 0, 1, target.getHeight()));
      // a cell's first object lies after a gap of 10; a drop in the target's first gap inserts
      Point start = new Point(10 + loc.width / 2, source.getHeight() / 2);
      Point end = new Point(5, target.getHeight() / 2);
      SwingUtilities.convertPointToScreen(start, source);
      SwingUtilities.convertPointToScreen(end, target);
      return new Point[] {start, end};
    });
    Robot robot = new Robot();
    robot.setAutoDelay(20);
    robot.waitForIdle();
    robot.mouseMove(ends[0].x, ends[0].y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // The move is made in 20 steps so that the drag is seen as it travels, and a last one-pixel
    // move gives a move event over the drop point just before the release.
    for (int step = 1; step <= 20; step++) {
      robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * step / 20, ends[0].y + (ends[1].y - ends[0].y) * step / 20);
    }
    robot.mouseMove(ends[1].x + 1, ends[1].y);
    robot.mouseMove(ends[1].x, ends[1].y);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    // An empty event-thread task waits until the events that the drop queued are handled before
    // the state is read.
    onEdt(() -> null);

    JKEState after = editor.getKaryHandle().getKEState();
    // The object is found again by its token, because its index may change when it is
    // reclassified.
    assertEquals(to, after.getNthObjectClass(after.getObjectIndexByToken(token)));
  }
}
