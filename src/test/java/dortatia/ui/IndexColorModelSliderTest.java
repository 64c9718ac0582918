package dortatia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** The slider of the low and high ends of a colour map, as its demo window shows it. */
class IndexColorModelSliderTest {

  @Test
  void aVerticalSlidersHandleIsDraggedAlongItsHeight() {
    IndexColorModelSlider slider = new IndexColorModelSlider(IndexColorModelSlider.VERTICAL, null, 0, 255, 0, 50, 200, 256);
    slider.setSize(30, 256);
    // the high handle sits 200 up from the bottom; it is pressed there and dragged down to 100
    slider.mousePressed(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, 0, 15, 56, 1, false, MouseEvent.BUTTON1));
    slider.mouseDragged(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, 0, 15, 156, 1, false, MouseEvent.NOBUTTON));
    assertEquals(100, slider.getHigh(), 0.01);
    assertEquals(50, slider.getLow(), 0.01);
  }
}
