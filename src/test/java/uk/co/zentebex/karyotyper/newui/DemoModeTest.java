package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.karyotyper.ProgramFixture;

/** Without a security database the program runs in demo mode: it is not authorised and saves nothing. */
class DemoModeTest extends ProgramFixture {

  @Test
  void notAuthorisedSoTheEditorRefusesToSave() throws Exception {
    KaryotypeEditor editor = importBars("Demo", 50, 40, 30, 20);
    assertFalse(SmartTypeApplication.getInstance().checkIsAuthorised(null, new Date()));

    Path copy = editor.getPath().resolveSibling("copy.kry");
    assertEquals(STString.getString("title.error"), answerDialog(() -> editor.handleSaveAs(copy), "OK"));
    assertFalse(Files.exists(copy));
  }
}
