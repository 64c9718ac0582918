/*
 * Checks that a MultiActionButton holding two actions shows its border at the very corners. It
 * paints the button into an image of the same size and reads the corner pixels.
 */
package dortatia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

/** The editor's tool buttons that hold several actions. */
class MultiActionButtonTest {

  @Test
  void borderIsPaintedAroundTheButtonAfterThePopupMark() {
    Action[] actions = {action("Cut"), action("Polygon cut")};
    MultiActionButton button = new MultiActionButton(actions);
    button.setBorder(new LineBorder(Color.MAGENTA));
    // The size is set directly because no layout runs. The image matches it, so pixel (39,29) is
    // the button's bottom-right corner.
    button.setSize(40, 30);
    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    button.paint(g);
    g.dispose();
    // A one-pixel LineBorder covers the outermost pixels, so magenta at both corners means nothing
    // painted later covered the border.
    assertEquals(Color.MAGENTA.getRGB(), image.getRGB(0, 0));
    assertEquals(Color.MAGENTA.getRGB(), image.getRGB(39, 29));
  }

  private static Action action(String name) {
    // actionPerformed does nothing; the test needs only the names.
    return new AbstractAction(name) {
      @Override
      public void actionPerformed(ActionEvent e) {
      }
    };
  }
}
