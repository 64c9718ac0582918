package uk.co.zentebex.karyotyper.state;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import uk.co.zentebex.image.RenderImageDesc;

/**
 *  Documents are read and written by the KaryXMLDOM class to preserve
 *  the karyotype file itself.
 *  
 *  The class uses the JDOM API for the representation.
*/

public class KaryXMLDOM extends Document {
	private static final String CLASS_NAME = KaryXMLDOM.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
		
	/** Constructor with just a stub root element */
	public KaryXMLDOM() {
		setRootElement(new Element("root"));
		synchronized (KaryXMLDOM.class) {sNumAllocated++;}
	}

	@Override
	public void finalize() {synchronized (KaryXMLDOM.class) {sNumAllocated--;}}
	public static synchronized int NumAllocated() {return sNumAllocated;}
	private static int sNumAllocated= 0;
	
	/** 
	 *		Constructor that parses the document from the given stream.
	 *		The new document takes the root element from the parsed document.
	 */
	public KaryXMLDOM( InputStream instream) throws DOMException {
		long t= System.currentTimeMillis();
		// Counted up front so that the finalizer's decrement is always matched, even after a failed load.
		synchronized (KaryXMLDOM.class) {sNumAllocated++;}
		try {
			SAXBuilder builder= new SAXBuilder();
			// do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc= null;
			if (instream != null) {
				doc= builder.build( instream );
			}
			// This DOMException is caught below and rethrown with the same message.
			if ( doc == null )
				throw new DOMException( "failed to load XML" );
			
			// take the root element over from the parsed document
			Element root= doc.getRootElement();
			// A JDOM element can belong to only one document, so it must be detached before it can
			// become this document's root.
			root.detach();
			setRootElement( root );
			
			logger.info("KaryXMLDOM constructor done t=" + (System.currentTimeMillis()-t) );

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DOMException(ex.getMessage());
		}
	}

	/**
	 *  Save the document as UTF-8 to the given output stream
	 */
	public void saveXMLDoc(OutputStream outStream) throws IOException {
		
		Format format = Format.getPrettyFormat();
		XMLOutputter outputter= new XMLOutputter(format);		
		// The encoding is fixed to UTF-8 regardless of the platform default.
		outputter.output(this, new OutputStreamWriter(outStream, Charset.forName("UTF-8")) );			
	}
		
	/** Construct the meta frame element in the document if none exists, 
	 *	or return that which exists.
	 */		
	public Element metaFrame() {
		// Getters call this too, so merely reading can add an empty metaFrame to the document.
		Element mf= getRootElement().getChild("metaFrame");
		if (mf == null) {
			mf= new Element("metaFrame");
			getRootElement().addContent(mf);
		}
        return mf;
	}
		
	/** Construct the demographics element in the document if none exists, 
	 *	or return that which exists.
	 */		
	public Element demographics() {
		Element el= getRootElement().getChild("demographics");
		if (el == null) {
			el= new Element("demographics");
			getRootElement().addContent(el);
		}
	    return el;
	}
		
	/** Construct a content element
	 *  @param name - name of the element to create
	 *  @param text - the text to put in the element
	 */	
	public static Element contentElement(String name, String text) {
		Element el= new Element(name);
		el.addContent(text);
	    return el;
	}
		
	/** 
	 *	Set the locked flag
	 */
	public void setLockedFlag(boolean flag)
	{
		getRootElement().setAttribute("locked", String.valueOf(flag));
	}
		
	/** 
	 *	Return the locked flag
	 *	@return the value of the flag if it is there, else false
	 */
	public boolean getLockedFlag() throws ReadXMLException {
		try {
			Attribute a= getRootElement().getAttribute("locked");
			if (a == null)
				return false;
			// A missing attribute gives false. A value that is present but does not parse raises
			// ReadXMLException rather than defaulting.
			return a.getBooleanValue();
		} catch ( DataConversionException dce ) {
			throw new ReadXMLException("<locked> attribute is not a valid boolean");
		}
	}

	/** 
	 *	Return the MV tool state
	 *	@return the value in the flag, else defaultToolState
	 */
	public int getMVToolState(int defaultToolState) throws ReadXMLException {
		try {
			Attribute a= getRootElement().getAttribute("tool");
			if (a == null)
				return defaultToolState;
			return a.getIntValue();
		} catch ( DataConversionException dce ) {
			throw new ReadXMLException("<getMVToolState> attribute is not a valid integer");
		}
	}
	
	/** 
	 *	Set the MV tool state
	 */
	public void setMVToolState(int toolState) {
		getRootElement().setAttribute("tool", String.valueOf(toolState));
	}
	
	/** 
	 *	Return the KV tool state
	 *	@return the value in the flag, else defaultToolState
	 */
	public int getKVToolState(int defaultToolState) throws ReadXMLException {
		try {
			Attribute a= getRootElement().getAttribute("KVtool");
			if (a == null)
				return defaultToolState;
			return a.getIntValue();
		} catch ( DataConversionException dce ) {
			throw new ReadXMLException("<getKVToolState> attribute is not a valid integer");
		}
	}

