/*
 * Runs the case window's jobs end to end. Each action is clicked through a throwaway JMenuItem
 * queued on the event thread, which leaves the test thread free to wait for each dialog the job
 * raises and answer it by button text. Results are checked on disk, in the open karyotype editors
 * and in the case views. A bare onEdt(() -> null) after a job waits until the event queue has
 * reached it. waitFor and waitForEditor poll for editors and views that appear later.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.co.zentebex.karyotyper.newui.ApplicationTest.find;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import examplecases.ExampleCaseServer;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.ProgramFixture;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.PrivateProperties;

/** The case jobs, started as their menu items start them, with their dialogs answered. */
@Timeout(120)
class CaseJobsTest extends ProgramFixture {

  @Test
  void newCaseWithItsInformationThenOpenCase() throws Exception {
    // Queued, because the new-case job raises dialogs that this thread must answer.
    start(CaseView.newCaseAction);
    JDialog chooser = waitForDialog();
    onEdt(() -> { find(chooser, JTextField.class).setText("Ann"); return click(chooser, STString.getString("New")); });
    JDialog info = waitForDialog();
    // The information dialog's field is found through its label, and the value is expected in
    // case.xml under the key Patient Name.
    onEdt(() -> { ((JTextField) fieldAfter(info, "Patient name")).setText("Ann Smith"); return click(info, "Save"); });
    onEdt(() -> null); // the job has finished
    Properties saved = new Properties();
    try (InputStream in = Files.newInputStream(root.resolve("Ann").resolve("case.xml"))) {
      saved.loadFromXML(in);
    }
    assertEquals("Ann Smith", saved.getProperty("Patient Name"));
    // Closes the case window that the new-case job left open, so that Open Case must open it again
    // later.
    onEdt(() -> { CaseView.getOpenCaseFolderView("Ann").dispose(); return null; });

    // a row chosen before the search text narrows the list is chosen no more
    CaseFolder.createNewCase("Bob");
    CaseFolder.createNewCase("Dan");
    start(CaseView.openCaseAction);
    JDialog search = waitForDialog();
    onEdt(() -> {
      find(search, JList.class).setSelectedValue("Bob", false);
      JTextField text = find(search, JTextField.class);
      text.setText("n");
      // setText fires no key events, so the key release that typing n would cause is sent to the
      // field's listeners by hand.
      for (KeyListener listener : text.getKeyListeners()) {
        listener.keyReleased(new KeyEvent(text, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_N, 'n'));
      }
      return click(search, STString.getString("Open"));
    });
    onEdt(() -> null);
    // Dan, which matches the search text, must not be opened, because no row stays chosen once the
    // list narrows.
    assertNull(CaseView.getOpenCaseFolderView("Dan"));

    start(CaseView.openCaseAction);
    JDialog open = waitForDialog();
    onEdt(() -> { find(open, JList.class).setSelectedValue("Ann", false); return click(open, STString.getString("Open")); });
    // The case window appears after the click's job, so the test polls for it rather than checking
    // once.
    assertTrue(waitFor(() -> CaseView.getOpenCaseFolderView("Ann") != null && CaseView.getOpenCaseFolderView("Ann").isShowing()));
  }

