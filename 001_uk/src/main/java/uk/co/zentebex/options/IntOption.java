package uk.co.zentebex.options;

/**
 * Class defining an integer value option for JID. The option is displayed as a
 * label and a text edit field.
 */
public class IntOption extends Option {

	/**
	 * Constructs an integer option. This option is displayed in a dialog box
	 * using a combination of its label and a text field edit box
	 * 
	 * @param id
	 *            Internal ID used to specify the option
	 * @param label
	 *            Text label displayed in the UI before the edit string box
	 * @param value
	 *            Initial value
	 * @param enabled
	 *            If true then the string is editable - if false it is greyed
	 *            out and cannot be modified
	 */
	public IntOption(String id, String label, int value, boolean enabled) {
		// Held as a decimal string, for example -5 becomes "-5", because the base class stores
		// every value as text.
		super(EOptionType.IntOption, id, label, Integer.valueOf(value)
				.toString(), enabled);
	}

	/**
	 * The "modifying" constructor allows a new IntOption object to be
	 * constructed from an existing one, but with a modified value. If the
	 * Option passed is not an IntOption, then an invalid Option is returned.
	 * 
	 * @param o
	 * @param value
	 */
	public IntOption(Option o, int value) {
		super(o);

		// If o is not an IntOption, the copy keeps o's type and value, and the value argument is
		// ignored.
		if (o instanceof IntOption)
			mValue = Integer.valueOf(value).toString();
	}

	/**
	 * Returns integer value of this option.
	 * 
	 * @return integer value of option
	 */
	public int getValue() {
		// Throws NumberFormatException when the stored text is null or not a whole int, for
		// example after setStringValue("abc").
		return Integer.parseInt(getStringValue());
	}
}
