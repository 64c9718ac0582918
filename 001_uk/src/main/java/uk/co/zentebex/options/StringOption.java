package uk.co.zentebex.options;

/**
 * String values displayed in a dialog box as a text edit box.
 */
public class StringOption extends Option {

	private int mNumDisplayChars;

	/**
	 * Constructor taking an id and label - the label is displayed next to the
	 * text edit box for the string value
	 * 
	 * @param id
	 *            text ID for the option
	 * @param label
	 *            This is the label displayed next to the UI text edit field
	 * @param value
	 *            This is the initial string value
	 * @param enabled
	 *            If false the interface is disabled for this option
	 * @param numDisplayChars
	 *            The number of characters to display in the text edit box.
	 *            This is used to limit the size of the dialog
	 */
	public StringOption(String id, String label, String value, boolean enabled,
			int numDisplayChars) {
		super(EOptionType.StringOption, id, label, value, enabled);
		// Used as the JTextField column count, so it sets width, not a length limit.
		mNumDisplayChars = numDisplayChars;
	}

	/**
	 * The "modifying" constructor allows a new StringOption object to be
	 * constructed from an existing one, but with a modified value. If the
	 * Option passed is not a StringOption, then an invalid Option is returned.
	 * 
	 * @param o
	 *            Option to be used to construct new StringOption,
	 * @param value
	 *            This is the new string value for the Option
	 */
	public StringOption(Option o, String value) {
		super(o);
		// If o is not a StringOption, the value is ignored and mNumDisplayChars stays 0.
		if (o instanceof StringOption) {
			mValue = value;
			// Copied here because Option(Option) copies only the base fields.
			mNumDisplayChars = ((StringOption) o).mNumDisplayChars;
		}
	}

	/**
	 * Returns string value of this option.
	 * 
	 * @return string value of option
	 */
	public String getValue() {
		return getStringValue();
	}

	/**
	 * Return number of characters to display in edit
	 * 
	 * @return Number of characters for option to be displayed in text edit
	 */
	public int getNumDisplayChars() {
		return mNumDisplayChars;
	}

}
