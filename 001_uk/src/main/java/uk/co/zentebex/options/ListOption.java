package uk.co.zentebex.options;

import javax.swing.JComboBox;

/**
 * Defines an Option for JID, which is displayed as a combo-box (JComboBox)
 */
public class ListOption extends Option {

	private String mSelOption;

	private OptionSet mOptionSet;

	/**
	 * Construct option to be represented by a Combo-box
	 * 
	 * @param id
	 *            Internal ID used to specify the option
	 * @param title
	 *            Text label displayed in the UI before the combo-box
	 * @param currentValue
	 *            Current selected option in the combo-box. This must be one of
	 *            the strings in the OptioSet, or null. If null, then the first
	 *            item in the OptionSet is selected
	 * @param optionSet
	 *            This is the set of options presented in the combo-box
	 * @param enabled
	 *            If true then the combo-box is editable - if false it is greyed
	 *            out and cannot be modified
	 * @param tooltip
	 *            This is text used as a tool-tip (on hover) for the Combo-box
	 */
	public ListOption(String id, String title, String currentValue,
			OptionSet optionSet, boolean enabled, String tooltip) {
		// The base value is null for list options, so getStringValue() returns null. The selection
		// lives in mSelOption instead.
		super(EOptionType.ListOption, id, title, null, enabled, tooltip);
		mSelOption = currentValue;
		mOptionSet = optionSet;
	}

	/**
	 * The "modifying" constructor allows a new ListOption object to be
	 * constructed from an existing one, but with a modified value. If the
	 * Option passed is not a ListOption, then an invalid Option is returned.
	 * 
	 * @param o
	 *            Option to be used to construct new ListOption,
	 * @param selOption
	 *            This is the string option from OptionSet (or "" if none)
	 */
	public ListOption(Option o, String selOption) {
		super(o);

		// If o is not a ListOption, mSelOption and mOptionSet stay null and the selOption argument
		// is ignored.
		if (o instanceof ListOption) {
			mSelOption = selOption;
			// The option set is shared with the source option, not copied.
			mOptionSet = ((ListOption) o).mOptionSet;
		}
	}

	/**
	 * Set currently selected option in OptionSet
	 * 
	 * @param iSelOption
	 */
	public void setSelOption(int iSelOption) {
		// The index must be in 0..size()-1, or get() throws IndexOutOfBoundsException. The combo
		// box is not updated.
		mSelOption = mOptionSet.get(iSelOption);
	}

	/**
	 * This is the currently selected string in the OptionSet
	 * 
	 * @return Selected option as a string
	 */
	public String getSelOption() {
		return mSelOption;
	}

	/**
	 * Get the set of options for this option - these are the strings which can
	 * be chosen in the combo-box
	 * 
	 * @return List of strings that can be selected
	 */
	public OptionSet getOptionSet() {
		return mOptionSet;
	}

	/**
	 * Get Combo-box associated with option. This contains the current selected
	 * option, and all other possible strings (the OptionSet for this option)
	 * 
	 * @return Combo-box associated with option
	 */
	JComboBox getJComboBox() {
		// Throws ClassCastException if the UI item set on this option is not a JComboBox.
		return (JComboBox) getUIItem();
	}

	/**
	 * Get the index to the item in the drop-down selected in the Combo-box for
	 * this option.
	 * 
	 * @return Selected index, or -1 if there is no combo-box
	 */
	public int getJComboBoxSelectedItem() {
		JComboBox cb = getJComboBox();
		return cb != null ? cb.getSelectedIndex() : -1;
	}

	public String getJComboBoxSelectedItemString() {
		int index = getJComboBoxSelectedItem();
		OptionSet optSet = getOptionSet();
		// An index of -1 (no combo box or no selection) or an index past the end gives null.
		// Otherwise this returns the untranslated set string, not the displayed text.
		return index >= 0 && index < optSet.size() ? getOptionSet().get(index)
				: null;
	}

	/**
	 * This is used to update the option set in the combo box if previous
	 * options are inappropriate.
	 * 
	 * @param newOptionSet
	 *            The new Option Set - this replaces the old one and the combo
	 *            box is updated to show the new Option Set
	 */
	public void optionsChanged(OptionSet newOptionSet) {
		// Changes the currently selected element if it is no longer available.

		// Search for old selected value in the new option set - if
		// unsuccessful, the defaults to the first element
		String prevSelOption = getSelOption();
		mOptionSet = newOptionSet;
		// find() matches only enabled entries, so a previous selection that is now disabled counts
		// as missing.
		int newSelIndex = mOptionSet.find(prevSelOption);
		// When the previous selection is found, mSelOption keeps it unchanged.
		if (newSelIndex < 0) {
			if (mOptionSet.size() > 0)
				mSelOption = mOptionSet.get(0);
			else
				mSelOption = "";
		}

		// Replace the list in the Combo-box with the new one
		final JComboBox cb = getJComboBox();
		if (cb != null) {
			// Swing can fire action events while items are removed and added, so listeners on the
			// combo box may run during the rebuild.
			cb.removeAllItems();
			for (int i = 0; i < newOptionSet.size(); i++) {
				String optStr = newOptionSet.get(i);
				// Items are added untranslated here, unlike in OptionsDialog, which shows bundle
				// translations.
				cb.addItem(optStr);
			}

			// Skipped when the set is empty, because setSelectedIndex(0) on an empty combo box
			// throws IllegalArgumentException.
			if (newOptionSet.size() > 0)
				cb.setSelectedIndex(newSelIndex >= 0 ? newSelIndex : 0);
		}
	}

}
