package uk.co.zentebex.options;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the type of option set for a ListOption passed from the JID
 * application - the strings which can be chosen in its combo-box
 */
public abstract class OptionSet implements Iterable {

	/**
	 * Pairs each string with an enabled flag. Equality needs both the text, compared
	 * case-sensitively, and the flag to match.
	 */
	private static class EnabledOption {
		private String mOptStr;

		private boolean mIsEnabled;

		public EnabledOption(String optStr) {
			mOptStr = optStr;
			mIsEnabled = true;
		}

		public EnabledOption(String optStr, boolean isEnabled) {
			mOptStr = optStr;
			mIsEnabled = isEnabled;
		}

		public String getOptStr() {
			return mOptStr;
		}

		public boolean isEnabled() {
			return mIsEnabled;
		}

		public boolean equals(Object o) {
			EnabledOption opt = (EnabledOption) o;

			return mOptStr.equals(opt.mOptStr) && mIsEnabled == opt.mIsEnabled;
		}

		public int hashCode() {
			return mOptStr.hashCode();
		}
	}

	private List<EnabledOption> mOptionList = new ArrayList<EnabledOption>();

	private boolean mDontTranslate;

	/**
	 * Constructor for an option set for a combo-box
	 * 
	 * @param dontTranslate
	 *            This boolean flag indicates whether options should not be
	 *            translated using the resource bundle
	 * @param addOptions
	 *            If true, addAllOptions() is called to fill the set
	 */
	public OptionSet(boolean dontTranslate, boolean addOptions) {
		mDontTranslate = dontTranslate;
		// This runs inside the superclass constructor, before subclass field initialisers.
		// addAllOptions() must not rely on subclass fields.
		if (addOptions)
			addAllOptions();
	}

	/**
	 * Return number of elements in option set
	 * 
	 * @return number of elements in option set
	 */
	public int size() {
		return mOptionList.size();
	}

	/**
	 * Get string for option index.
	 * 
	 * @param i
	 *            Index of item in OptionSet to fetch
	 * @return String for option with index i
	 */
	public String get(int i) {
		return mOptionList.get(i).getOptStr();
	}

	/**
	 * Same index range as get(). Out of range throws IndexOutOfBoundsException.
	 */
	public boolean isEnabled(int i) {
		return mOptionList.get(i).isEnabled();
	}

	/**
	 * Method to define this option set, called from the constructor when
	 * requested - must be defined in subclasses
	 */
	protected abstract void addAllOptions();

	/**
	 * Add an option to the OptionSet
	 * 
	 * @param optStr
	 *            Option to add.
	 */
	protected void addOption(String optStr) {
		mOptionList.add(new EnabledOption(optStr));
	}

	/**
	 * Add an option to the OptionSet along with an enabled/disabled state
	 * 
	 * @param optStr
	 *            Option to add
	 * @param isEnabled
	 *            Enabled state of the option
	 */
	protected void addOption(String optStr, boolean isEnabled) {
		mOptionList.add(new EnabledOption(optStr, isEnabled));
	}

	/**
	 * Flag indicating whether items should not be translated to any language
	 * 
	 * @return true if items should not be translated from English
	 */
	public boolean dontTranslate() {
		return mDontTranslate;
	}

	/**
	 * Clears all option strings in OptionList
	 */
	public void clear() {
		mOptionList.clear();
	}

	@Override
	public Iterator iterator() {
		// The raw iterator yields the private EnabledOption entries, not the option strings.
		return mOptionList.iterator();
	}

	public int find(String option) {
		// Returns the first enabled entry with exactly this text. A disabled entry with the same
		// text gives -1.
		return mOptionList.indexOf(new EnabledOption(option, true));
	}
}
