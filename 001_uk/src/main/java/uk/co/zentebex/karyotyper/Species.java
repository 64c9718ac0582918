package uk.co.zentebex.karyotyper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import uk.co.zentebex.util.AbstractPlatformUtils;

/**
 * A species whose resources are found under SPECIES_LOCATION.<p>
 * The species.xml resource includes an element of this form for each
 * ideogram type the species has:
 * <pre>
 * &lt;ideograms type="nameoftype"&gt;
 *  ...
 * &lt;/ideograms&gt;
 * </pre>
 *
 */
public class Species {
	private static final String CLASS_NAME = Species.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME); 

	
	private static final String kClassifierExtension = ".classifier";
	
	/** this is the path part to find species resources */
	public static final String SPECIES_LOCATION = "species";
		
    /**
     * Returns the species with the given name, or <code>null</code>
     * if the species does not exist.
     */
    public static Species getSpecies(String speciesName) {
		Map<String, Species> speciesMap = Species.getSpeciesMap();
		return speciesMap.get(speciesName);
    }
    
    /**
     * Filled on the first call and never refreshed, so species resources added later are not
     * listed. The same array is returned every time, so changing an element changes what later
     * callers see.
     */
    static String[] speciesNames = null;

	public static String[] listSpeciesNames() {
		if(speciesNames == null) {
			speciesNames = AbstractPlatformUtils.listSmartTypeResources(SPECIES_LOCATION, null).toArray(new String[0]);
		}
		return speciesNames;
	}
	
	/**
	 * Built once from listSpeciesNames(). A name missing from that list makes getSpecies return
	 * null and exists return false.
	 */
	public static Map<String,Species> getSpeciesMap(){
		if(null == sSpeciesMap){
		  sSpeciesMap =  new HashMap<>();
		  String[]  speciesArray = listSpeciesNames();
		  for(int i = 0; i < speciesArray.length; i++)
			  sSpeciesMap.put(speciesArray[i], new Species(speciesArray[i]));
		}
		return sSpeciesMap;
	}


	public static boolean exists(String speciesname){return  getSpeciesMap().containsKey(speciesname);}

	/** returns the root element (a JDOM Element) of the species.xml resource
	 for this species. Loaded elements are cached.
	 */
	public static Element getSpeciesXML(String species) throws FileNotFoundException, IOException, JDOMException {
		
		// Only successful parses are stored, so a missing resource is looked up and logged again
		// on every call.
		if(sSpeciesTable.containsKey(species)) {
			return sSpeciesTable.get(species);
		}

		String resName = SPECIES_LOCATION+"/"+species+"/species.xml";
		
		logger.info("Attempting to load resource: '"+resName+"'");
		// try-with-resources closes the stream on every exit, including the early null returns.
		try(InputStream instream = AbstractPlatformUtils.getSmartTypeResourceAsStream(resName)){

		if(instream == null) {
			logger.severe("failed to load resource: '"+resName+"'");
			return null;
		}

		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(instream);
		if ( doc == null) return null;
		Element rootEl = doc.getRootElement();
		// The cached element is the same object for all callers, so any change made through it
		// shows up in every later call.
		rootEl.detach(); //stop more than one parent error.
		sSpeciesTable.put(species, rootEl);
		return rootEl;
		}
	}
	
	public String[] getClassNames(String speciesName) throws FileNotFoundException, IOException, JDOMException{
		// Requires a classnames child. The text is whitespace-normalized but not trimmed around
		// commas, so "A, B" gives "A" and " B".
		return getSpeciesXML(speciesName).getChildTextNormalize("classnames").split(",");
	}
	
	/** returns the JDOM Element for the ideograms. The ideograms element
	 whose "type" attribute matches typename is chosen; if typename is null
	 or no element matches, the first ideograms element is returned.
	 */
	public static Element getIdeogramsXMLElement(String species, String typename) throws FileNotFoundException, IOException, JDOMException {
		Element rootEl = getSpeciesXML(species);

		// First pass: with a typename, return the ideograms element whose trimmed type matches
		// ignoring case; with null, return the first ideograms element.
		List els = rootEl.getChildren();
		Iterator iter = els.listIterator();
		while(iter.hasNext()) {

			Element xmlElement = (Element)iter.next();
			if (xmlElement.getName().equals("ideograms")) {
				if (typename != null) {
					String tn = xmlElement.getAttributeValue("type");
					if ((tn != null) && (tn.trim().equalsIgnoreCase(typename) == true)) {
						return xmlElement;
					}
				}
				else {
					return xmlElement;
				}
			}
		}

		// No type matched, so fall back to the first ideograms element whatever its type. With
		// types "G" and "Q", "q" gives the second and "R" gives the first.
		Iterator iter1 = els.listIterator();
		while(iter1.hasNext()) {
			Element xmlElement = (Element)iter1.next();
			if (xmlElement.getName().equals("ideograms")) {
				return xmlElement;
			}
		}

		return null;
	}
	
	public static String[] getIdeogramTypes(String species) throws FileNotFoundException, IOException, JDOMException {
		ArrayList<String> retList = new ArrayList<>();

		Element rootEl = getSpeciesXML(species);
		if (rootEl == null) {
			return new String[0];
		}
		List ideogramsList = rootEl.getChildren("ideograms");
		Iterator iter = ideogramsList.iterator();
		while (iter.hasNext()) {
			Element ideogramEl = (Element)iter.next();
			Attribute a = ideogramEl.getAttribute("type");
			// Elements without a type are skipped, so an index here need not match the element's
			// position in the XML.
			if (a != null) {
				retList.add(a.getValue());
			}
		}
		return retList.toArray(new String[0]);
	}
	
	/**
	 * Never returns null: any failure, including a null root element, is logged and gives an empty
	 * array.
	 */
	public static String[] listClassifiers(String species) {
		ArrayList<String> retList = new ArrayList<>();

		try {
			Element rootEl = getSpeciesXML(species);

			List list = rootEl.getChildren("classifier");
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element classifierEl = (Element)iter.next();
				Attribute a = classifierEl.getAttribute("name");
				if (a != null) {
					retList.add(a.getValue());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Failed to find classifiers", e);
		}

		return retList.toArray(new String[0]);
	}
	
	/**
	 * Return the default ideogram type for a species.<br>
	 * This is whatever the first ideograms are declared as returned from getIdeogramTypes(species)
	 */
	public static String getDefaultIdeogramType(String species) throws FileNotFoundException, IOException, JDOMException  {
		// Picks the first ideograms element that has a type. This can differ from
		// getIdeogramsXMLElement(species, null), which takes the first one even without a type.
		Element rootEl = getSpeciesXML(species);
		if (rootEl == null) {
			return null;
		}
		List ideogramsList = rootEl.getChildren("ideograms");
		Iterator iter = ideogramsList.iterator();
		while (iter.hasNext()) {
			Element ideogramEl = (Element)iter.next();
			Attribute a = ideogramEl.getAttribute("type");
			if (a != null) {
				return a.getValue();
			}
		}
		return null;
	}
	
	
	/**
	 * True if this species has ideograms defined,
	 * false otherwise.
	 */
	public static boolean hasIdeograms(String species, String typename) {
		try {
			// An unknown species gives false without touching the XML.
			if(exists(species)) {
				Element rootEl = getSpeciesXML(species);
				if (rootEl == null) {
					return false;
				}
				List ideogramsList = rootEl.getChildren("ideograms");
				Iterator iter = ideogramsList.iterator();
				while (iter.hasNext()) {
					Element ideogramEl = (Element)iter.next();
					if (null != ideogramEl) {

						if (null == typename) {
							return true;
						} else {
							Attribute a = ideogramEl.getAttribute("type");
							// '-' matches a stored '_', so "G-band" matches type "g_band". Unlike
							// getIdeogramsXMLElement, the stored value is not trimmed.
							typename = typename.replace('-', '_');
							if ((a != null) && (a.getValue().equalsIgnoreCase(typename))) {
								return true;
							}
						}
						
					}
				}
			}
		}
		catch (IOException ex) {
			// ignored, treated as having no ideograms
		}
		catch(JDOMException ex) {
			// ignored, treated as having no ideograms
		}

		return false;
	}

	/**
	 * Always returns null.
	 */
	private static File getClassifierDir(String species){
		return null;
	}
	
	/**
	 * Duplicate names collapse and order is lost; use listClassifiers when order matters.
	 */
	public static Set getClassifiersSet(String species) {
		String[] classifiers = listClassifiers(species);
		List<String> classifierList = Arrays.asList(classifiers);
		return new HashSet<>(classifierList);
	}
	
	/**
	 * Check that species has a named classifier
	 * @param name
	 */
	public static boolean hasClassifier(String species, String name) {
		return getClassifiersSet(species).contains(name);
	}
	
	/**
	 * Return default classifier<br>
	 * This currently just returns the first classifier in the series as listed in the XML as returned by listClassifiers()
	 */
	public static String getDefaultClassifier(String species) {
		// An empty list gives null.
		String[] classifiers = listClassifiers(species);
		if(classifiers != null && classifiers.length > 0) {
			return classifiers[0];
		}
		return null;
	}


	private String mName; //name of species.

	private Species(String name) {
		mName = name;
	}

	/**
	 * Get species' name 
	 */
	public String getName() {return mName;
	}

	/**
	 * See getSpeciesXML(String)
	 */
	public Element getXMLElement() throws FileNotFoundException, IOException, JDOMException  {
		return getSpeciesXML(mName);
	}

	/**
	 * See getIdeogramsXMLElement(String, String)
	 */
	public Element getIdeogramsXMLElement(String typename) throws FileNotFoundException, IOException, JDOMException   {
		return getIdeogramsXMLElement(mName, typename);
	}

	/**
	 * See getIdeogramTypes(String)
	 */
	public String[] getIdeogramTypes() throws FileNotFoundException, IOException, JDOMException  {
		return getIdeogramTypes(mName);
	}

	/**
	 * See getDefaultIdeogramType(String)
	 */
	public String getDefaultIdeogramType() throws FileNotFoundException, IOException, JDOMException {
		return getDefaultIdeogramType(mName);
	}

	/**
	 * See hasIdeograms(String, String)
	 */
	public boolean hasIdeograms(String typename)  {
		return hasIdeograms(mName, typename);
	}
	
	
	/**
	 * See getClassifierDir
	 */
	private File getClassifierDir() {
		return getClassifierDir(mName);
	}
	
	/**
	 * See listClassifiers(String)
	 */
	public String[] listClassifiers() {
		return listClassifiers(mName);
	}
	
	/**
	 * See getClassifiersSet(String)
	 */
	public Set getClassifiersSet() {
		return getClassifiersSet(mName);
	}
	
	/**
	 * See hasClassifier(String, String)
	 */
	public boolean hasClassifier(String name) {
		return getClassifiersSet().contains(name);
	}
	
	/**
	 * See getDefaultClassifier
	 */
	public String getDefaultClassifier() {
		return getDefaultClassifier(mName);
	}
	
	/**
	 * Get path of classifier as a platform resource path<br>
	 * This is: SPECIES_LOCATION + "/" + getName() + "/" + classifierName + ".classifier"
	 */
	public String getClassifierPath(String classifierName) {
		// For species "x" and classifier "std" this gives "species/x/std.classifier".
		return SPECIES_LOCATION+"/"+getName()+"/"+classifierName+kClassifierExtension;
	}
	
	public boolean equals(Object o) {
		if (o instanceof Species) {
			Species s = (Species)o;
			// Two species are equal when their names are equal. A non-Species argument gives
			// false.
			return mName.equals(s.mName);
		}
		return false;
	}

	public int hashCode() {
		return mName.hashCode();
	}
	
	
    /** Cache of species.xml root elements, keyed by species name.
	 */
    private static HashMap<String,Element> sSpeciesTable = new HashMap<>();
	
    /** The (shared) table of Species objects.
	 */
    private static Map<String,Species> sSpeciesMap = null; 		
}
