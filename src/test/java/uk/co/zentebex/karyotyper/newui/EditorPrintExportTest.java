/*
 * Tests the editor's picture export, its print template and page setup, and an actual print.
 * Export runs with the editor's static save dialog replaced by one that never shows, so the
 * offered name is kept and the files land in the export location, set to the test root. Printing
 * goes through the default printer, and the test polls the user's PDF folder for a new file and
 * deletes what it finds. The last test saves a landscape A4 page format and reads its paper back.
 */
package uk.co.zentebex.karyotyper.newui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.karyotyper.ApplicationSettings;

/**
 * The editor's export of the karyotype and the metaphase as pictures, and its printing: the
 * template chosen, the page set up and a page printed to the machine's PDF printer.
 */
class EditorPrintExportTest extends EditorFixture {

  @Test
  void exportWritesTheKaryotypeAndTheMetaphaseAsPng() throws Exception {
    KaryotypeEditor editor = importShown("Export", drawing());
    ApplicationSettings.setExportLocation(root.toString());
    // the user saves under the name the export dialog offers
    KaryotypeEditor.saveFileDialog = onEdt(() -> new FileDialog(editor) {
      @Override
      public void setVisible(boolean b) {
      }
    });
    try {
      run(editor.exportKaryotypeAction);
      run(editor.exportMetaphaseAction);
    } finally {
      // Cleared in finally so the static field does not carry this stub into other tests.
      KaryotypeEditor.saveFileDialog = null;
    }
    // Each exported file is named after the document file, then a space, then "Kary.png" or
    // "Meta.png".
    String name = editor.getPath().getFileName() + " ";
    BufferedImage kary = ImageIO.read(root.resolve(name + "Kary.png").toFile());
    assertEquals(kes(editor).getKarySize(), new Dimension(kary.getWidth(), kary.getHeight()));
    BufferedImage meta = ImageIO.read(root.resolve(name + "Meta.png").toFile());
    assertEquals(new Dimension(200, 150), new Dimension(meta.getWidth(), meta.getHeight()));
    // (12, 40) is inside bar 0 and must be dark; (90, 60) is background between the bars and the
    // ring and must stay light.
    assertTrue((meta.getRGB(12, 40) & 0xFF) < 100 && (meta.getRGB(90, 60) & 0xFF) > 150);
  }

  static List<Path> pdfs(Path folder) throws Exception {
    // A missing folder counts as empty, so the snapshot works before the printer has created it.
    if (!Files.isDirectory(folder)) {
      return List.of();
    }
    try (Stream<Path> files = Files.list(folder)) {
      return files.filter(f -> f.toString().endsWith(".pdf")).collect(Collectors.toList());
    }
  }

  @Test
  void printsAPageWithTheChosenTemplateOnThePageSetUp() throws Exception {
    KaryotypeEditor editor = importShown("Print", drawing());
    answerDialog(choose(editor.printTemplateAction), "OK");
    onEdt(() -> null); // the job goes on once its dialog has closed
    assertEquals("standard.xml", ApplicationSettings.getPrintTemplateName(null));

    answerDialog(choose(editor.pageFormatAction), "OK");
    onEdt(() -> null);
    PageFormat page = KaryotypeEditor.loadPageFormat();
    assertNotNull(page);
    // The saved imageable width must match the default page's width to within one point.
    assertEquals(PrinterJob.getPrinterJob().defaultPage().getImageableWidth(), page.getImageableWidth(), 1);

    // cups-pdf writes what is printed to the PDF printer into the PDF folder of the user's home
    Path folder = Path.of(System.getProperty("user.home"), "PDF");
    List<Path> before = pdfs(folder);
    answerDialog(choose(editor.printAction), "Print");
    List<Path> added = List.of();
    // Polls every 100 ms for up to 30 s for a PDF not seen before and over 1000 bytes, so a file
    // still too small is not yet taken.
    for (int i = 0; i < 300 && added.isEmpty(); i++) {
      Thread.sleep(100);
      added = pdfs(folder).stream().filter(f -> !before.contains(f) && f.toFile().length() > 1000)
          .collect(Collectors.toList());
    }
    // Cleans up the printed files before asserting, so nothing is left behind in the home folder.
    for (Path f : added) {
      Files.deleteIfExists(f);
    }
    assertFalse(added.isEmpty(), "no page printed into " + folder);
  }

  @Test
  void aLandscapePageFormatIsReadBackOnItsOwnPaper() {
    Paper a4 = new Paper();
    a4.setSize(595, 842);
    // Margins of 36 left, 54 top, 72 right and 90 bottom give an imageable area 487 wide and 698
    // high.
    a4.setImageableArea(36, 54, 595 - 36 - 72, 842 - 54 - 90);
    PageFormat landscape = new PageFormat();
    landscape.setPaper(a4);
    landscape.setOrientation(PageFormat.LANDSCAPE);
    KaryotypeEditor.savePageFormat(landscape);

    // Paper is read in its own portrait terms, 595 by 842, even though the format was landscape.
    Paper paper = KaryotypeEditor.loadPageFormat().getPaper();
    assertEquals(595, paper.getWidth(), 0.01);
    assertEquals(842, paper.getHeight(), 0.01);
    assertEquals(36, paper.getImageableX(), 0.01);
    assertEquals(54, paper.getImageableY(), 0.01);
    assertEquals(595 - 36 - 72, paper.getImageableWidth(), 0.01);
    assertEquals(842 - 54 - 90, paper.getImageableHeight(), 0.01);
  }
}
