package dortatia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a colour property cell: the cell becomes a button in the current colour that opens a
 * colour chooser. The value given back is a Color (the table model stores it as a string).
 */
public class ColorEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

  private static final long serialVersionUID = 1L;

  private final JButton button = new JButton();

  private Color currentColor;


  public ColorEditor() {
    button.setBorderPainted(false);
    button.addActionListener(this);
  }


  /**
   * Opens the chooser; OK ends the edit with the chosen colour, Cancel leaves the cell unchanged.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    Color chosen = JColorChooser.showDialog(button, "Choose Color", currentColor);

    if (chosen == null) {
      fireEditingCanceled();
    }
    else {
      currentColor = chosen;
      fireEditingStopped();
    }
  }


  @Override
  public Object getCellEditorValue() {
    return currentColor;
  }


  @Override
  public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column) {
    currentColor = ColorRenderer.decodeColor(value);
    if (currentColor == null)
      currentColor = Color.WHITE;

    button.setBackground(currentColor);
    return button;
  }
}
