/*
 * Checks that the default shipped M-FISH config can be read, written into a karyotype document and
 * read back unchanged, and that image planes can then be matched to its fluors by name. Also
 * checks that a missing config and a malformed one fail with different exceptions.
 */
package uk.co.zentebex.mfish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.IndexColorModel;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import uk.co.zentebex.image.RenderImageDesc;

/** The M-FISH configurations shipped with the program and the copy kept in a karyotype document. */
class MFISHConfigTest {

  @Test
  void shippedConfigSurvivesDocumentAndMatchesPlanesByName() throws Exception {
    String name = MFISHConfig.getDefaultConfigName();
    assertTrue(MFISHConfig.getAllConfigNames().contains(name));
    assertTrue(MFISHConfig.configExists(name));
    MFISHConfig mfc = MFISHConfig.read(name);

    // as KaryState.addToDocument and the KaryState(dom, ...) constructor do
    Document doc = new Document(new Element("karyotype"));
    Element mfishEl = new Element("MFISH");
    doc.getRootElement().addContent(mfishEl);
    mfc.addToDocument(mfishEl);
    MFISHConfig back = MFISHConfig.readXML(doc.getRootElement().getChild("MFISH"));

    assertEquals(name, back.getName());
    assertEquals(mfc.getProtocolTable(), back.getProtocolTable());
    assertEquals(5, back.getNumAnalysisFluors());
    IndexColorModel cm = mfc.getColorModel(), cmBack = back.getColorModel();
    // All 256 colour-map entries must match, and classes 1 to 24 must each have a colour other
    // than opaque black.
    for (int i = 0; i < 256; i++) {
      assertEquals(cm.getRGB(i), cmBack.getRGB(i), "colour " + i);
      if (i >= 1 && i <= 24) assertNotEquals(0xff000000, cm.getRGB(i), "class " + i + " has no colour");
    }

    // A six-plane image, counterstain first, the fluor planes in reverse order of the config.
    RenderImageDesc rd = RenderImageDesc.create(null, 6, RenderImageDesc.kImageSenseBackgroundLo,
        RenderImageDesc.kImageSenseBackgroundLo).repAssignCounterstainPlane(0);
    // Fluor f is named on plane 5 - f, upper-cased and with a leading space, so the match must
    // ignore case and that space; fluor 0 lands on plane 5 and fluor 4 on plane 1.
    for (int f = 0; f < 5; f++) {
      rd = rd.repPlaneName(5 - f, " " + back.getAnalysisFluor(f).getName().toUpperCase());
    }
    assertArrayEquals(new int[] {5, 4, 3, 2, 1}, rd.repAllocFluorPlaneIndices(back).getFluorToPlaneMapping());
  }

  @Test
  void missingOrMalformedConfigIsReported() {
    assertFalse(MFISHConfig.configExists("NoSuchConfig"));
    // A null name is answered with false rather than an exception.
    assertFalse(MFISHConfig.configExists(null));
    assertThrows(MFISHConfig.InvalidFileRead.class, () -> MFISHConfig.read("NoSuchConfig"));
    assertThrows(MFISHConfig.InvalidXMLRead.class, () -> MFISHConfig.read("Malformed"));
  }
}