  @Test
  void importAsksInformationThresholdAndNormalisationThenShowsTheKaryotype() throws Exception {
    CaseFolder caseFolder = CaseFolder.createNewCase("Imp");
    caseFolder.getCaseProperties().setProperty("Patient Name", "Bo");
    Path image = drawBars(50, 40, 30, 20);
    Path document = caseFolder.createUniquePath(null);
    // The import runs on the event queue, and its checked exception is rethrown unchecked so the
    // lambda compiles.
    SwingUtilities.invokeLater(() -> {
      try {
        CaseView.importFramesIntoDocument(document, new Path[] {image}, caseFolder.getCaseProperties(), true);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    List<String> titles = new ArrayList<>();
    // The import with true raises three dialogs in turn, answered Save, OK and OK; their titles
    // are recorded to check the order.
    for (String button : new String[] {"Save", "OK", "OK"}) {
      JDialog dialog = waitForDialog();
      titles.add(dialog.getTitle());
      onEdt(() -> click(dialog, button));
    }
    assertEquals(List.of(STString.getWord("Information"), "Threshold", "Normalise"), titles);
    KaryotypeEditor editor = KaryotypeEditor.getOpenKaryotypeEditors().get(0);
    assertTrue(onEdt(editor::isShowing));
    assertEquals(document, editor.getPath());
    assertEquals("Bo", editor.getKaryHandle().getState().getKaryotypeProperties().getProperty("Patient Name"));
    // Four bars drawn give four segmented objects.
    assertEquals(4, editor.getKaryHandle().getState().getKEState().getNumSegObjects());
    assertTrue(Files.size(document) > 0);
  }

  @Test
  void openSelectedShowsTheSavedKaryotypeWithTheSameObjects() throws Exception {
    KaryotypeEditor imported = importBars("Re", 50, 40, 30, 20);
    List<String> objects = objects(imported);
    onEdt(() -> { imported.dispose(); return null; });
    CaseView view = showCase("Re");
    // Opens the first row of the case list, which is the document imported above.
    onEdt(() -> { view.list.setSelectedIndex(0); return click(view.actionOpenSelected); });

    KaryotypeEditor opened = waitForEditor(imported.getPath());
    // The reopened document holds the same objects, in the same order, with the same rectangles,
    // classes and areas.
    assertEquals(objects, objects(opened));
    // A non-zero visible width shows that the metaphase view was laid out.
    assertTrue(onEdt(() -> opened.metaphaseView.getVisibleRect().width > 0));
  }

  @Test
  void openKaryotypeFilesShowsAPreviewAndOpensAFileOnce() throws Exception {
    Path path = importBars("Files", 50, 40, 30).getPath();
    onEdt(() -> { KaryotypeEditor.getOpenKaryotypeEditors().get(0).dispose(); return null; });
    // The first pass opens the file. The second pass chooses the same file while it is open and
    // must get an error dialog instead of a second editor.
    for (int time = 0; time < 2; time++) {
      SwingUtilities.invokeLater(() -> SmartTypeApplication.getInstance().handleOpen());
      KaryotypeFileChooser chooser = find(waitForDialog(), KaryotypeFileChooser.class);
      onEdt(() -> { chooser.setCurrentDirectory(path.getParent().toFile()); chooser.setSelectedFiles(new File[] {path.toFile()}); return null; });
      // The chooser's accessory previews the selected file's case information.
      assertTrue(onEdt(() -> find((Container) chooser.getAccessory(), JTextPane.class).getText().contains("Patient Name")));
      onEdt(() -> { chooser.approveSelection(); return null; });
      if (time == 0) {
        waitForEditor(path);
      } else { // already open: refused
        JDialog refusal = waitForDialog();
        assertEquals(STString.getString("title.error"), refusal.getTitle());
        onEdt(() -> click(refusal, "OK"));
      }
    }
    onEdt(() -> null);
    assertEquals(1, KaryotypeEditor.getOpenKaryotypeEditors().size());
  }

  /**
   * Two imports into the same case give the documents Files-00001.kry and Files-00002.kry, which
   * the steps below select by path.
   */
  @Test
  void renameChangeSpeciesAndDeleteSelectedKaryotypes() throws Exception {
    importBars("Files", 50, 40, 30);
    importBars("Files", 50, 40, 30);
    onEdt(() -> { new ArrayList<>(KaryotypeEditor.getOpenKaryotypeEditors()).forEach(KaryotypeEditor::dispose); return null; });
    CaseView view = showCase("Files");
    Path folder = root.resolve("Files");

    select(view, folder.resolve("Files-00001.kry"));
    start(view.actionRenameKaryotype);
    JDialog rename = waitForDialog();
    onEdt(() -> { find(rename, JTextField.class).setText("renamed"); return click(rename, "OK"); });
    assertTrue(waitFor(() -> Files.exists(folder.resolve("renamed.kry"))));
    assertFalse(Files.exists(folder.resolve("Files-00001.kry")));

    // The species change rewrites the document and leaves out its karyotype preview.
    Path renamed = folder.resolve("renamed.kry");
    select(view, renamed);
    // Changing the species asks for the species and then shows a warning, and both are answered
    // with OK.
    start(view.actionSepciesChangeSelected);
    JDialog species = waitForDialog();
    onEdt(() -> { find(species, JComboBox.class).setSelectedItem("human"); return click(species, "OK"); });
    JDialog warning = waitForDialog();
    onEdt(() -> click(warning, "OK"));
    onEdt(() -> null);
    assertNull(KaryFile.getKaryFile(renamed).getKaryotypeImage());
    // The species is stored as an attribute of the document's root element.
    assertEquals("human", KaryFile.getKaryFile(renamed).getKaryXMLDOM().getRootElement().getAttributeValue("species"));

    select(view, folder.resolve("Files-00002.kry"));
    start(view.actionDeleteSelected);
    JDialog delete = waitForDialog();
    onEdt(() -> click(delete, STString.getString("Yes")));
    onEdt(() -> null);
    assertFalse(Files.exists(folder.resolve("Files-00002.kry")));
    // Deleting one of the two documents leaves one row in the case list.
    assertEquals(1, onEdt(() -> view.list.getModel().getSize()));
  }

  @Test
  void closeAndDeleteCaseTouchOnlyTheirOwnEditors() throws Exception {
    KaryotypeEditor a = importBars("A", 50, 40);
    KaryotypeEditor b = importBars("B", 50, 40);
    CaseView viewA = showCase("A");
    CaseView viewB = showCase("B");

    // Closing case A closes A's window and A's editor, but leaves B's editor open.
    onEdt(() -> click(viewA.actionCloseCase));
    assertFalse(viewA.isDisplayable());
    assertEquals(List.of(b), KaryotypeEditor.getOpenKaryotypeEditors());

    // A fresh editor in case A ensures that deleting case B has an editor outside B to leave
    // alone.
    importBars("A", 50, 40);
    start(viewB.actionDeleteCase);
    JDialog confirm = waitForDialog();
    onEdt(() -> click(confirm, STString.getString("Yes")));
    onEdt(() -> null);
    assertFalse(Files.exists(root.resolve("B")));
    assertFalse(viewB.isDisplayable());
    assertEquals(1, KaryotypeEditor.getOpenKaryotypeEditors().size());
    assertEquals(root.resolve("A"), KaryotypeEditor.getOpenKaryotypeEditors().get(0).getPath().getParent());
    // Only the editor opened after case A was closed remains; the first one stays closed.
    assertFalse(KaryotypeEditor.getOpenKaryotypeEditors().contains(a));
  }

  @Test
  void chooseCaseRootMakesTheChosenFolderTheRoot() throws Exception {
    // A folder not created beforehand; choosing it must make it the root and create its support
    // folder.
    Path other = root.resolve("Other");
    start(CaseView.chooseCaseRootAction);
    JFileChooser chooser = find(waitForDialog(), JFileChooser.class);
    onEdt(() -> { chooser.setSelectedFile(other.toFile()); chooser.approveSelection(); return null; });
    onEdt(() -> null);
    assertEquals(other, CaseFolder.getCaseRootPath());
    assertTrue(Files.isDirectory(CaseFolder.getCaseRootSupportPath()));
  }

  @Test
  void downloadExampleCaseFromALocalServer() throws Exception {
    // Port 0 lets the server take any free port; its URL replaces the example-cases address. The
    // finally block stops the server even when an assertion fails.
    ExampleCaseServer server = new ExampleCaseServer(Paths.get("stubs", "examplecases"), 0);
    try {
      PrivateProperties.setProperty("exampleCases.url", server.getURL());
      start(CaseView.downlaodExampleCasesAction);
      JDialog choose = waitForDialog();
      onEdt(() -> click(choose, "OK"));
      assertTrue(waitFor(() -> CaseView.getOpenCaseFolderView("Example") != null));
      assertTrue(Files.isReadable(root.resolve("Example").resolve("case.xml")));
      // The downloaded example case is opened in a case window and lists one karyotype.
      assertEquals(1, onEdt(() -> CaseView.getOpenCaseFolderView("Example").getCaseFolder().getSize()));
    } finally {
      server.stop();
    }
  }

  /** Starts the action as its menu item does, on the event thread. */
  private static void start(Action action) {
    // Queued rather than waited for, so the caller can go on to wait for and answer the dialogs
    // the action raises.
    SwingUtilities.invokeLater(() -> click(action));
  }

  private static Void click(Action action) {
    // A throwaway menu item performs the action as a click on the real item would.
    new JMenuItem(action).doClick();
    return null;
  }

  /**
   * Returns Void so the click can be the result of an onEdt callable.
   */
  private static Void click(Container c, String button) {
    findButton(c, button).doClick();
    return null;
  }

  /** The component next to the label with the given text. */
  private static Component fieldAfter(Container c, String label) {
    for (JLabel l : findAll(c, JLabel.class)) {
      if (label.equals(l.getText())) {
        Component[] row = l.getParent().getComponents();
        for (int i = 0; i < row.length - 1; i++) {
          if (row[i] == l) {
            return row[i + 1];
          }
        }
      }
    }
    throw new AssertionError("no field " + label);
  }

  /**
   * Every row with an equal path gets selected in turn, so the last match wins. With no match, the
   * selection is left as it was.
   */
  private static void select(CaseView view, Path path) throws Exception {
    onEdt(() -> {
      for (int i = 0; i < view.list.getModel().getSize(); i++) {
        if (view.list.getModel().getElementAt(i).getPath().equals(path)) {
          view.list.setSelectedIndex(i);
        }
      }
      return null;
    });
  }

  private CaseView showCase(String name) throws Exception {
    return onEdt(() -> {
      CaseFolder caseFolder = CaseFolder.getCaseFolder(name);
      caseFolder.refresh(); // importBars imported without the case window
      CaseView view = CaseView.getCaseView(caseFolder);
      view.setVisible(true);
      return view;
    });
  }

  /**
   * The one-element array carries the result out of the lambda, because a captured local must be
   * effectively final. Only an editor that is showing counts.
   */
  private static KaryotypeEditor waitForEditor(Path path) throws Exception {
    KaryotypeEditor[] found = new KaryotypeEditor[1];
    assertTrue(waitFor(() -> {
      for (KaryotypeEditor e : KaryotypeEditor.getOpenKaryotypeEditors()) {
        if (path.equals(e.getPath()) && e.isShowing()) {
          found[0] = e;
        }
      }
      return found[0] != null;
    }));
    return found[0];
  }

  /** Whether the condition, checked on the event thread, became true within 30 seconds. */
  private static boolean waitFor(Callable<Boolean> condition) throws Exception {
    // 300 checks, 100 ms apart, give the 30 seconds.
    for (int i = 0; i < 300; i++) {
      if (onEdt(condition)) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  /** Each object's place in the metaphase, class and area. */
  private static List<String> objects(KaryotypeEditor editor) {
    // One string for each object index, joining its rectangle, class and area; comparing two lists
    // therefore checks their order too.
    JKEState kes = editor.getKaryHandle().getState().getKEState();
    List<String> objects = new ArrayList<>();
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      objects.add(kes.getNthMetaRectangle(i) + " class " + kes.getNthObjectClass(i) + " area " + kes.getNthObjectFeature(i, "area", false));
    }
    return objects;
  }
}
