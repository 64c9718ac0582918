package uk.co.zentebex.options;

/**
 * Class defining a Boolean option for JID. The option is displayed as a label
 * and a check-box.
 */
public class BooleanOption extends Option {

	/**
	 * Constructs a Boolean option. This option is displayed in a dialog box
	 * using a combination of its label and a check-box
	 * 
	 * @param id
	 *            Internal ID used to specify the option
	 * @param label
	 *            Text label displayed in the UI before the check-box
	 * @param value
	 *            Initial value (true or false)
	 * @param enabled
	 *            If true then the check-box is editable - if false it is greyed
	 *            out and cannot be modified
	 */
	public BooleanOption(String id, String label, boolean value, boolean enabled) {
		// Stored as the literal strings "true" and "false", because getValue() tests only for an
		// exact "true".
		super(EOptionType.booleanOption, id, label, value ? "true" : "false",
				enabled);
	}

	/**
	 * "Modifying" constructor - takes an existing BooleanOption object and sets
	 * a new value - all other properties are the same. If the Option object is
	 * not a BooleanOption, then nothing happens.
	 * 
	 * @param o
	 * @param value
	 */
	public BooleanOption(Option o, boolean value) {
		super(o);
		// If o is another Option subclass, the copy keeps o's type and value, and the value
		// argument is ignored.
		if (o instanceof BooleanOption)
			mValue = value ? "true" : "false";
	}

	/**
	 * Returns boolean value of this option
	 * 
	 * @return true/false value of option
	 */
	public boolean getValue() {
		// Any other string reads as false, including null and "TRUE", since the comparison is
		// exact and case-sensitive.
		return "true".equals(getStringValue());
	}
}
