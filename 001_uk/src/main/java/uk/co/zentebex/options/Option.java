package uk.co.zentebex.options;

import javax.swing.JComponent;

/**
 * Abstract class containing common data elements for JID options. This
 * generalises the representation of JID options of different types. Classes
 * BooleanOption, IntOption, StringOption and ListOption (Combo-box) customise
 * this and provide their own specific methods
 */
public abstract class Option {

	/**
	 * Enumeration indicating the type of this option (Boolean option (check
	 * box), string option (text edit), integer value (text edit) or list
	 * option (combo-box))
	 */
	public enum EOptionType {
		/**
		 * OptionsDialog dispatches on the subclass with instanceof, not on this type.
		 */
		booleanOption, IntOption, StringOption, ListOption
	}

	private String mID;

	private String mLabel;

	/**
	 * Protected so that the modifying constructors in subclasses can overwrite the value copied by
	 * Option(Option).
	 */
	protected String mValue;

	private EOptionType mOptionType;

	/**
	 * Null until OptionsDialog builds a control for this option.
	 */
	private JComponent mUIItem;

	private boolean mIsEnabled;

	private String mTooltip;

	/**
	 * Constructs a general option (only - useful for common functionality in
	 * subclasses).
	 * 
	 * @param optionType
	 *            This is the type of option - boolean (with check-box), string
	 *            (displayed with a text edit box), number (integer, displayed
	 *            as a text edit box) or a list option (displayed as a combo
	 *            box)
	 * @param id
	 *            Internal ID used to specify the option
	 * @param label
	 *            Text label displayed in the UI for this option
	 * @param value
	 *            Initial value as a string
	 * @param enabled
	 *            If true then the option is editable - if false it is greyed
	 *            out and cannot be modified
	 */
	public Option(EOptionType optionType, String id, String label, String value,
			boolean enabled) {
		mOptionType = optionType;
		mID = id;
		mLabel = label;
		mValue = value;
		mUIItem = null;
		mIsEnabled = enabled;
		mTooltip = null;
	}

	/**
	 * Constructs a general option (only - useful for common functionality in
	 * subclasses) with a tool-tip.
	 * 
	 * @param optionType
	 *            This is the type of option - boolean (with check-box), string
	 *            (displayed with a text edit box), number (integer, displayed
	 *            as a text edit box) or a list option (displayed as a combo
	 *            box)
	 * @param id
	 *            Internal ID used to specify the option
	 * @param label
	 *            Text label displayed in the UI for this option
	 * @param value
	 *            Initial value as a string
	 * @param enabled
	 *            If true then the option is editable - if false it is greyed
	 *            out and cannot be modified
	 * @param tooltip
	 *            Text displayed as a tool-tip on hover
	 */
	public Option(EOptionType optionType, String id, String label, String value,
			boolean enabled, String tooltip) {
		// The tooltip is set after delegating, because the five-argument constructor resets it to
		// null.
		this(optionType, id, label, value, enabled);
		mTooltip = tooltip;
	}

	/**
	 * Copy constructor
	 * 
	 * @param o
	 *            Option containing data to be copied into this option
	 */
	public Option(Option o) {
		mOptionType = o.mOptionType;
		mID = o.mID;
		mLabel = o.mLabel;
		mValue = o.mValue;
		// The copy refers to the same Swing control as o, not a new one.
		mUIItem = o.mUIItem;
		mIsEnabled = o.mIsEnabled;
		mTooltip = o.mTooltip;
	}

	/**
	 * Called when the options are set; does nothing here and may be
	 * overridden by individual options
	 */
	public void setOption() {
	}

	/**
	 * Set the string value of the option. This should be in the form required -
	 * for BooleanOption should be "true" or "false"; for ListOption, should be
	 * the string item in the list to select (e.g. surname); for IntOption
	 * should be the string form of the number (e.g. "30000")
	 * 
	 */
	public void setStringValue(String value) {
		// No check against the option type, so an IntOption given non-numeric text fails only
		// later, in getValue().
		mValue = value;
	}

	/**
	 * Get option type - returns options of type BooleanOption, IntOption,
	 * StringOption or ListOption
	 * 
	 * @return Type of option
	 */
	public EOptionType getOptionType() {
		return mOptionType;
	}

	/**
	 * Returns an internal identifier (string) for the option.
	 * 
	 * @return string identifier.
	 */
	public String getID() {
		return mID;
	}

	/**
	 * Returns the label displayed in the UI to the left of the combo-box
	 * 
	 * @return Label of combo-box
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Get current value of option as a string
	 * 
	 * @return Value of Option
	 */
	public String getStringValue() {
		return mValue;
	}

	/**
	 * Returns true if the option is enabled (that is, if it's value can be set
	 * by the UI)
	 * 
	 * @return true if the option is enabled, else false
	 */
	public boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * The UI used to set the value displayed for option in the UI - updated
	 * directly
	 * 
	 * @param item
	 *            This is the UI item which displays the value. For
	 *            BooleanOption this is JCheckBox, for StringOption this is
	 *            JTextField, for IntOption this is JTextField and for
	 *            ListOption this is JComboBox
	 */
	public void setUIItem(JComponent item) {
		// getDialogValues casts this to the control type for the subclass: JCheckBox for
		// BooleanOption, JTextField for StringOption and IntOption, JComboBox for ListOption. Any
		// other type throws ClassCastException there.
		mUIItem = item;
	}

	/**
	 * Returns the UI control associated with this option.
	 * 
	 * @return UI control, or null if none has been set
	 */
	public JComponent getUIItem() {
		return mUIItem;
	}

	/**
	 * This method is called when an option changes in the interface. In the dialog, if an option is changed, this method in its object representation
	 * is called
	 */
	public void optionChanged() {
	}

	/**
	 * Get tool-tip if specified. Currently only supported for combo-box options
	 * 
	 * @return Tool-tip (hover text) for the UI associated with the option
	 */
	public String getTooltip() {
		return mTooltip;
	}

	/**
	 * The tooltip and the UI item are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Option[");

		sb.append("ID:" + mID);
		sb.append(",Label:" + mLabel);
		sb.append(",Value:" + mValue);
		sb.append(",OptionType:" + mOptionType);
		sb.append(",IsEnabled:" + mIsEnabled);

		sb.append("]");

		return sb.toString();
	}
}
