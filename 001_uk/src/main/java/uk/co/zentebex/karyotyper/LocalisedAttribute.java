package uk.co.zentebex.karyotyper;

public class LocalisedAttribute {

	/** attribute ID or name. */
	public String name = "";
	/** attribute display name. */
	public String label = "";
	/** attribute display value. */
	public String value = "";
	
	/**
	 * Create a localised attribute.
	 * @param ID, the ID or name of the attribute.
	 * @param label, the displayed name of the attribute.
	 * @param value, the display value of the attribute.
	 */
	public LocalisedAttribute(String ID, String label, String value){
		// Null arguments become empty strings, so these fields are never null after this
		// constructor.
		name = (ID==null?"":ID);
		this.label = (label==null?"":label);
		this.value = (value==null?"":value);
	}
	
	/**
	 * attr must be non-null. Its fields are copied by reference.
	 */
	public LocalisedAttribute(LocalisedAttribute attr){
		name = attr.name;
		label = attr.label;
		value = attr.value;
	}
	
}
