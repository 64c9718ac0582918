/*
 * Exercises CaseFolder against a case root redirected into a JUnit temporary folder. Before each
 * test, the stored root setting is saved and pointed at the temp folder, and the root and its
 * support folder are created. A default karyotype properties file holding an empty Patient entry
 * is also written, which is what new cases are expected to start from. After each test, the
 * earlier setting is restored, or removed from the user preferences if there was none, so the
 * redirection does not outlast the test.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KaryFile;

/** Case folders under a case root in a temporary folder. */
class CaseFolderTest {

  @TempDir Path root;
  private String savedRoot;

  @BeforeEach
  void pointCaseRootAtTempFolder() throws Exception {
    // The raw stored value, which is null when no case root was ever set; restoreCaseRoot uses
    // that to choose between removing the key and restoring it.
    savedRoot = ApplicationSettings.get(ApplicationSettings.KEY_CASE_ROOT_LOCATION, null);
    ApplicationSettings.setCaseRootPath(root.toString());
    CaseFolder.createCaseRoot(CaseFolder.getCaseRootPath());
    // The default karyotype information a new case starts from.
    Properties defaults = new Properties();
    defaults.setProperty("Patient", "");
    // Written to the support folder under KaryFile's default name. Each new case's properties are
    // then expected to contain the Patient key.
    try (OutputStream os = Files.newOutputStream(CaseFolder.getCaseRootSupportPath().resolve(KaryFile.DEFAULT_KARY_FILENAME))) {
      defaults.storeToXML(os, null);
    }
  }

  @AfterEach
  void restoreCaseRoot() {
    if (savedRoot == null) {
      Preferences.userNodeForPackage(SmartTypeApplication.class).remove(ApplicationSettings.KEY_CASE_ROOT_LOCATION);
    } else {
      ApplicationSettings.setCaseRootPath(savedRoot);
    }
  }

  @Test
  void newCaseListsItsKaryotypesAcrossRefresh() throws Exception {
    CaseFolder caseFolder = CaseFolder.createNewCase("Case A");
    // A case folder is recognised by its case.xml; the next test shows that a folder without one
    // is no case.
    assertTrue(Files.isReadable(root.resolve("Case A").resolve("case.xml")));
    assertEquals(List.of("Case A"), CaseFolder.getListOfCaseNames());
    assertTrue(caseFolder.getCaseProperties().containsKey("Patient"));

    Path first = caseFolder.createUniqueKaryotypeFile(null);
    Path second = caseFolder.createUniqueKaryotypeFile(null);
    // A file that is not a karyotype, which the listing must leave out.
    Files.createFile(caseFolder.getPath().resolve("notes.txt"));
    // Refreshing twice must not list any karyotype twice.
    caseFolder.refresh();
    caseFolder.refresh();

    List<Path> listed = new ArrayList<>();
    for (int i = 0; i < caseFolder.getSize(); i++) {
      listed.add(caseFolder.getElementAt(i).getPath());
    }
    // The karyotypes are listed in the order they were created, both through the list model and
    // through listKaryotypeFiles.
    assertEquals(List.of(first, second), listed);
    assertEquals(listed, caseFolder.listKaryotypeFiles());
    // createUniquePath hands out a path that does not exist yet.
    assertTrue(Files.notExists(caseFolder.createUniquePath(null)));

    // The socket import names a case by a path relative to the case root.
    assertSame(caseFolder, CaseFolder.getCaseFolder(Paths.get("Case A")));
    caseFolder.release();
    // After release, a lookup by name still finds both karyotypes on disk.
    assertEquals(2, CaseFolder.getCaseFolder("Case A").getSize());
  }

  @Test
  void folderWithoutCaseFileIsNoCase() throws Exception {
    Files.createDirectory(root.resolve("Plain"));
    // A folder without case.xml gives null whether it is named or given as a full path, and so
    // does a name with no folder.
    assertNull(CaseFolder.getCaseFolder("Plain"));
    assertNull(CaseFolder.getCaseFolder(root.resolve("Plain")));
    assertNull(CaseFolder.getCaseFolder("Missing"));
    assertEquals(List.of(), CaseFolder.getListOfCaseNames());
  }

  @Test
  void caseInformationSavedReadsBackTheSame() throws Exception {
    CaseFolder caseFolder = CaseFolder.createNewCase("Case B");
    Properties info = caseFolder.getCaseProperties();
    // Characters that XML must escape, plus a non-ASCII letter, must survive the save and reload.
    info.setProperty("Patient", "Ann <Other> & \u00e9");
    info.setProperty("Comment", "line one\nline two");
    // A snapshot taken before the save, compared after reading back.
    Properties expected = (Properties) info.clone();
    caseFolder.saveProperties();
    caseFolder.release();

    // Creating the case again, as a re-downloaded example does, keeps its information.
    assertEquals(expected, CaseFolder.createNewCase("Case B").getCaseProperties());
  }
}