	/** 
	 *	Set the KV tool state
	 */
	public void setKVToolState(int toolState) {
		getRootElement().setAttribute("KVtool", String.valueOf(toolState));
	}
														
	/** Return the image file name attribute of the MetaFrame.
	 *  @return the value in the attribute if present else null 
	 */
	public String getImageFileName() {
		Attribute a= metaFrame().getAttribute("tiff");
		return (a == null) ? null : a.getValue();
	}
		
	/** Return the image sense derived from the attribute in the MetaFrame.
	*/
	public int getImageSense() throws ReadXMLException {
		Attribute a= metaFrame().getAttribute("analysisImageSense");
		if (a == null)
			throw new ReadXMLException("<analysisImageSense> attribute missing from document");
		// Example: a stored 1 yields 2, and any other integer yields 1.
		try {return a.getIntValue() == 1 ? RenderImageDesc.kImageSenseBackgroundHi : RenderImageDesc.kImageSenseBackgroundLo;}
		catch ( DataConversionException dce ) {
			throw new ReadXMLException("<analysisImageSense> attribute is not a valid integer");
		}
	}

	/** Return the crosses object present (exists) or create a new one
	 */
	public Crosses getCrosses() throws ReadXMLException {

		Element crossesEl= metaFrame().getChild("crosses");
		
		if ( crossesEl != null ) {
			try {
				return new Crosses(crossesEl);
			} catch ( DataConversionException dce ) {
				throw new ReadXMLException("<getCrosses> cannot read crosses");
			}
		} else {
			return new Crosses();
		} 
	}

	/**
	*	Add crosses to the document 
	*/
	public void addCrosses( Crosses crosses ) {
		Element crossesEl= crosses.getDOMElement();
		// Replaces any existing crosses child, so getCrosses reads back the new one.
		if ( crossesEl != null ) {
			crossesEl.detach();
			metaFrame().removeChildren("crosses");
			metaFrame().addContent(crossesEl);
		}
	}

	/** Return the ideogram type 
	*/
	public String getIdeoType() {
		Element karyEl= getRootElement().getChild("karyotype");
		if (karyEl != null) {
			// ideogramtype takes precedence over bandOption.
			Attribute a= karyEl.getAttribute("ideogramtype");
			if (a != null)
				return a.getValue();

			a= karyEl.getAttribute("bandOption");
			if (a != null)
			{	
				String bandType= a.getValue();	
				// Case-insensitive. Any bandOption other than rband or qband maps to "G-Band".
				return	(bandType.equalsIgnoreCase("rband")) ? "R-Band" :
				  		(bandType.equalsIgnoreCase("qband")) ? "Q-Band" : "G-Band";
			}
		}
		return "";
	}
	
	/**
	*	Set the ideogram type
	*/
	public void setIdeoType(String ideoType) {
		getCreateKaryElement().setAttribute("ideogramtype", ideoType);
	}
		
		 
	/** Return the classifier name 
	*/
	public String getClassifierName() {
		Element karyEl= getRootElement().getChild("karyotype");
		if (karyEl != null) {
			Attribute a= karyEl.getAttribute("classifierName");
			if (a != null)
				return a.getValue();
		}
		return "";
	}
		
	/**
	*	Set the classifier name
	*/
	public void setClassifierName(String classifierName) {
		getCreateKaryElement().setAttribute("classifierName", classifierName);
	}

	/**
	*	Set the M-FISH config name
	*/
	public void setMFISHConfigName(String mfishConfigName) {
		getCreateKaryElement().setAttribute("mfishConfigName", mfishConfigName);
	}
		 
	/** Return the type of species
	*/
	public String getSpecies() {
		Attribute speciesAttrib= getRootElement().getAttribute("species");
        if (speciesAttrib != null)
        	return speciesAttrib.getValue();
			
		Element karyEl= getRootElement().getChild("karyotype");
		Attribute a= (karyEl == null) ? null : karyEl.getAttribute("specieslayout");
		// The root species attribute wins. Otherwise "mouse" only for an exact, case-sensitive
		// match of "mousesingledefault"; anything else, including no karyotype element, gives
		// "human".
		return (a == null || !a.getValue().equals("mousesingledefault")) ? "human" : "mouse";
	}
		
	/**
	*	Set the species
	*/
	public void setSpecies(String species) {
		getRootElement().setAttribute("species", species);
	}
		 
	
  /** Construct the karyotype element in the document if none exists, 
		*	or return that which exists.
		*/
  public Element getCreateKaryElement() {
      Element karyEl= getRootElement().getChild("karyotype");
      if (karyEl == null) {
                karyEl= new Element("karyotype");
                getRootElement().addContent(karyEl);
      }
      return karyEl;
  }
}
