/*
 * Starts the whole application once inside the test JVM by queueing
 * SmartTypeApplication.initialise on the event queue, then drives the splash window. During the
 * start, the test thread dismisses each notice dialog and records its message. The static notices
 * list doubles as the started-once flag, so every test in the class shares one running program.
 * Each test begins by showing the splash again, and the menuItem helper finds splash menu items by
 * their Action, not by text. find, also used by CaseJobsTest, returns the first component of a
 * type or null.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.ProgramFixture;
import uk.co.zentebex.util.PrivateProperties;

/** The application's jobs, from its start in this JVM (once) and its splash window's menus. */
@Timeout(120)
class ApplicationTest extends ProgramFixture {

  /** The messages of the notices the start showed, in order; null until the program started. */
  private static List<String> notices;

  /** Starts the program as main does, once, passing its notices until the splash shows. */
  @BeforeEach
  void startOnce() throws Exception {
    // notices is static, so it outlives the separate instance that JUnit creates for each test;
    // only the first test to run performs the start.
    if (notices == null) {
      notices = new ArrayList<>();
      // Binding port 0 gets a free port from the system. The socket closes before the program
      // starts, leaving that port for the program to use through socket.port.
      try (ServerSocket s = new ServerSocket(0)) {
        PrivateProperties.setProperty("socket.port", String.valueOf(s.getLocalPort()));
      }
      // initialise runs later on the event queue while this thread polls for dialogs. Calling it
      // directly would block on the notices nobody is answering.
      SwingUtilities.invokeLater(() -> SmartTypeApplication.getInstance().initialise());
      // Up to 400 passes of 100 ms, about 40 seconds, wait for the splash to show. Every notice
      // shown meanwhile is recorded and closed with OK.
      for (int i = 0; i < 400 && !(SplashScreen.instance != null && SplashScreen.instance.isShowing()); i++) {
        for (Window w : Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing()) {
            JOptionPane pane = find((JDialog) w, JOptionPane.class);
            Object message = pane.getMessage();
            // When the message is an array, only its first element is recorded.
            notices.add(String.valueOf(message instanceof Object[] ? ((Object[]) message)[0] : message));
            onEdt(() -> { findButton(pane, "OK").doClick(); return null; });
          }
        }
        Thread.sleep(100);
      }
    }
    // Every test starts with the splash displayed, because the About check hides it and dialogs
    // may sit over it.
    onEdt(() -> { SplashScreen.display(); return null; });
  }

  @Test
  void startShowsTheDemoNoticeThenTheSplashWithItsMenus() throws Exception {
    // The first notice of the start must be the demo-version warning; with no security key,
    // nothing is authorised.
    assertEquals(STString.getString("warning.noop.demoVersion"), notices.get(0));
    assertFalse(SmartTypeApplication.getInstance().checkIsAuthorised(null, null));
    SplashScreen splash = SplashScreen.instance;
    List<String> menus = new ArrayList<>();
    // Every top-level component of the splash menu bar is taken to be a JMenu, and their texts
    // must come in this order.
    for (Component c : splash.getJMenuBar().getComponents()) {
      menus.add(((JMenu) c).getText());
    }
    assertEquals(List.of(STString.getString("menu.karyotype"), STString.getString("menu.case"),
        STString.getString("menu.window")), menus);

    // About shows the splash again.
    onEdt(() -> { splash.setVisible(false); menuItem(SmartTypeApplication.getInstance().aboutAction).doClick(); return null; });
    assertTrue(splash.isShowing());

    // P (typed on the splash) opens the raw preferences.
    onEdt(() -> { splash.toFront(); splash.requestFocus(); return null; });
    Thread.sleep(500);
    Robot robot = new Robot();
    // Shift held with P types a capital P.
    robot.keyPress(KeyEvent.VK_SHIFT);
    robot.keyPress(KeyEvent.VK_P);
    robot.keyRelease(KeyEvent.VK_P);
    robot.keyRelease(KeyEvent.VK_SHIFT);
    JDialog prefs = waitForDialog();
    assertEquals("Application Properties", prefs.getTitle());
    onEdt(() -> { prefs.dispose(); return null; });
  }

  @Test
  void applicationOptionsSetTheDefaults() throws Exception {
    // Starts from 1, so reading 0 afterwards proves that the dialog stored the fluorescence
    // choice.
    ApplicationSettings.setImageSense(1);
    // Queued rather than run through onEdt, so the test thread can go on to wait for the options
    // dialog.
    SwingUtilities.invokeLater(() -> menuItem(SmartTypeApplication.getInstance().showOptionsAction).doClick());
    JDialog dialog = waitForDialog();
    onEdt(() -> {
      for (JComboBox<?> combo : findAll(dialog, JComboBox.class)) {
        for (int i = 0; i < combo.getItemCount(); i++) {
          // Every combo that offers a fluorescence item, in any letter case, gets it selected.
          if ("fluorescence".equalsIgnoreCase(String.valueOf(combo.getItemAt(i)))) {
            combo.setSelectedIndex(i);
          }
        }
      }
      findButton(dialog, "OK").doClick();
      return null;
    });
    onEdt(() -> null); // the job has finished
    assertEquals(0, ApplicationSettings.getImageSense());
  }

  @Test
  void installingAKeyFileThatIsNoDatabaseLeavesTheDemo() throws Exception {
    // A file named like a key file whose content is plain text.
    Path key = Files.writeString(root.resolve("Security-1.jar"), "not a security database");
    SwingUtilities.invokeLater(() -> menuItem(SmartTypeApplication.getInstance().installSecurityKeyAction).doClick());
    JFileChooser chooser = find(waitForDialog(), JFileChooser.class);
    onEdt(() -> { chooser.setSelectedFile(key.toFile()); chooser.approveSelection(); return null; });
    onEdt(() -> null); // the job has finished
    // The failed install leaves no security database, so the program stays in demo mode.
    assertNull(SmartTypeApplication.getInstance().securityDatabase);
    assertFalse(SmartTypeApplication.getInstance().checkIsAuthorised(null, null));
  }

  /** The splash window's menu item for the action. */
  static JMenuItem menuItem(Action action) {
    for (Component c : SplashScreen.instance.getJMenuBar().getComponents()) {
      JMenu menu = (JMenu) c;
      menu.setSelected(true); // the Window menu fills itself when it opens
      menu.setSelected(false);
      for (Component item : menu.getMenuComponents()) {
        // Items are matched by the identity of their Action, so changing a label's text does not
        // break the lookup.
        if (item instanceof JMenuItem && ((JMenuItem) item).getAction() == action) {
          return (JMenuItem) item;
        }
      }
    }
    throw new AssertionError("no menu item for " + action.getValue(Action.NAME));
  }

  /**
   * Unlike findAll(...).get(0), which throws on an empty list, find gives null when no component
   * of the type exists.
   */
  static <T> T find(Container c, Class<T> type) {
    List<T> all = findAll(c, type);
    return all.isEmpty() ? null : all.get(0);
  }
}
