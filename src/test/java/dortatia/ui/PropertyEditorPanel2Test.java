/*
 * Tests PropertyEditorPanel2. A property marked "Color" by its ".format" entry in the second
 * Properties is saved as #AARRGGBB and follows edits in its hex field. An edit survives a filter
 * that rebuilds the rows, and setProperties while rows are filtered restores every key.
 */
package dortatia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PropertyEditorPanel2Test {

  @Test
  void colourPropertyKeepsItsColour() {
    Properties props = new Properties();
    // Six hex digits carry no alpha, and the value is saved as opaque "#FF00FF00". The eight-digit
    // "0x80ff0000" keeps its 0x80 alpha.
    props.setProperty("selectionColor", "0x00ff00");
    props.setProperty("dropFillColor", "0x80ff0000");
    // An empty value comes back as opaque white, "#FFFFFFFF".
    props.setProperty("emptyColor", "");
    Properties meta = new Properties();
    meta.setProperty("selectionColor.format", "Color");
    meta.setProperty("dropFillColor.format", "Color");
    meta.setProperty("emptyColor.format", "Color");

    PropertyEditorPanel2 panel = new PropertyEditorPanel2(props, meta, false);
    Properties saved = panel.getProperties(null);
    assertEquals("#FF00FF00", saved.getProperty("selectionColor"));
    assertEquals("#80FF0000", saved.getProperty("dropFillColor"));
    assertEquals("#FFFFFFFF", saved.getProperty("emptyColor"));

    // An edit in the hex field is what is saved.
    JFormattedTextField field = Utilities.findComponent(panel, c -> c instanceof ColorLabel2).stream()
        .map(c -> ((ColorLabel2) c).textField).filter(f -> f.getText().equals("#FF00FF00"))
        .findFirst().get();
    // getProperties reads the text set on the formatted field with no commit step.
    field.setText("#FF0000FF");
    assertEquals("#FF0000FF", panel.getProperties(null).getProperty("selectionColor"));
  }

  @Test
  void anEditOutlivesTheFilterAndRevertKeepsEveryKey() {
    Properties props = new Properties();
    props.setProperty("alpha", "1");
    props.setProperty("beta", "2");
    props.setProperty("gamma", "3");
    PropertyEditorPanel2 panel = new PropertyEditorPanel2(props, new Properties(), true);
    // The filter field is the text field that has key listeners.
    JTextField filter = textField(panel, f -> f.getKeyListeners().length > 0);
    textField(panel, f -> f.getText().equals("1")).setText("100");

    // typing in the filter rebuilds the rows
    filter.setText("be");
    // rebuild is called directly because setText fires no key events for the filter's listener.
    panel.rebuild();
    filter.setText("");
    panel.rebuild();
    // With "be" only beta is shown. After clearing the filter, alpha still holds "100", so edits
    // are kept apart from the rows.
    assertEquals("100", panel.getProperties(null).getProperty("alpha"));

    // Revert while the rows are filtered
    filter.setText("be");
    panel.rebuild();
    // Reverting to props while only beta is shown must still give back all three keys.
    panel.setProperties(props);
    assertEquals(props, panel.getProperties(null));
  }

  private static JTextField textField(PropertyEditorPanel2 panel, Predicate<JTextField> test) {
    // Takes the first matching text field under the panel; get() throws if there is none.
    return Utilities.findComponent(panel, c -> c instanceof JTextField && test.test((JTextField) c)).stream()
        .map(c -> (JTextField) c).findFirst().get();
  }
}
