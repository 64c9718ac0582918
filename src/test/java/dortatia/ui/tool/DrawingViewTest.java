package dortatia.ui.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.karyotyper.ProgramFixture;

/** The drawing view's Save and Open, as the drawing palette demo offers them in its Draw menu. */
class DrawingViewTest extends ProgramFixture {

  /** Chooses the Draw menu item with the command and gives the file to the chooser it opens. */
  static void choose(DrawingView view, String command, File file) throws Exception {
    JMenuItem item = onEdt(() -> {
      for (Component c : view.getDrawingMenu().getMenuComponents()) {
        if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand())) {
          return (JMenuItem) c;
        }
      }
      return null;
    });
    SwingUtilities.invokeLater(item::doClick);
    JFileChooser chooser = findAll(waitForDialog(), JFileChooser.class).get(0);
    onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
    onEdt(() -> null);
  }

  @Test
  void aSavedDrawingOpensAgainAndAFileOfOtherObjectsIsRefused() throws Exception {
    DrawingView view = onEdt(DrawingView::new);
    DrawingRoot saved = view.drawing;
    File file = root.resolve("drawing.xml").toFile();
    choose(view, "save", file);
    onEdt(() -> { view.drawing = new DrawingRoot(); return null; });
    choose(view, "open", file);
    assertEquals(saved.size(), view.drawing.size());
    assertEquals(saved.getBounds(), view.drawing.getBounds());

    // a file that makes another object and calls its method is not run, and the user is told
    File made = root.resolve("made").toFile();
    Path other = root.resolve("other.xml");
    Files.writeString(other, "<java><object class=\"java.io.File\"><string>" + made
        + "</string><void method=\"createNewFile\"/></object></java>");
    choose(view, "open", other.toFile());
    JDialog message = waitForDialog();
    assertEquals("Open", message.getTitle());
    onEdt(() -> { message.dispose(); return null; });
    assertFalse(made.exists());
    assertEquals(saved.size(), view.drawing.size());
  }
}
