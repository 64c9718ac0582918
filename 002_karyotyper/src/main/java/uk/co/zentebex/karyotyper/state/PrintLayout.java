/*
 * Keeps one boolean flag per print field in a tag-keyed map and offers reads of print settings
 * such as offset, banner and font sizes from PrivateProperties. The flags are seeded from the
 * field list in the properties (or the built-in list when that is absent), each starting at its
 * "Default" property value or true. They are saved as "field" children of a "printlayout" element
 * and read back on top of those seeds. The options dialog never edits the receiver: it returns a
 * modified copy, so callers must keep the returned object. After dispose the map is null and any
 * flag method throws NullPointerException.
 */
package uk.co.zentebex.karyotyper.state;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.JCheckBox;

import org.jdom2.Document;
import org.jdom2.Element;

import uk.co.zentebex.options.BooleanOption;
import uk.co.zentebex.options.OptionsDialog;
import uk.co.zentebex.options.OptionsList;
import uk.co.zentebex.util.ParsePropertyException;
import uk.co.zentebex.util.PrivateProperties;

public class PrintLayout {

	private static final String	CLASS_NAME		= PrintLayout.class.getName();
	private static final Logger	logger			= Logger.getLogger(CLASS_NAME);

	/**
	 * Each size is stored as width by height in millimetres. A3 and A5 are stored with the width
	 * larger than the height; A4 and A6 are stored with the height larger.
	 */
	public static final Dimension kA3Size_mm	= new Dimension(420, 297);

	public static final Dimension kA4Size_mm	= new Dimension(210, 297);

	public static final Dimension kA5Size_mm	= new Dimension(210, 148);

	public static final Dimension kA6Size_mm	= new Dimension(105, 148);

	private static final int	kDefaultBannerFontsize	= 20;

	private static final int kDefaultTitleFontsize = 15;

	private static final int	kDefaultFontsize	= 10;

	/**
	 * Fallback list of field tags, used when no field list property is found. Both the defaults
	 * and the dialog split it on spaces and commas.
	 */
	private static final String kDefaultPrintFields = "print.metaphase,print.karyotype,print.annotation,print.crosses,print.numCrosses,print.numChromosomes,print.slideCoordinates,print.lastName,print.firstName,print.analysisNum,print.slideNum,print.comment";

	private static final String kPrintOffset_tag = "print.offset";

	private static final String kPrintBanner_tag = "print.banner";

	private static final String kPrintBannerFontsize_tag = "print.banner_fontsize";

	private static final String kPrintTitleFontsize_tag = "print.title_fontsize";

	private static final String kPrintFontsize_tag = "print.fontsize";

	/**
	 * Maps a field tag to whether that field is printed. The map is shared by no other object:
	 * copies clone it.
	 */
	private Hashtable<String, Boolean> mFlags;

	public static PrintLayout getDefault() {
		PrintLayout pl = new PrintLayout();
		pl.setDefaultFlags();
		return pl;
	}

	private PrintLayout() {
		mFlags = new Hashtable<String, Boolean>();
	}

	public PrintLayout( PrintLayout src ) {
		// The clone is a separate Hashtable whose values are immutable Booleans, so setting flags
		// on the copy leaves the source unchanged.
		mFlags = (Hashtable<String, Boolean>) src.mFlags.clone();
	}

	public PrintLayout( Document dom ) {
		mFlags = new Hashtable<String, Boolean>();

		// Defaults go in first so that fields absent from the saved element keep their seeded
		// value while saved fields overwrite it.
		setDefaultFlags();

		Element printLayoutEl = dom.getRootElement()
				.getChild("printlayout");

		if (printLayoutEl != null) {

			// JDOM's getChild returns only the first "printlayout" element, so any later ones
			// appended to the same root are ignored.
			List els = printLayoutEl.getChildren("field");
			Iterator iter = els.listIterator();
			while (iter.hasNext()) {
				Element fEl = (Element) iter.next();
				String fieldName = fEl.getAttributeValue("fieldname");
				if (fieldName == null)
					continue;
				String text = fEl.getText();
				assert text.equals("true") || text.equals("false");
				// With assertions off, any text other than a case-insensitive "true" is stored as
				// false.
				mFlags.put(fieldName, Boolean.valueOf(text));
			}
		}
	}

	/**
	 * A tag with no entry yields the caller's default rather than false. For example,
	 * getFlagForTag("print.comment", true) on an empty map returns true.
	 */
	public boolean getFlagForTag( String tag, boolean defaultValue ) {
		Object o = mFlags.get(tag);
		if (o != null) {
			assert o instanceof Boolean;
			return ((Boolean) o).booleanValue();
		}
		return defaultValue;
	}

