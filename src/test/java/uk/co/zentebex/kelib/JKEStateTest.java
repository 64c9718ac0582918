/*
 * Draws one synthetic bright-field image of five dark objects, then takes engine states through
 * segmentation, classification by size and a save to and load from an XML document. Each
 * transition returns a new state, so a test can compare states before and after a step.
 */
package uk.co.zentebex.kelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.zentebex.image.MultiPlane;
import uk.co.zentebex.image.Plane;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;

/** Segmentation, classification by size and the save / load of a state, as a new karyotype does. */
class JKEStateTest {

  /**
   * Filled once by drawImage and only read afterwards, so every test builds its own state from the
   * same pixels.
   */
  private static MultiPlane image;

  /** Dark bars and a dark ring (20 x 20, 6 x 6 hole) on a light ground: bright field. */
  @BeforeAll
  static void drawImage() {
    // The library must load before any state is made; a failed load stops every test here.
    assertEquals(JKELib.LibraryLoadState.loaded, JKELib.Init());
    int w = 120, h = 80;
    short[] px = new short[w * h];
    Arrays.fill(px, (short) 200);
    // Each row is x, y, width, height; the areas come to 240, 180, 120, 100, and 400 less the
    // 36-pixel hole, 364.
    int[][] rects = {{10, 10, 6, 40}, {30, 10, 6, 30}, {50, 10, 6, 20}, {70, 10, 20, 5}, {90, 40, 20, 20}};
    for (int[] r : rects) {
      for (int y = r[1]; y < r[1] + r[3]; y++) {
        for (int x = r[0]; x < r[0] + r[2]; x++) {
          // Only the last square is 20 by 20, since the block at 70 is 20 wide but 5 high; the
          // hole covers x 97 to 102 and y 47 to 52.
          boolean hole = r[2] == 20 && r[3] == 20 && x >= 97 && x < 103 && y >= 47 && y < 53;
          px[y * w + x] = (short) (hole ? 200 : 40);
        }
      }
    }
    Plane plane = new Plane(px, w, h, "counterstain");
    image = new MultiPlane();
    image.add(plane);
  }

  private static JKEState newKaryotype(int aggression) {
    JKEState kes = JKEState.newFromImage(image.getWlzArray(true), 1, JKEState.kHumanSingleDefault, null);
    return kes.repReThreshold(-1, true, aggression).repClassifyBySize();
  }

  /** Area of each object to its class. */
  private static Map<Integer, Integer> classesByArea(JKEState kes) {
    // Areas are the keys, so there is one entry per object only while the areas differ, as the
    // five here do.
    Map<Integer, Integer> m = new TreeMap<>();
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      m.put((int) kes.getNthObjectFeature(i, "area", false), kes.getNthObjectClass(i));
    }
    return m;
  }

  @Test
  void findsTheBarsAndClassifiesThemBySize() {
    JKEState segmented = JKEState.newFromImage(image.getWlzArray(true), 1, 0, null).repReThreshold(-1, true, 0);
    JKEState kes = segmented.repClassifyBySize();
    assertEquals(24, kes.getNumClasses());
    // the automatic level lies between ground and bars (inverted: 55 and 215)
    assertTrue(kes.getThresholdLevel() >= 55 && kes.getThresholdLevel() < 215, "level " + kes.getThresholdLevel());
    assertEquals(Map.of(100, 3, 120, 2, 180, 2, 240, 1, 364, 1), classesByArea(kes));
    // the receiver of a transition stays as it was
    assertEquals(Map.of(100, 0, 120, 0, 180, 0, 240, 0, 364, 0), classesByArea(segmented));
    // the ring's outline keeps its hole
    int ring = kes.getHitMetaObject(new java.awt.Point(91, 41));
    // (91, 41) lies inside the ring but off its hole; the two polygons are the outer loop and the
    // hole.
    assertEquals(2, kes.getNthMetaBoundary(ring).numPolygons());
    // (100, 50) falls in the hole, which belongs to no object.
    assertEquals(-1, kes.getHitMetaObject(new java.awt.Point(100, 50)));
    // an engine exception reaches the caller as it was thrown
    assertThrows(KELibException.class, () -> kes.getNthObjectClass(5));
  }

  @Test
  void savedStateLoadsBack() throws JDOMException {
    // (12, 12) lies inside the 6 by 40 bar at (10, 10), so exactly one object is selected.
    JKEState kes = newKaryotype(1).repSelectByMetaPoint(12, 12, false)
        .repKarotypeLayoutConfigParam(JKEState.kAlignment, JKEState.kAlignByBottom);
    KaryXMLDOM dom = new KaryXMLDOM();
    kes.addToDocument(dom);
    JKEState back = JKEState.newFromDom(dom, image.getWlzArray(true), null);
    assertEquals(kes.getThresholdLevel(), back.getThresholdLevel());
    assertEquals(1, back.getSegmentationAggressionParameter());
    assertEquals(JKEState.kAlignByBottom, back.getKaryotypeLayoutParam(JKEState.kAlignment));
    assertEquals(classesByArea(kes), classesByArea(back));
    // These checks pair objects by index, so the loaded state must keep the saved object order.
    for (int i = 0; i < kes.getNumSegObjects(); i++) {
      assertEquals(kes.getNthMetaRectangle(i), back.getNthMetaRectangle(i));
      assertEquals(kes.getNthObjectRank(i), back.getNthObjectRank(i));
      assertEquals(kes.getNthIsSelected(i), back.getNthIsSelected(i));
      assertEquals(kes.getNthImageKaryLoc(i), back.getNthImageKaryLoc(i));
    }
    assertEquals(1, back.getNumSelectedObjects());
  }

  @Test
  void badSavedObjectIsRefused() {
    // Each edit below corrupts the first saved object, and loading must refuse it.
    KaryXMLDOM dom = new KaryXMLDOM();
    newKaryotype(0).addToDocument(dom);
    Element obj = dom.getRootElement().getChild("metaFrame").getChild("object");
    obj.setAttribute("type", "3");
    assertThrows(JDOMException.class, () -> JKEState.newFromDom(dom, image.getWlzArray(true), null));
    // The type goes back to 0 so that the second refusal comes from the missing bound alone.
    obj.setAttribute("type", "0");
    obj.removeChild("bound");
    assertThrows(JDOMException.class, () -> JKEState.newFromDom(dom, image.getWlzArray(true), null));
  }
}
