/*
 * Keeps an ordered table of fluor names with display colours, read from an XML resource or taken
 * from a built-in table. loadFluorTable opens the resource, readXML(InputStream) parses it, and
 * readXML(Element) turns each child element with three colour numbers into a Fluor. If the
 * resource is absent or parsing yields no document, the cached default table is returned instead.
 * Callers then reach fluors by position with get or by name with find.
 */
package uk.co.zentebex.image;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import uk.co.zentebex.util.AbstractPlatformUtils;

/**
 * A list of fluors, and metadata on a fluor (current just name and colour).
 */
public class Fluors {

    private static final String CLASS_NAME = Fluors.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);


        private static final String kFluorsFilename = "Fluors.xml";

    // private constructor
    private Fluors(List<Fluor> fluorsList)
    {
        mFluors = fluorsList;
    }

    /** Number of fluors in the current list */
    public int numFluors()
    {
        return mFluors.size();
    }
    /** Fluor at a given index in the current list */
    public Fluor get(int index)
    {
        // Valid indices run from 0 to numFluors() - 1; any other index makes the list throw
        // IndexOutOfBoundsException.
        return mFluors.get(index);
    }

    /** Find the index of the named fluor in the current list, or -1 if no such fluor exists */
    public int find(String fluorName)
    {
        Iterator<Fluor> iter = mFluors.iterator();
        int index = 0;
        while (iter.hasNext()) {
            Fluor fluor = iter.next();
            // Matching ignores case, so "cy3" finds "Cy3" at index 4 of the default table; only
            // the first match is returned, and a fluor whose name is null never matches.
            if (fluorName.equalsIgnoreCase(fluor.getName())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    // XML reading
    private static Fluors readXML(Element rootEl)
    {
        logger.info("Fluors.readXML " + rootEl);
        List<Fluor> fluors = new ArrayList<Fluor>();
        if (rootEl != null) {
            List<?> list = rootEl.getChildren();
            if (list != null) {
                ListIterator<?> iter = list.listIterator();
                while (iter.hasNext()) {
                    // getChildren returns only elements, so this cast holds for every entry.
                    Element fluorEl = (Element)iter.next();
                    logger.info(fluorEl.toString());
                    Attribute nameAttr = fluorEl.getAttribute("name");
                    // With no name attribute the fluor is still added with a null name, which find
                    // can never match.
                    String name = null;
                    if (nameAttr != null) {
                        name = nameAttr.getValue();
                    }
                    String colourText = fluorEl.getTextTrim();
                    // Tokens are split on spaces only, and a non-numeric token throws
                    // NumberFormatException out of the whole read.
                    StringTokenizer toker = new StringTokenizer(colourText, " ");
                    float val[] = new float[3];
                    int i = 0;
                    while (toker.hasMoreTokens()) {
                        val[i++] = Float.parseFloat(toker.nextToken());
                        // Stopping at three values ignores extra tokens and keeps val in bounds;
                        // with fewer than three, i stays below 3 and the element is skipped.
                        if (i > 2) {
                            break;
                        }
                    }
                    if (i == 3) {
                        Color colour;
                        // Any component above 1.0 switches the triple to 0-255 integers,
                        // truncated: "1 2 1" is nearly black, while "1 1 1" stays on the float
                        // path and gives white. Values outside the chosen range make Color throw
                        // IllegalArgumentException.
                        if (val[0] > 1.0 || val[1] > 1.0 || val[2] > 1.0) {
                            colour = new Color((int)val[0], (int)val[1], (int)val[2]);
                        } else {
                            colour = new Color(val[0], val[1], val[2]);
                        }
                        logger.info("Fluor " + name + ", colour: " + colour.getRGB());
                        fluors.add(new Fluor(name, colour));
                    }
                }
            }
        }
        return new Fluors(fluors);
    }

    private static Fluors readXML(InputStream instream)
    throws JDOMException, IOException
    {
        logger.info("Fluors.readXML");
        if (instream != null) {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(instream);
            if (doc != null) {
                // A document with no usable children gives an empty, non-null table, so
                // loadFluorTable does not fall back to the defaults in that case.
                return readXML(doc.getRootElement());
            }
        }
        return null;
    }


    /**
     * Filled on the first call to getDefaultFluors, after which every caller gets the same
     * instance.
     */
    static Fluors defaultFluors;
	/**
	 * Built-in fluor table, used when no fluor file can be read.
	 */
	public static Fluors getDefaultFluors()
    {
        if (defaultFluors != null) {
            return defaultFluors;
        }
		List<Fluor> fluors = new ArrayList<Fluor>();
		// List order fixes the indices that get and find use; several colours repeat, such as red
		// for TexasRed and Cy3, so a colour does not identify a fluor.
		fluors.add(new Fluor("Dapi", new Color(255,255,255)));
		fluors.add(new Fluor("Fitc", new Color(0,255,0)));
		fluors.add(new Fluor("TexasRed", new Color(255,0,0)));
		fluors.add(new Fluor("Aqua", new Color(0,255,255)));
		fluors.add(new Fluor("Cy3", new Color(255,0,0)));
		fluors.add(new Fluor("Cy3.5", new Color(255,255,0)));
		fluors.add(new Fluor("Cy5", new Color(255,0,255)));
		fluors.add(new Fluor("Cy5.5", new Color(0,0,255)));
		fluors.add(new Fluor("Deac", new Color(0,255,255)));
		fluors.add(new Fluor("SpGreen", new Color(0,255,0)));
		fluors.add(new Fluor("SpOrange", new Color(255,128,0)));
		fluors.add(new Fluor("NIR", new Color(255,255,0)));
        defaultFluors = new Fluors(fluors);
        return defaultFluors;
	}

    public static Fluors loadFluorTable()
    throws FileNotFoundException, IOException, JDOMException
    {
        Fluors fluors = null;
        // A null stream skips parsing and the resource close; parse and read errors propagate to
        // the caller rather than selecting the defaults.
        try (InputStream is = AbstractPlatformUtils.getSmartTypeResourceAsStream(kFluorsFilename)) {
            if (is != null) {
                fluors = readXML(is);
            }
            if (fluors == null) {
                fluors = getDefaultFluors();
            }
        }
        return fluors;
    }

    private List<Fluor> mFluors;


	/**
	 * A named fluor and its display colour.
	 */
	public static class Fluor {

		// ----------------------------------------------------------
		/** Constructs the fluor. */
		Fluor(String name, Color colour)
			{
			mName = name;
			mColour = colour;
			}

		// ----------------------------------------------------------
		public String getName()
			{
			return mName;
			}

		// ----------------------------------------------------------
		public Color getColour()
			{
			return mColour;
			}

		// ----------------------------------------------------------
		/** Returns a copy of this fluor with a different colour. */
		public Fluor repColour(Color newColour)
			{
			// The name is kept and this fluor is left unchanged.
			return new Fluor(mName, newColour);
			}

		// ----------------------------------------------------------
		/**
		 * Summarise this object for debugging purposes.
		 */
		@Override
		public String toString()
			{
			return "class Fluor:[name: " + mName + " colour: " + mColour + "]";
			}

		private String mName;
		private Color mColour;
	}
}
