package uk.co.zentebex.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/** The render settings of an imported image, saved into a karyotype document and read back. */
class RenderImageDescTest {

  @Test
  void twoFrameImageKeepsFrameNumbersThroughDocument() throws Exception {
    // Plane descriptions as an imported TIFF carries them in its Info lines.
    List<ImageDescription> descs = List.of(
        ImageDescription.createFromString("Dapi tint = (0,0,255) enabled counterstain frame = 1/2"),
        ImageDescription.createFromString("Fitc tint = (0,255,0) enabled frame = 2/2"));
    RenderImageDesc rd = RenderImageDesc.create(descs, descs.size(),
        RenderImageDesc.kImageSenseBackgroundLo, RenderImageDesc.kImageSenseBackgroundLo);
    Document doc = new Document(new Element("karyotype"));
    rd.addToDocument(doc);

    RenderImageDesc back = new RenderImageDesc(doc, false);
    assertEquals(2, back.getNumFrames());
    Document again = new Document(new Element("karyotype"));
    back.addToDocument(again);
    List<String> frames = again.getRootElement().getChild("renderparams").getChildren("planeparams")
        .stream().map(e -> e.getAttributeValue("framenum")).toList();
    assertEquals(List.of("1", "2"), frames);
  }
}
