package dortatia.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.ParseException;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DateFormatter;
import javax.swing.text.MaskFormatter;

/**
 * A <code>PropertiesTable</code> displays the contents of a
 * <code>PropertiesTableModel</code>.  Editors, renderers and tooltips
 * are chosen from the model's meta properties.
 * 
 */



@SuppressWarnings("serial")
class PropertiesTable extends JTable
{
  
  
  PropertiesTable(PropertiesTableModel tm) {
    super(tm);
    
    // End editing of a cell when the table loses focus.
    this.putClientProperty(
      "terminateEditOnFocusLost",
      true
    );
  }
  


  /**
   * Provides a <code>TableCellEditor</code> based on the "tags" and "format"
   * meta properties of the edited property.  Tags give a combo box; a "*" tag
   * makes it editable.  Formats "Date" and "Color" get dedicated editors,
   * any other format is used as a mask.
   * 
   * @param row
   *   The row whose value is to be edited.  From view.
   *   
   * @param column
   *   The column whose value is to be edited.  From view.
   * 
   * @delegates JTable.getCellEditor()
  */

  @Override
  public TableCellEditor getCellEditor(int row, int column) {

    // Start from the default editor for the cell.
    TableCellEditor tce = super.getCellEditor(row, column);
    // The model can be replaced through setModel, so another model type falls back to the default
    // editor.
    if (!(this.getModel() instanceof PropertiesTableModel)) return tce;
    PropertiesTableModel ptm = (PropertiesTableModel) this.getModel();
    if (ptm == null  ||  ptm.props == null  ||  ptm.metaProps == null) return tce;


    // Determine if any handcrafted values should be checked
    String propertyToEdit = ptm.getPropertyNameAtRow(convertRowIndexToModel(row));
    // Row indices are converted to the model first because the view may be sorted or filtered.
    Object value = ptm.props.get(propertyToEdit);
    String format = ptm.getMetaProperty(propertyToEdit, PropertiesTableModel.META_PROPERTY_FORMAT);
    String tagString = ptm.getMetaProperty(propertyToEdit,PropertiesTableModel.META_PROPERTY_TAGS);
    // Split on commas without trimming, so spaces stay part of each tag.
    String[] tags   = tagString == null ? null : tagString.split(",");


    // If this property has tags, edit it with a combo box.
    if (tags != null) {
      JComboBox comboBox  = new JComboBox();
      boolean editableTags = false;


      // The tags keep their listed order as combo items. A "*" anywhere in the list makes the box
      // editable.
      for (String tag : tags) {
        // A "*" tag makes the combo-box editable and is not added as an item.
        if (tag.equals("*")) {
          editableTags = true;
          comboBox.setEditable(editableTags);
        }
        else {
          comboBox.addItem(tag);
        }
      }

      // Returns at once, so a format meta property is ignored for any property that has tags.
      tce = new DefaultCellEditor(comboBox);
      return tce;
    }


    // If no combo-box tags were added, and a certain format is desired for this value,
    // create special formatters.
    if (format != null) {
      JTextField textField = null;
      // "Date" and "Color" are matched exactly and case-sensitively. Any other format is taken as
      // a MaskFormatter pattern. If that pattern fails to parse, the default editor is kept.
      if (format.equals("Date")) {
        textField = new JFormattedTextField(new DateFormatter());
        tce = new DefaultCellEditor(textField);
      }
      
      else if (format.equals("Color")) {
        tce = new ColorEditor();
      }
      
      else  try {
        MaskFormatter formatter = new MaskFormatter(format);
        textField = new JFormattedTextField(formatter);
        tce = new DefaultCellEditor(textField);
      }
      
      catch (ParseException e) {
        e.printStackTrace();
      }
      
      
      // Seeds the formatted field with the current property value. The Color editor makes no text
      // field, so it gets nothing.
      String demoText = value.toString();
     
      if (textField != null  &&  demoText != null  &&  demoText.length() > 0) {
        textField.setText(demoText);
      }
    }

    return tce;
  }



  /**
   * Uses a <code>ColorRenderer</code> for value cells whose property
   * has the "Color" format.
   * 
   * @param row
   * @param column
   * 
   * @delegates JTable.getCellRenderer
   */


  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    TableCellRenderer tcr = super.getCellRenderer(row, column);

    // Ignore non-value cells
    if (convertColumnIndexToModel(column) != 1)
      return tcr;

    // The row is converted to model order before the name lookup, since the view may be sorted.
    row = convertRowIndexToModel(row);

    if (!(getModel() instanceof PropertiesTableModel))
      return tcr;


    PropertiesTableModel ptm = (PropertiesTableModel) getModel();
    if (ptm == null || ptm.props == null || ptm.metaProps == null)
      return tcr;


    // If this row is a property that is a rendered color value
    String propertyToRender = ptm.getPropertyNameAtRow(row);
    String format = ptm.getMetaProperty(propertyToRender, PropertiesTableModel.META_PROPERTY_FORMAT);
    if (format != null  &&  format.equals("Color")) {
      tcr = new ColorRenderer(true);
    }

    return tcr;
  }



  /**
   * Provides the "desc" meta property of the hovered property as tooltip,
   * falling back to the default tooltip.
   * 
   * @param e
   * 
   * @delegates JTable.getToolTipText()
   */
  


  @Override
  public String getToolTipText(MouseEvent e) {
    String tip = null;

    if (!(getModel() instanceof PropertiesTableModel))
      return super.getToolTipText(e);


    PropertiesTableModel ptm = (PropertiesTableModel) getModel();
    if (ptm == null || ptm.props == null || ptm.metaProps == null)
      return super.getToolTipText(e);


    // Determine which property name is actually being hovered over.
    Point p = e.getPoint();
    int row = rowAtPoint(p);
    // rowAtPoint gives -1 below the last row. That case returns no tooltip at all rather than the
    // default.
    if (row < 0 || row >= getRowCount())
      return null;

    row = convertRowIndexToModel(row);
    String propertyWithTip = ptm.getPropertyNameAtRow(row);


    // Access tooltip information encoded in meta properties
    tip = ptm.getMetaProperty(propertyWithTip, PropertiesTableModel.META_PROPERTY_DESCRIPTION);

    // Properties without a "desc" meta property show the default tooltip.
    return (tip == null ? super.getToolTipText(e) : tip);
  }

}
