/*
 * Tests the Window menu in an editor's menu bar, with two cases imported as bar drawings. The
 * click helper finds the WindowsMenu in the bar, selects and deselects it so that it lists the
 * open windows, then clicks the item whose text matches. The tests use it to bring a hidden editor
 * forward by its title and to stagger the editors or lay them out side by side.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.co.zentebex.karyotyper.ProgramFixture;

/** The Window menu of an editor, as it lists the open windows when the user opens it. */
@Timeout(120)
class WindowsMenuTest extends ProgramFixture {

  /** Opens the editor's Window menu and clicks the item with the given text. */
  private static void click(KaryotypeEditor editor, String text) throws Exception {
    onEdt(() -> {
      for (int i = 0; i < editor.getJMenuBar().getMenuCount(); i++) {
        if (editor.getJMenuBar().getMenu(i) instanceof WindowsMenu) {
          WindowsMenu menu = (WindowsMenu) editor.getJMenuBar().getMenu(i);
          // Selecting the menu makes it build its list of windows, and deselecting it at once
          // leaves no popup showing.
          menu.setSelected(true);
          menu.setSelected(false);
          for (Component item : menu.getMenuComponents()) {
            if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
              ((JMenuItem) item).doClick();
              return null;
            }
          }
        }
      }
      // Reached when the bar has no WindowsMenu or the menu has no item with that text.
      throw new AssertionError("no item " + text + " in the Window menu");
    });
  }

  @Test
  void itemOfAHiddenEditorBringsItToTheFront() throws Exception {
    KaryotypeEditor first = importBars("First", 50, 40);
    KaryotypeEditor second = importBars("Second", 30, 20);
    onEdt(() -> {
      first.setVisible(false);
      return null;
    });
    // The hidden editor is listed in the other editor's menu under its window title.
    click(second, first.getTitle());
    assertTrue(onEdt(first::isShowing));
  }

  @Test
  void staggerAndTwoUpLayOutTheEditors() throws Exception {
    KaryotypeEditor first = importBars("First", 50, 40);
    KaryotypeEditor second = importBars("Second", 30, 20);
    click(first, STString.getString("action.staggerWindows.name"));
    Rectangle a = onEdt(first::getBounds);
    Rectangle b = onEdt(second::getBounds);
    // Staggering offsets the second editor 15 pixels right and 25 pixels down from the first.
    assertEquals(15, b.x - a.x);
    assertEquals(25, b.y - a.y);

    click(first, STString.getString("action.twoUpWindows.name"));
    a = onEdt(first::getBounds);
    b = onEdt(second::getBounds);
    // Two-up places the second editor to the right of the first, with a 15-pixel gap and the same
    // top edge.
    assertEquals(a.x + a.width + 15, b.x);
    assertEquals(a.y, b.y);
    assertFalse(a.intersects(b));
  }
}
