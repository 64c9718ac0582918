package dortatia.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * A TableModel based on java.util.Properties. Rows can be
 * in an arbitrary order.
 * 
 *
 */
@SuppressWarnings("serial")
class PropertiesTableModel extends DefaultTableModel {
    /**
     * Meta property names are suffixes. getMetaProperty looks them up as propertyName + "." +
     * suffix, e.g. "scan.dicom.tab.files.tags".
     */
    static final String META_PROPERTY_CLASS = "class";
    static final String META_PROPERTY_DESCRIPTION = "desc";
    static final String META_PROPERTY_FORMAT = "format";
    static final String META_PROPERTY_TAGS = "tags";
    static final String META_PROPERTY_DEFAULT = "default";
    static final String META_PROPERTY_READ_ONLY = "readOnly";
    static final String META_PROPERTY_ORDER = "order";
    
    
    Properties props;
    
    
    Properties metaProps;
    
    
    /**
     * Row order: one entry per key of props, in the iteration order of its key set. Each key must
     * be a String, or setProperties fails on the cast.
     */
    ArrayList<String> keys = new ArrayList<String>();
    
    
    /**
     * Constructor.
     * 
     * @param props - The properties to display
     * @param metaProps - Properties for metadata that describe the underlying Properties data
     */
    public PropertiesTableModel(Properties props, Properties metaProps) {
        setProperties(props);
        this.metaProps = metaProps;
    }
    
    
    /**
     *	Change the data for the table model to the given Properties object.
     *
     */
    public void setProperties(Properties props) {
        this.props = props;
        
        keys.clear();
        
        if (props != null) {
            for (Object key : props.keySet()) {
                keys.add((String)key);
            }
        }
        // keys is a snapshot. getRowCount reads props.size() while rows come from keys, so keys
        // must only be added or removed through setProperties.
        fireTableDataChanged();
    }
    
    
    /**
     * Implements Table Model Interface
     */
    public int getColumnCount() {
        return 2;
    }
    
    
    /**
     * Implements Table Model Interface
     */
    public Class<?> getColumnClass(int column) {
        return String.class;
    }
    
    
    /**
     * Implements Table Model Interface
     */
    public String getColumnName(int column) {
        return (column==0? "Name" : "Value");
    }
    
    
    /**
     * Implements Table Model Interface
     */
    public int getRowCount() {
        return (props == null? 0 : props.size());
    }
    
    
    /**
     * Implements Table Model Interface
     */
    public Object getValueAt(int row, int column) {
    	assert column==0 || column==1;
        if (column==0)
            return keys.get(row);
        return props.get(keys.get(row));
    }
    
    
    /**
     * Implements Table Model Interface
     */
    public boolean isCellEditable(int row, int column) {
    	if (column != 1)
    		return false;
    	
    	String propertyName = getPropertyNameAtRow(row);
    	
    	String readOnlyString = getMetaProperty(propertyName, META_PROPERTY_READ_ONLY);
    	// A property is read-only only when its meta value is "true", in any case. A missing value
    	// leaves it editable.
    	boolean readOnly = Boolean.parseBoolean(readOnlyString);

    	return !readOnly;
    }
    
    
    /** 
     * Implements Table Model Interface
     */
    @SuppressWarnings("unchecked")
	public void setValueAt(Object aValue, int row, int column) {
    	String valueStr = "";
    	if (column == 1) {
	    	// Alpha is dropped and the hex is not zero-padded. Red is stored as "0xff0000", while
	    	// Color(0, 0, 255) becomes "0xff".
	    	if (aValue instanceof Color)
	            valueStr = "0x" + Integer.toHexString(((Color)aValue).getRGB() & 0xffffff);
	        else
	        	valueStr = String.valueOf(aValue);
	        // The value is always stored as a String, whatever type it had before.
	        props.put(keys.get(row), valueStr);
	        fireTableCellUpdated(row, column);
    	}
    }


    /**
     * Returns the name of the property in the given model row, or null if
     * the row is out of range.
     * 
     * @param row - A model row
     * @return The name of the property in that row.
     */


    String getPropertyNameAtRow(int row) {
    	return row >= 0 && row < this.keys.size() ? this.keys.get(row) : null;
    }


    /**
     * Returns a meta property for a given property.
     * 
     * @param propertyName - Example: scan.dicom.tab.files
     * @param metaPropertyNameExtension - Example: tags (for .tags suffix)
     * @return
     */
    String getMetaProperty(String propertyName, String metaPropertyNameExtension) {
    	// For example, "scan.dicom.tab.files" with "tags" reads "scan.dicom.tab.files.tags".
    	return this.metaProps == null ? null : this.metaProps.getProperty(propertyName + "." + metaPropertyNameExtension);
    }
}
