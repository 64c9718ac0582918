package dortatia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

class PropertyEditorPanel2Test {

  @Test
  void colourPropertyKeepsItsColour() {
    Properties props = new Properties();
    props.setProperty("selectionColor", "0x00ff00");
    props.setProperty("dropFillColor", "0x80ff0000");
    Properties meta = new Properties();
    meta.setProperty("selectionColor.format", "Color");
    meta.setProperty("dropFillColor.format", "Color");

    PropertyEditorPanel2 panel = new PropertyEditorPanel2(props, meta, false);
    Properties saved = panel.getProperties(null);
    assertEquals("#FF00FF00", saved.getProperty("selectionColor"));
    assertEquals("#80FF0000", saved.getProperty("dropFillColor"));

    // An edit in the hex field is what is saved.
    JFormattedTextField field = Utilities.findComponent(panel, c -> c instanceof ColorLabel2).stream()
        .map(c -> ((ColorLabel2) c).textField).filter(f -> f.getText().equals("#FF00FF00"))
        .findFirst().get();
    field.setText("#FF0000FF");
    assertEquals("#FF0000FF", panel.getProperties(null).getProperty("selectionColor"));
  }
}