	public void setFlagForTag( String tag, boolean set ) {
		setFlagForTag(tag, Boolean.valueOf(set));
	}

	public void setFlagForTag( String tag, Boolean set ) {
		mFlags.put(tag, set);
	}

	private boolean flagExists( String tag ) {
		return mFlags.get(tag) != null;
	}

	/**
	 * Parses a value such as "(5,10,200,100)" into Rectangle(5, 10, 200, 100). Missing trailing
	 * numbers stay 0, numbers beyond the fourth are ignored, and a non-numeric token throws
	 * NumberFormatException. An unset property returns null, and text not starting with "(" throws
	 * ParsePropertyException.
	 */
	public static Rectangle getRectangleProperty( String propertyName )
			throws ParsePropertyException {

		String rectStr = PrivateProperties.getProperty(propertyName);

		if (rectStr != null) {

			rectStr = rectStr.trim();

			if (rectStr.startsWith("(")) {
				StringTokenizer tokenizer = new StringTokenizer(rectStr,
						"(),");

				int l = 0;
				int t = 0;
				int w = 0;
				int h = 0;

				for (int index = 0; tokenizer.hasMoreElements()
						&& index < 4; index++) {

					String token = tokenizer.nextToken();

					switch (index) {
					case 0:
						l = Integer.valueOf(token).intValue();
						break;
					case 1:
						t = Integer.valueOf(token).intValue();
						break;
					case 2:
						w = Integer.valueOf(token).intValue();
						break;
					case 3:
						h = Integer.valueOf(token).intValue();
						break;
					}
				}

				return new Rectangle(l, t, w, h);
			} else
				throw new ParsePropertyException(rectStr);
		}

		return null;
	}
	/**
	 * Same scheme as getRectangleProperty with two numbers: "(15,20)" gives Dimension(15, 20).
	 */
	public static Dimension getDimensionProperty( String propertyName )
			throws ParsePropertyException {

		String dimStr = PrivateProperties.getProperty(propertyName);

		if (dimStr != null) {

			dimStr = dimStr.trim();

			if (dimStr.startsWith("(")) {
				StringTokenizer tokenizer = new StringTokenizer(dimStr,
						"(),");

				int w = 0;
				int h = 0;

				for (int index = 0; tokenizer.hasMoreElements()
						&& index < 2; index++) {

					String token = tokenizer.nextToken();

					switch (index) {
					case 0:
						w = Integer.valueOf(token).intValue();
						break;
					case 1:
						h = Integer.valueOf(token).intValue();
						break;
					}
				}

				return new Dimension(w, h);
			} else
				throw new ParsePropertyException(dimStr);
		}

		return null;
	}

	public Dimension getOffset() throws ParsePropertyException {

		Dimension d = getDimensionProperty(kPrintOffset_tag);
		if (d != null) {

			return d;
		} else
			return new Dimension(10, 10);
	}

	public String getBanner() {

		return PrivateProperties.getProperty(kPrintBanner_tag);
	}

	/**
	 * "12" gives 12. "0" or a negative value throws ParsePropertyException, non-numeric text
	 * throws NumberFormatException, and an unset property gives 20. The title and body sizes below
	 * follow the same rule with defaults 15 and 10.
	 */
	public int getBannerFontsize() throws ParsePropertyException {

		String fontSizeStr = PrivateProperties
				.getProperty(kPrintBannerFontsize_tag);

		if (fontSizeStr != null) {

			int fontSize = Integer.valueOf(fontSizeStr.trim())
					.intValue();
			if (fontSize > 0)
				return fontSize;
			else
				throw new ParsePropertyException(fontSizeStr);
		} else
			return kDefaultBannerFontsize;

	}

	public int getTitleFontsize() throws ParsePropertyException {

		String fontSizeStr = PrivateProperties
				.getProperty(kPrintTitleFontsize_tag);

		if (fontSizeStr != null) {

			int fontSize = Integer.valueOf(fontSizeStr.trim())
					.intValue();
			if (fontSize > 0)
				return fontSize;
			else
				throw new ParsePropertyException(fontSizeStr);
		} else
			return kDefaultTitleFontsize;

	}

	public int getFontsize() throws ParsePropertyException {

		String fontSizeStr = PrivateProperties
				.getProperty(kPrintFontsize_tag);

		if (fontSizeStr != null) {

			int fontSize = Integer.valueOf(fontSizeStr.trim())
					.intValue();
			if (fontSize > 0)
				return fontSize;
			else
				throw new ParsePropertyException(fontSizeStr);
		} else
			return kDefaultFontsize;
	}

