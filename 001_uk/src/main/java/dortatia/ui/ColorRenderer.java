package dortatia.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a colour property cell as a swatch of its colour. Values are Colors or strings such as
 * "0x55ff0000" (alpha used only when the top byte is non-zero).
 */
public class ColorRenderer extends JLabel implements TableCellRenderer {

  private static final long serialVersionUID = 1L;

  private final boolean isBordered;


  public ColorRenderer(boolean isBordered) {
    this.isBordered = isBordered;
    setOpaque(true);
  }


  /**
   * @return the colour the value holds, or null if it holds none
   */
  static Color decodeColor(Object value) {
    if (value instanceof Color)
      return (Color) value;
    if (value == null)
      return null;

    try {
      int c = Long.decode(value.toString().trim()).intValue();
      return new Color(c, c >>> 24 > 0);
    }
    catch (NumberFormatException e) {
      return null;
    }
  }


  @Override
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    Color color = decodeColor(value);

    // A value that is no colour is shown as its text on the table's background.
    setText(color == null && value != null ? value.toString() : null);
    setBackground(color == null ? table.getBackground() : color);

    if (isBordered) {
      Color borderColor = isSelected ? table.getSelectionBackground() : table.getBackground();
      setBorder(BorderFactory.createMatteBorder(2, 5, 2, 5, borderColor));
    }

    if (color != null)
      setToolTipText(String.format("RGB %d, %d, %d alpha %d", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha()));
    else
      setToolTipText(null);

    return this;
  }
}
