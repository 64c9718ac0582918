/*
 * Keeps options by name in insertion order, which sets their row order in the dialog. After OK,
 * setOptions runs each option's setOption hook, and the label flag decides whether null labels are
 * looked up in the resource bundle.
 */
package uk.co.zentebex.options;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Logger;

public class OptionsList extends LinkedHashMap<String, Option> {

	private static final String CLASS_NAME = OptionsList.class.getName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private boolean mTranslateLabels;

	public OptionsList() {
		// Labels are translated unless the caller asks otherwise.
		mTranslateLabels = true;
	}

	public OptionsList(boolean translateLabels) {
		mTranslateLabels = translateLabels;
	}

	public void addOption(String name, Option option) {
		// A duplicate name replaces the earlier option but keeps its original position.
		put(name, option);
	}

	public Option getOption(String name) {
		return get(name);
	}

	@Deprecated
	public Set<String> names() {
		return keySet();
	}

	public void setOptions() {
		for (final Option opt : values()) {
			opt.setOption();
		}
	}

	public boolean translateLabels() {
		return mTranslateLabels;
	}
}