	public PrintLayout openDialogForOptions( Frame frame,
			ResourceBundle resBundle ) {

		OptionsList optionsList = new OptionsList(false);
		String tagString;
		StringTokenizer tokenizer;
		String tag;

		tagString = PrivateProperties.getProperty("print", "fields");

		if (tagString == null) {
			logger
					.info("failed to find 'print.fields' property - substituting default");
			tagString = kDefaultPrintFields;
		}

		tokenizer = new StringTokenizer(tagString, " ,");

		while (tokenizer.hasMoreElements()) {

			tag = tokenizer.nextToken();

			if (tag != null) {

				// The checkbox label is the property named by the tag, or the tag itself when no
				// such property exists. Options are keyed by this label, so the second loop must
				// translate the same way to find each box.
				String translatedTag = PrivateProperties
						.getProperty(tag);
				if (translatedTag == null)
					translatedTag = tag;

				String defaultValueStr = PrivateProperties.getProperty(
						tag, "Default");

				boolean defaultValue = (defaultValueStr != null) ? (Boolean
						.valueOf(defaultValueStr).booleanValue())
						: true;

				optionsList
						.addOption(
								translatedTag,
								new BooleanOption(
										tag,
										translatedTag,
										getFlagForTag(tag, defaultValue),
										true));
			}
		}

		int rval =
				OptionsDialog.open(frame, resBundle
						.getString("printLayoutTitle"), optionsList,
						resBundle);

		// any result other than 0 leaves the layout unchanged
		if (rval != OptionsDialog.OK)
			return this;
		else {

			JCheckBox check;
			boolean isChanged = false;
			PrintLayout result = null;

			// The same field list is tokenized again so that each tag shown in the dialog is
			// checked.
			tokenizer = new StringTokenizer(tagString, " ,");

			while (tokenizer.hasMoreElements()) {

				tag = tokenizer.nextToken();

				if (tag != null) {

					String translatedTag = PrivateProperties
							.getProperty(tag);
					if (translatedTag == null)
						translatedTag = tag;

					check = (JCheckBox) optionsList.getOption(
							translatedTag).getUIItem();

					// A tag missing from the map always counts as changed, so its dialog value is
					// recorded even if it matches the default. The false default in getFlagForTag
					// is never used here, because the tag is known to exist.
					if (!flagExists(tag)
							|| check.isSelected() != getFlagForTag(tag,
									false)) {

						// The copy is made on the first difference only. If nothing differs, the
						// receiver itself is returned and no allocation happens.
						if (!isChanged) {

							result = new PrintLayout(this);
							isChanged = true;
						}

						result.setFlagForTag(tag, check.isSelected());
					}

				}
			}

			return isChanged ? result : this;

		}
	}

	public void addToDocument( Document dom ) {

		Element printLayoutEl = new Element("printlayout");

		// Hashtable key order is unspecified, so the order of saved fields may vary between runs.
		// Each call appends a new "printlayout" element to the root.
		for (String fieldName : mFlags.keySet()) {
			Boolean val = mFlags.get(fieldName);
			Element el = new Element("field");
			el.setAttribute("fieldname", fieldName);
			el.addContent(val.toString());
			printLayoutEl.addContent(el);
		}

		dom.getRootElement().addContent(printLayoutEl);
	}

	public String toString() {

		// Produces text such as "PrintLayout: [print.comment=true;print.crosses=false;]", in the
		// map's key order.
		String result = "PrintLayout: [";

		for (String fieldName : mFlags.keySet()) {
			Boolean val = mFlags.get(fieldName);
			result += fieldName + "=" + val + ";";
		}

		result += "]";

		return result;
	}

	private void setDefaultFlags() {

		String tagString = PrivateProperties.getProperty("print", "fields");

		if (tagString == null) {
			logger
					.info("failed to find 'print.fields' property - substituting default");
			tagString = kDefaultPrintFields;
		}

		StringTokenizer tokenizer = new StringTokenizer(tagString, " ,");

		while (tokenizer.hasMoreElements()) {

			String tag = tokenizer.nextToken();

			if (tag != null) {

				String defaultValueStr = PrivateProperties.getProperty(
						tag, "Default");

				// A missing "Default" property means the field is printed. Any text other than a
				// case-insensitive "true", such as "yes", gives false.
				boolean defaultValue = (defaultValueStr != null) ? (Boolean
						.valueOf(defaultValueStr).booleanValue())
						: true;

				setFlagForTag(tag, defaultValue);
			}
		}

	}

	/**
	 * Nulls the map, so this object must not be used afterwards.
	 */
	public void dispose() {

		mFlags = null;
	}
}
