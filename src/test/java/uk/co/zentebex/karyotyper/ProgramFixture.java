package uk.co.zentebex.karyotyper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import uk.co.zentebex.karyotyper.newui.CaseFolder;
import uk.co.zentebex.karyotyper.newui.CaseView;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.kelib.JKELib;
import uk.co.zentebex.util.PrivateProperties;

/**
 * What the program's start sets up, for tests that run its jobs: the engine, the settings and the
 * strings, and a case root in a temporary folder (the settings are put back afterwards); with a
 * drawn metaphase imported as the case window imports one, and a way to answer the dialogs a job
 * opens.
 */
public abstract class ProgramFixture {

  @TempDir protected Path root;
  private final Map<String, String> savedPrefs = new HashMap<>();

  @BeforeEach
  void startAsTheProgramDoes() throws Exception {
    Preferences prefs = ApplicationSettings.getPrefs();
    for (String key : prefs.keys()) {
      savedPrefs.put(key, prefs.get(key, null));
    }
    PrivateProperties.create();
    KError.Init(Locale.getDefault());
    assertEquals(JKELib.LibraryLoadState.loaded, JKELib.Init());
    ApplicationSettings.setCaseRootPath(root.toString());
    CaseFolder.createCaseRoot(CaseFolder.getCaseRootPath());
    // the class colours and their translucent tints, which the start makes
    SmartTypeApplication app = SmartTypeApplication.getInstance();
    if (app.tints == null) {
      app.colours = new Color[12];
      app.tints = new Color[12];
      for (int i = 0; i < 12; i++) {
        app.colours[i] = Color.getHSBColor(i / 12f, 1f, 1f);
        app.tints[i] = new Color(app.colours[i].getRed(), app.colours[i].getGreen(), app.colours[i].getBlue(), 100);
      }
    }
  }

  @AfterEach
  void closeWindowsAndRestoreSettings() throws Exception {
    onEdt(() -> {
      for (KaryotypeEditor editor : new ArrayList<>(KaryotypeEditor.getOpenKaryotypeEditors())) {
        editor.dispose();
      }
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
      return null;
    });
    Preferences prefs = ApplicationSettings.getPrefs();
    prefs.clear();
    savedPrefs.forEach(prefs::put);
  }

  /** Runs the task on the event thread and gives back its result or its exception. */
  public static <T> T onEdt(Callable<T> task) throws Exception {
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(task.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  /**
   * A bright-field metaphase: dark vertical bars 6 pixels wide on a light ground, bar k at
   * x = 10 + 25 k, y = 10, of the heights given.
   */
  protected Path drawBars(int... heights) throws Exception {
    BufferedImage image = new BufferedImage(20 + 25 * heights.length, 20 + heights[0], BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int bar = (x - 10) / 25;
        boolean dark = x >= 10 && (x - 10) % 25 < 6 && bar < heights.length && y >= 10 && y < 10 + heights[bar];
        image.getRaster().setSample(x, y, 0, dark ? 40 : 200);
      }
    }
    Path file = root.resolve("bars" + heights.length + ".png");
    ImageIO.write(image, "png", file.toFile());
    return file;
  }

  /** A new case holding the drawn metaphase, imported without questions, and its editor. */
  protected KaryotypeEditor importBars(String caseName, int... heights) throws Exception {
    Path image = drawBars(heights);
    CaseFolder caseFolder = CaseFolder.createNewCase(caseName);
    Path document = caseFolder.createUniquePath(null);
    return onEdt(() -> CaseView.importFramesIntoDocument(document, new Path[] {image},
        caseFolder.getCaseProperties(), false));
  }

  /**
   * Starts the job on the event thread, waits for the modal dialog it opens and presses the
   * button with the given text there (null: just closes the dialog). Gives back the dialog's
   * title.
   */
  protected static String answerDialog(Runnable job, String button) throws Exception {
    SwingUtilities.invokeLater(job);
    JDialog dialog = waitForDialog();
    String title = dialog.getTitle();
    SwingUtilities.invokeAndWait(() -> {
      AbstractButton b = button == null ? null : findButton(dialog, button);
      if (b != null) {
        b.doClick();
      } else {
        dialog.dispose();
      }
    });
    return title;
  }

  /** The first modal dialog that is showing, waited for up to 20 seconds. */
  protected static JDialog waitForDialog() throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
          return (JDialog) w;
        }
      }
      Thread.sleep(100);
    }
    fail("no dialog appeared");
    return null;
  }

  /** The button in c whose text is the one given, or null. */
  protected static AbstractButton findButton(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton b = findButton((Container) child, text);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  /** Every component of the type under c, in the order they were added. */
  protected static <T> List<T> findAll(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(findAll((Container) child, type));
      }
    }
    return found;
  }
}
