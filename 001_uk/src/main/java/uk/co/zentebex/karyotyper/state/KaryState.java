/*
 * Holds one snapshot of a karyotyping session: the JKEState analysis, the tool modes, the
 * project-wide and per-chromosome rendering descs, the view options, demographics, crosses and the
 * MFISH configuration. A state is built either from a saved KaryXMLDOM or fresh from a
 * RenderImage, and addToDocument writes it back in the form the DOM constructor reads. Changes go
 * through rep* methods, which return this when nothing changes or else a copy made by the copy
 * constructor with the changed field replaced. Copies share references to caches, the
 * per-chromosome desc map, properties and crosses, so a rep method must swap in a new object
 * rather than mutate a shared one. The MFISH config is resolved lazily by getMFISHConfig, from the
 * document or from a named file, and kept in mCachedMFISHConfig until a config change clears it.
 */
package uk.co.zentebex.karyotyper.state;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import uk.co.zentebex.classifier.ClassifierException;
import uk.co.zentebex.classifier.ClassifierFNFException;
import uk.co.zentebex.classifier.ClassifierIOException;
import uk.co.zentebex.classifier.JKEMVGClassifier;
import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.MFISHRenderer;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KaryException;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.Species;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzCompoundArray;
import uk.co.zentebex.kelib.JWlzRectangularImage;
import uk.co.zentebex.kelib.KELibException;
import uk.co.zentebex.mfish.FluorMapClash;
import uk.co.zentebex.mfish.FluorsUnmatched;
import uk.co.zentebex.mfish.InsufficientFluors;
import uk.co.zentebex.mfish.MFISHConfig;
import uk.co.zentebex.mfish.MFISHConfigMissing;
import uk.co.zentebex.util.UID;

/**
 *
 * Manages a Karyotype state.
 * 
 */
public class KaryState extends UID {

	// fields
    private static final String CLASS_NAME = KaryState.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Tool modes for the MV view, held in mMVToolState; they are distinct ints from 0 to 11 and
     * are stored through the DOM's MV tool state getter and setter, so renumbering them changes
     * how saved documents reload.
     */
    public static final int kMVSelectMode = 0;            // mouse drag = selection rect
    public static final int kMVCutMode = 1;               // mouse drag = cut line
    public static final int kMVResolveOverlapMode = 2;
    public static final int kMVJoinMode = 3;              // mouse drag = join line;
    public static final int kMVAddCrossMode = 4;          // clicks = add cross points;
    public static final int kMVRemoveCrossMode = 5;       // click = remove cross point
    public static final int kMVZoomInMode = 6;            // drag = zoom rect
    public static final int kMVZoomOutMode = 7;
    public static final int kMVAnnoSelectMode = 8;        // drag = selection rect
    public static final int kMVAnnoAddLineMode = 9;       // drag = white line;
    public static final int kMVAnnoAddBoxMode = 10;       // drag = white rectangle;
    public static final int kMVAnnoAddTextMode = 11;      // click = white text;

  /**
   * Tool modes for the KV view, held in mKVToolState; the values 0 to 8 overlap those of the MV
   * modes, so a number only has meaning together with the field it is stored in.
   */
  public static final int kKVSelectMode = 0; // mouse drag = selection rect
  public static final int kKVZoomInMode = 1; // drag = zoom rectangle
  public static final int kKVZoomOutMode = 2;
  public static final int kKVTrimMode = 3; // drag rect = trim hits
  public static final int kKVAnnoSelectMode = 4; // drag = selection rect
  public static final int kKVAnnoAddLineMode = 5; // drag = white line
  public static final int kKVAnnoAddBoxMode = 6; // drag = white rectangle
  public static final int kKVAnnoAddTextMode = 7; // click = white text
  public static final int kKVSelectClickClassifyMode = 8; // click = single select - only meaningful for objects awaiting classification

  // tif image sense
  public static final int kSenseAsIs = 0;		// aka normal fluorescence
  /**
   * The image constructor passes kSenseInverted to JKEState.newFromImage when the render desc
   * reports a high background, and kSenseAsIs otherwise.
   */
  public static final int kSenseInverted = 1;	// predominately light background tif
  public static final int kSenseUnknown = 2;

    // MFISHConfig options
    private static final int kMFISHConfigFromFile = 0;
    /**
     * Selects where getMFISHConfig looks: FromDocument uses the MFISH element read from the saved
     * document, and FromFile reads a config by mMFISHConfigName; both constructors start from
     * FromFile.
     */
    private static final int kMFISHConfigFromDocument = 1;
    
    /**
     * Name of the root child element that holds a document MFISH config; the DOM constructor reads
     * it and addToDocument appends a new one.
     */
    private static final String kMFISHElementName = "MFISH";
	
	/**
	 * The analysis state; the copy constructor shares it by reference, and it is replaced as a
	 * whole by repKEState and the other rep methods rather than changed in place.
	 */
	private JKEState mKEState = null;
	private int mMVToolState = kMVSelectMode;
	private int mKVToolState = kKVSelectMode;
    private Path mPath;
    private FrameSource[] mFrameSources;
    private String mTiffFileName;
	private Crosses mCrosses;
	/**
	 * Project-wide rendering desc; any chromosome without its own entry in mPerChromRenderDesc is
	 * drawn with this one.
	 */
	private RenderImageDesc mRenderImageDesc;
	private Properties mProperties;
    private ViewOptions mViewOptions;
	private String mIdeoType;
	private String mClassifierName;
	/**
	 * Per-object rendering descs keyed by object UID; a missing key means the project desc
	 * applies. The map is shared between copies, so it has to be duplicated by repStateRenderList
	 * before any put or remove.
	 */
	private HashMap<UID, RenderImageDesc> mPerChromRenderDesc;
	/**
	 * The desc the state was created or loaded with; repMetaDefaultRender restores
	 * mRenderImageDesc to this instance.
	 */
	private RenderImageDesc mOriginalRenderDesc;
	private Species mSpecies;
    private boolean mIsKVExpectingClassifyClick;
    /**
     * Memo cache for the metaphase image, shared by reference among all copies of a state.
     */
    private RenderImage.RenderImageMemoCache mMetaphaseImageCache;
    /**
     * Created lazily by getMFISHRenderer and shared by reference with later copies.
     */
    private MFISHRenderer mMFISHRenderer;
	
    // MFISHConfig stuff
    private int mMFISHConfigSource;
    private String mMFISHConfigName;
    private MFISHConfig mDocumentMFISHConfig;  // if using XML document
    private Fluors mFluors;
    /**
     * Set to true only at the end of repMFISHAnalysis; desc changes that invalidate MFISH and any
     * change of config source or name set it back to false.
     */
    private boolean mIsMFISHValid;


    /**
     * Chromosome RenderImages keyed by each object's upright compound image; getNthImage trims it
     * through flushUnusedFromImageCache once it holds more entries than there are segmented
     * objects.
     */
    private HashMap<JWlzCompoundArray, RenderImage> mKaryImageCache;
    
    /**
     * Last config returned by getMFISHConfig; it must be set to null whenever the source or the
     * name changes, or the old config would still be returned.
     */
    private MFISHConfig mCachedMFISHConfig;

    /**
     * Live-instance count: every constructor increments it under the class lock and finalize
     * decrements it, so it only drops once the garbage collector finalizes a state.
     */
    private static int sNumAllocated = 0;
    
    /**
	 * ViewOptions object, immutable
	 */
	public static class ViewOptions {
		
        /**
         * Defaults: outlines, crosses, both overlays and centromere markers are shown; tints,
         * MFISH and MFISH banding are hidden. The fields are only ever assigned on a freshly made
         * copy, so a shared instance never changes.
         */
        private boolean mShowOutlines = true;
        private boolean mShowCrosses = true;
        private boolean mShowMVOverlay = true;
        private boolean mShowKVOverlay = true;

        private boolean mShowCentromereMarkers = true;
        private boolean mShowTints = false;
        private boolean mShowMFISH = false;
        private boolean mShowMFISHBanding = false;
        
        
        /**
         * Keeps every field at the defaults above.
         */
        public ViewOptions() {}

        /**
         * Copies all eight flags; a new flag has to be added here as well, or every rep copy would
         * reset it to its default.
         */
        public ViewOptions(ViewOptions other) {
        	mShowOutlines = other.mShowOutlines;
            mShowCrosses = other.mShowCrosses;
            mShowMVOverlay = other.mShowMVOverlay;
            mShowKVOverlay = other.mShowKVOverlay;
            mShowCentromereMarkers = other.mShowCentromereMarkers;
            mShowTints = other.mShowTints;
            mShowMFISH = other.mShowMFISH;
            mShowMFISHBanding = other.mShowMFISHBanding;
        }

        public boolean showOutlines() {
            return mShowOutlines;
        }
        public boolean showCrosses() {
            return mShowCrosses;
        }
        public boolean showCentromereMarkers() {
            return mShowCentromereMarkers;
        }
        public boolean showTints() {
            return mShowTints;
        }
        public boolean showMVOverlay() {
            return mShowMVOverlay;
        }
        public boolean showKVOverlay() {
            return mShowKVOverlay;
        }
        public boolean showMFISH() {
            return mShowMFISH;
        }
        public boolean showMFISHBanding() {
            return mShowMFISHBanding;
        }

        
        // create copies with one field changed
        public ViewOptions repShowOutlines(boolean show) {
        	// Returns this when the flag already has the requested value, so a caller can detect a
        	// change by identity, as KaryState.repViewOptions does with !=; otherwise it returns a
        	// copy with only this flag changed. Every rep method below follows the same pattern.
        	ViewOptions result = this;
        	if (show != mShowOutlines) {
        		result = new ViewOptions(this);
        		result.mShowOutlines = show;
        	}
        	return result;
        }
        public ViewOptions repShowCrosses(boolean show) {
        	ViewOptions result = this;
        	if (show != mShowCrosses) {
        		result = new ViewOptions(this);
        		result.mShowCrosses = show;
        	}
        	return result;
        }
        public ViewOptions repShowCentromereMarkers(boolean show) {
        	ViewOptions result = this;
        	if (show != mShowCentromereMarkers) {
        		result = new ViewOptions(this);
        		result.mShowCentromereMarkers = show;
        	}
        	return result;
        }
        public ViewOptions repShowTints(boolean show) {
        	ViewOptions result = this;
        	if (show != mShowTints) {
        		result = new ViewOptions(this);
        		result.mShowTints = show;
        	}
        	return result;
        }
        public ViewOptions repShowMVOverlay(boolean show) {
        	ViewOptions result = this;
        	if (show != mShowMVOverlay) {
        		result = new ViewOptions(this);
        		result.mShowMVOverlay = show;
        	}
        	return result;
        }
        public ViewOptions repShowKVOverlay(boolean show) {
        	ViewOptions result = this;
        	if (show != mShowKVOverlay) {
        		result = new ViewOptions(this);
        		result.mShowKVOverlay = show;
        	}
        	return result;
        }
        public ViewOptions repShowMFISH(boolean show) {
        	ViewOptions result = this;
        	if (show != mShowMFISH) {
        		result = new ViewOptions(this);
        		result.mShowMFISH = show;
        	}
        	return result;
        }
        public ViewOptions repShowMFISHBanding(boolean show) {
            ViewOptions result = this;
            if (show != mShowMFISHBanding) {
                result = new ViewOptions(this);
                result.mShowMFISHBanding = show;
            }
            return result;
        }
		
		/**
		 * Reads each flag from an integer attribute of the metaframe, where any nonzero value
		 * means true; for example showTints="2" gives true and showTints="0" gives false. An
		 * attribute that is present but not an integer raises DataConversionException and aborts
		 * the read.
		 */
		public ViewOptions(KaryXMLDOM dom) throws DataConversionException {
			// view options stored in metaframe; missing attributes keep their defaults
			Element metaEl = dom.metaFrame();
			
			Attribute attr = metaEl.getAttribute("showOutlines");
	        if (attr != null) {
	        	mShowOutlines = attr.getIntValue() != 0;
	        }
			
			attr = metaEl.getAttribute("showCrosses");
	        if (attr != null) {
	        	mShowCrosses = attr.getIntValue() != 0;
	        }
	        
			attr = metaEl.getAttribute("showCentromereMarkers");
	        if (attr != null) {
	        	mShowCentromereMarkers =  attr.getIntValue() != 0;
	        }
	        
			attr = metaEl.getAttribute("showTints");
	        if (attr != null) {
	        	mShowTints =  attr.getIntValue() != 0;
	        }
	        
			attr = metaEl.getAttribute("showMVOverlay");
	        if (attr != null) {
	        	mShowMVOverlay =  attr.getIntValue() != 0;
	        }

			attr = metaEl.getAttribute("showKVOverlay");
	        if (attr != null) {
	        	mShowKVOverlay =  attr.getIntValue() != 0;
	        }

			attr = metaEl.getAttribute("showMFISH");
	        if (attr != null) {
	        	mShowMFISH =  attr.getIntValue() != 0;
	        }
	        
            attr = metaEl.getAttribute("showMFISHBanding");
            if (attr != null) {
                mShowMFISHBanding =  attr.getIntValue() != 0;
            }
	        
		}
		
		/**
		 * Writes all eight flags as 1 or 0, which the DOM constructor above turns back into the
		 * same booleans, and overwrites any values already on the metaframe.
		 */
		void addToDocument( KaryXMLDOM dom ) {
	        Element metaEl = dom.metaFrame();
	        metaEl.setAttribute("showOutlines", ""+(mShowOutlines?1:0));
	        metaEl.setAttribute("showCrosses", ""+(mShowCrosses?1:0));
	        metaEl.setAttribute("showCentromereMarkers", ""+(mShowCentromereMarkers?1:0));
	        metaEl.setAttribute("showTints", ""+(mShowTints?1:0));
	        metaEl.setAttribute("showMVOverlay", ""+(mShowMVOverlay?1:0));
	        metaEl.setAttribute("showKVOverlay", ""+(mShowKVOverlay?1:0));
            metaEl.setAttribute("showMFISH", ""+(mShowMFISH?1:0));
            metaEl.setAttribute("showMFISHBanding", ""+(mShowMFISHBanding?1:0));
		}
	}

	
	
	/**
	 * Rebuilds a state from a saved document. For MFISH-capable images the MFISH config is
	 * resolved before the JKEState is built, so that its protocol table can be passed in; fluor
	 * planes are then allocated and the JKEState plane meanings remapped. Tool modes, crosses,
	 * demographics, view options, ideogram type, species and per-object rendering descs are then
	 * read from the DOM.
	 */
	public KaryState( KaryXMLDOM dom, RenderImage renderImage, String classifierName, String defaultMFISHConfig, Fluors fluors, ResourceBundle resBundle )
	throws ReadXMLException, JDOMException, MFISHConfig.InvalidConfig {
        // Counted before any step that can throw, so that the decrement in finalize has a matching
        // increment.
        synchronized (KaryState.class) { ++sNumAllocated; }
		mIsMFISHValid = false;
		mFluors = fluors;
		mCachedMFISHConfig = null;

		Element root = dom.getRootElement();
		String mfishProtocolTable = null;
		MFISHConfig mfc = null;
		
		// All of the MFISH setup below is skipped for images whose desc is not MFISH-capable, and
		// in that case mMFISHConfigSource stays at its int default of 0, which equals
		// kMFISHConfigFromFile.
		boolean isMFISHable = renderImage.getRenderDesc().isMFISHable();
        if (isMFISHable) {
        	// preliminary adjustment to number of planes
        	mMFISHConfigSource = kMFISHConfigFromFile;  // default
        	// A stored MFISH element switches the source to the document; without one the config
        	// is read from a file by name.
        	Element MFISHEl = root.getChild(kMFISHElementName);
			if (MFISHEl != null) {
		    	if (MFISHEl != null) {
		    		mDocumentMFISHConfig = MFISHConfig.readXML(MFISHEl);
		    		mMFISHConfigSource = kMFISHConfigFromDocument;
		    	}
			}

			// Starts from the default name so that getMFISHConfig can read a file, then takes the
			// resolved config's own name, which for a document config may differ from the default.
			mMFISHConfigName = defaultMFISHConfig;
			mfc = getMFISHConfig();
			if (mfc != null) mMFISHConfigName = mfc.getName();
			
			mfishProtocolTable = mfc != null ? mfc.getProtocolTable() : null;
			// Only for file configs is the last plane made the provisional counterstain; for
			// example a 6-plane image gets plane index 5. Fluor planes are assigned after the
			// JKEState exists.
			if (mMFISHConfigSource == kMFISHConfigFromFile) {
				// use the last plane as counterstain at this point - fluor planes get allocated later
				RenderImageDesc rd = renderImage.getRenderDesc();
				rd = rd.repAssignCounterstainPlane( rd.getNumPlanes() - 1 );
				renderImage = renderImage.repRenderDesc( rd );
			}
        }

		// The flag passed here is true only for images that are not MFISH-capable, which matches
		// the true passed by the image constructor.
		JWlzCompoundArray wlzImage = renderImage.getWlzArray( !isMFISHable );
		// The protocol table is null when no config resolved or the image is not MFISH-capable.
		JKEState jkeState = JKEState.newFromDom( dom, wlzImage, mfishProtocolTable );
		if (isMFISHable) {
			// finalise MFISH stuff
			boolean ok = false;
	        RenderImageDesc rd = renderImage.getRenderDesc();
	        if (mfc != null) {
	        	try {
		        	rd = rd.repAllocFluorPlaneIndices( mfc );
		        	ok = true;
	        	} catch (Exception ex) {
	                logger.log(Level.WARNING, "repAllocFluorPlaneIndices failed", ex);	        		
	        	}
	        }
        	if (!ok) rd = rd.repAllocDefaultFluorPlaneIndices();

        	// adjust JKEState planes
	        renderImage = renderImage.repRenderDesc( rd );
	        // A null mapping leaves the JKEState plane meanings as JKEState.newFromDom set them.
	        int[] mapping = rd.getFluorToPlaneMapping();
	        if (mapping != null) {
			    jkeState = jkeState.repPlaneMeanings( rd.getCounterstainPlane(), mapping );
	        }
		}
		
        // Current and original desc start as one instance, so repMetaDefaultRender returns this
        // until the desc is changed.
        mRenderImageDesc = mOriginalRenderDesc = renderImage.getRenderDesc();
        
		mPerChromRenderDesc = new HashMap<UID, RenderImageDesc>();
		
        // metaphase image
        mMetaphaseImageCache = new RenderImage.RenderImageMemoCache();

		// parse the file
        Attribute attr = null;
        
        Element metaFrame = dom.metaFrame();

        // tool mode states
        mMVToolState = dom.getMVToolState(mMVToolState);
        // The field's initial select mode is passed in to each DOM getter.
        mKVToolState = dom.getKVToolState(mKVToolState);

        mTiffFileName = dom.getImageFileName();
        mFrameSources = renderImage.getFrameSources();
        
        // constraints
        mCrosses = dom.getCrosses();
        
        // major state chunks
        mKEState = jkeState;
        
        // demographics
        mProperties = KaryFile.getDemographics( dom );
        
        // view mode
        mViewOptions = new ViewOptions(dom);
        // The MFISH display is always switched off after a load, because mIsMFISHValid stays false
        // until repMFISHAnalysis has run.
        if (mViewOptions.showMFISH())
        	mViewOptions = mViewOptions.repShowMFISH( false );
        
        // other stuff
        mClassifierName = classifierName;
        mIdeoType = dom.getIdeoType();
        // Falls back to the application-wide ideogram type when the document does not name one.
        if (mIdeoType == null) mIdeoType = ApplicationSettings.getIdeogramType();
        
        mSpecies = Species.getSpecies( dom.getSpecies() );

        // chromosome views
        Hashtable<UID, RenderImageDesc> RIDHashtable = new Hashtable<UID, RenderImageDesc>();
        // Object elements are paired with segmented objects by position: the nth element gets the
        // UID of the nth object, and elements beyond getNumSegObjects are ignored by the break
        // below. RIDHashtable maps each rendering ID written by addToDocument to one desc, so
        // objects saved with the same ID share a single RenderImageDesc instance again.
        List<Element> objElements = metaFrame.getChildren("object");
        int objectIndex = 0;
        int numSegObjs = getKEState().getNumSegObjects();
        Iterator<Element> iter = objElements.listIterator();
        while (iter.hasNext()) {
        	// Sentinel for normHi and normLo meaning that no such attribute has been seen yet.
        	int kUNSET = -12345678;
            Element objEl = iter.next();
            if (objectIndex >= numSegObjs) break;
            UID objectUID = getKEState().getNthObjectUID( objectIndex );
            // construct/assign renderDesc to object UID
            Element renderEl = objEl.getChild("rendering");
            if (renderEl != null) {
            	// first check if this rendering has been encountered
            	UID RD_uid = null; 
            	attr = renderEl.getAttribute("ID");
                if (attr != null) {
                    // Negative IDs give no UID, so such a rendering is still built but is never
                    // shared with other objects.
                    int id = attr.getIntValue();
                    if (id >= 0) RD_uid = new UID(id);
                }

                // test if we've already created a RenderImageDesc
                if (RD_uid!=null && RIDHashtable.containsKey(RD_uid)) {
                	// reconstruct mapping
                	RenderImageDesc renderDesc = RIDHashtable.get(RD_uid);
                	mPerChromRenderDesc.put(objectUID, renderDesc);
                }
                else {
                	// create a new renderImageDesc for this object
	                RenderImageDesc renderDesc = mRenderImageDesc;  // begin with project rendering desc
	                List<Element> renderElements = renderEl.getChildren("plane");
	                int planeIndex = 0;
	                boolean isEnabled = true;
	                int normHi = kUNSET;
	                int normLo = kUNSET;
	                double gamma = 1.0;
                
	                // original K3 brightness param
	                attr = renderEl.getAttribute("brightness");
	                if (attr != null) {
	                	float brightness = attr.getFloatValue();
	                	// A negative brightness is ignored and the desc keeps its brightness.
	                	if (brightness >= 0)  // only means anything for single-plane images
	                		renderDesc = renderDesc.repBrightness( brightness );
	                }
	                // plane brightness - may be empty from K3 document.
	                Iterator<Element> planeIter = renderElements.listIterator();
	                while (planeIter.hasNext()) {
	                    Element planeRenderEl = planeIter.next();
	                    if (planeRenderEl != null) {
	                    	
	                    	attr = planeRenderEl.getAttribute("index");
	                    	if (attr != null) planeIndex = attr.getIntValue();

	                        attr = planeRenderEl.getAttribute("enable");
	                        if (attr != null) isEnabled = attr.getIntValue() == 1;
	                        
	                        attr = planeRenderEl.getAttribute("normHi");
	                        if (attr != null) normHi = attr.getIntValue();

	                        attr = planeRenderEl.getAttribute("normLo");
	                        if (attr != null) normLo = attr.getIntValue();

	                        attr = planeRenderEl.getAttribute("gamma");
	                        if (attr != null) gamma = attr.getDoubleValue();
	                    }
	                    // A plane is applied only for indexes 0 to 31 and only once normLo or
	                    // normHi has been seen; a plane giving only gamma or enable, with no norm
	                    // values before it, changes nothing.
	                    if (planeIndex >= 0 && planeIndex < 32 && (normLo != kUNSET || normHi != kUNSET)) {
	                        if (normLo != kUNSET) renderDesc = renderDesc.repNormaliseMin( planeIndex, normLo );
	                        if (normHi != kUNSET) renderDesc = renderDesc.repNormaliseMax( planeIndex, normHi );
	                        renderDesc = renderDesc.repEnable( planeIndex, isEnabled );
	                        renderDesc = renderDesc.repGamma( planeIndex, gamma );
	                    }
	                }
	                // Stored under its ID so that later objects with the same ID reuse this
	                // instance.
	                if (RD_uid != null) RIDHashtable.put(RD_uid, renderDesc);
	                mPerChromRenderDesc.put(objectUID, renderDesc);
                }
            }
            ++objectIndex;
        }
        
        mKaryImageCache = new HashMap<JWlzCompoundArray, RenderImage>();
	}

	
	public MFISHConfig documentMFISHConfig() {
		return mDocumentMFISHConfig;
	}
	
	/**
	 * True only when the source is the document and a document config was actually read.
	 */
	public boolean isUsingDocumentMFISHConfig() {
		return mMFISHConfigSource == kMFISHConfigFromDocument && mDocumentMFISHConfig != null;
	}
	
	/**
	 * Strips one trailing ".xml" before reading, so "abc.xml" reads "abc"; a null name, or one
	 * that is empty after stripping such as ".xml", gives null instead of a read.
	 */
	private static MFISHConfig getMFISHConfigFromFile( String name )
	throws MFISHConfig.InvalidConfig {
		if (name != null) {
			if (name.endsWith(".xml"))
				name = name.substring(0, name.length()-4);
			if (name.length() > 0)
				return MFISHConfig.read( name );
		}
		return null;
	}


	/**
	 * A document config always wins when the source is the document and one exists. Otherwise the
	 * named file is read once and the result kept; a later name change is only picked up when the
	 * caller has set mCachedMFISHConfig to null, as repMFISHConfigName and
	 * repUseDocumentMFISHConfig do.
	 */
	public MFISHConfig getMFISHConfig() throws MFISHConfig.InvalidConfig {
		if (mMFISHConfigSource == kMFISHConfigFromDocument && mDocumentMFISHConfig != null) {
			mCachedMFISHConfig = mDocumentMFISHConfig;
		} else if (getMFISHConfigName() != null && mCachedMFISHConfig == null) {
			mCachedMFISHConfig = getMFISHConfigFromFile( getMFISHConfigName() );
		}
		return mCachedMFISHConfig;
	}
	
	
	/**
	 * Creates a new karyotype from an image. Crosses, demographics, view options, the ideogram
	 * type and an empty per-chromosome map start fresh, the MFISH config is resolved by name, and
	 * the expensive JKEState.newFromImage analysis runs, followed by a rethreshold and a size
	 * classification.
	 */
	public KaryState( String classifierName, 
			RenderImage renderImage, 
			String speciesName,
			String mfishConfigName,
			Fluors fluors,
    		ResourceBundle resBundle ) throws MFISHConfig.InvalidConfig {
		// Counted up front so that the finalizer's decrement is always matched, even after a throw.
		synchronized (KaryState.class) { ++sNumAllocated; }
		
		try {
	        long t = System.currentTimeMillis();
			
			mIsMFISHValid = false;
			mCrosses = new Crosses();
			mProperties = KaryFile.getDefaultKaryProperties();
			mViewOptions = new ViewOptions();
	        
	        mRenderImageDesc = renderImage.getRenderDesc();
			mIdeoType = ApplicationSettings.getIdeogramType();
			mSpecies = Species.getSpecies( speciesName );
			mClassifierName = classifierName;

			mFrameSources = renderImage.getFrameSources();
	        // Takes the image file name from the first frame source, so renderImage has to supply
	        // at least one.
	        mTiffFileName = mFrameSources[0].getImageName();
	        
			mPerChromRenderDesc = new HashMap<UID, RenderImageDesc>();  // this needs to be instantiated fresh as new karyotype
			mOriginalRenderDesc = renderImage.getRenderDesc();
	        
	        mMetaphaseImageCache = new RenderImage.RenderImageMemoCache();
	        mKaryImageCache = new HashMap<JWlzCompoundArray,RenderImage>();
	        
    		mMFISHConfigSource = kMFISHConfigFromFile;  // default
    		mCachedMFISHConfig = null;
			mMFISHConfigName = mfishConfigName;
			mFluors = fluors;
			
			// May throw InvalidConfig, which aborts the constructor before any analysis runs.
			MFISHConfig mfconfig = getMFISHConfig();

			String mfishProtocolTable = mfconfig != null ? mfconfig.getProtocolTable() : null;

	        long t1 = System.currentTimeMillis();
			
            // A species name with no layout entry, or a null one, falls back to
            // kHumanSingleDefault.
            int speciesLayoutIndex = JKEState.speciesLayoutIndicies.getOrDefault( speciesName, JKEState.kHumanSingleDefault );
            logger.info("speciesName='" + speciesName + "' speciesLayoutIndex=" + speciesLayoutIndex );

	        // the actual karyotype analysis
			JWlzCompoundArray image = renderImage.getWlzArray( true );
			int sense = mRenderImageDesc.backgroundIsHi() ? kSenseInverted : kSenseAsIs;
			JKEState kes = JKEState.newFromImage( image, sense, speciesLayoutIndex, mfishProtocolTable );    // this is probably the expensive bit
	        logger.fine("newFromImage(): t=" + (System.currentTimeMillis()-t1)/1000.0);

			// The fresh analysis is rethresholded and then classified by size before it is stored;
			// banding classification is a separate step, done in repBandingClassify.
			kes = kes.repReThreshold( -1, true, 0 );
			kes = kes.repClassifyBySize();
			mKEState = kes;
			
	        logger.fine("KaryState(): t=" + (System.currentTimeMillis()-t)/1000.0);
			
		} catch (KELibException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * copy ctor, do NOT make Knode copies, just ref the object
	 * @param other
	 */
	public KaryState( KaryState other ) {
		// Every field is shared by reference, not cloned: caches, the per-chromosome map, the
		// properties and the crosses are the same objects in both states. A rep method that
		// changes one of them therefore gives the copy a new object, as repDemographics,
		// repAddCross and repStateRenderList do, instead of mutating it.
		super();
		
        mPath = other.mPath;

		mKEState = other.mKEState;
		mMVToolState = other.mMVToolState;
		mKVToolState = other.mKVToolState;
		mTiffFileName = other.mTiffFileName;
		mFrameSources = other.mFrameSources;
		mCrosses = other.mCrosses;

		mRenderImageDesc = other.mRenderImageDesc;

		mProperties = other.mProperties;
        mViewOptions = other.mViewOptions;
		mIdeoType = other.mIdeoType;
		mClassifierName = other.mClassifierName;
		mPerChromRenderDesc = other.mPerChromRenderDesc;
		mOriginalRenderDesc = other.mOriginalRenderDesc;
		mSpecies = other.mSpecies;
		mMetaphaseImageCache = other.mMetaphaseImageCache;
		mKaryImageCache = other.mKaryImageCache;

		mMFISHConfigSource = other.mMFISHConfigSource;
		mMFISHConfigName = other.mMFISHConfigName;
		mDocumentMFISHConfig = other.mDocumentMFISHConfig;
		mCachedMFISHConfig = other.mCachedMFISHConfig;
		mFluors = other.mFluors;
		mIsMFISHValid = other.mIsMFISHValid;
		mMFISHRenderer = other.mMFISHRenderer;
		mIsKVExpectingClassifyClick = other.mIsKVExpectingClassifyClick;

        // Copies are counted like any other instance, so every rep copy raises NumAllocated.
        synchronized (KaryState.class) { ++sNumAllocated; }
	}
	
	
	@Override
	public void finalize() {
		// Runs only when the garbage collector finalizes an instance, so the count lags behind
		// what is actually unreachable.
		synchronized (KaryState.class) { --sNumAllocated; }
	}
    public static int NumAllocated() { return sNumAllocated; }

	/**
	 * Adds the viewState (self) to an existing KaryXMLDOM object.
	 * Karyotype constraints and internal state are also saved.
	 * TiffFileName is NOT added.
	 * @param dom
	 */
	public void addToDocument( KaryXMLDOM dom ) throws KaryException {
		
		// Writes tool modes, the MFISH config, crosses, the project desc, demographics, view
		// options, frame sources, ideogram type, classifier and species, then one rendering
		// element per object that has its own desc, and finally the JKEState itself. Any
		// KELibException from these steps is rethrown as a KaryException carrying its message.
		try {
	        Element metaFrame = dom.metaFrame();
	        
	        // view option state
	        dom.setMVToolState(mMVToolState);
	        dom.setKVToolState(mKVToolState);

	        // MFISH config name
	        if (isMFISHable()) {
	        	if (mMFISHConfigName != null) {
		        	dom.setMFISHConfigName( mMFISHConfigName );
	        	}
	        	try {
	        		MFISHConfig mfc = getMFISHConfig();
	        		if (mfc != null) {
	        			Element mfishEl = new Element( kMFISHElementName );
	        			dom.getRootElement().addContent( mfishEl );
	        			mfc.addToDocument(mfishEl);
	        		}
	        	} catch (MFISHConfig.InvalidConfig ex) {
	        		ex.printStackTrace();
	        	}
	        }
			
			// add constraints
			dom.addCrosses(mCrosses);

			// add karyotype render info
			mRenderImageDesc.addToDocument( dom );

        	// demographics
	        Element demoEl = new Element("demographics");
	            // Each demographic property becomes a field element that uses the key as both
	            // fieldname and label and the value as its text.
	            for (String key : mProperties.stringPropertyNames()) {
	                String value = mProperties.getProperty(key);
	                Element el = new Element("field");
	                el.setAttribute("fieldname",key);
	                el.setAttribute("label",key);
	                el.addContent(value);
	                demoEl.addContent(el);
	            }
	        (dom.getRootElement()).addContent(demoEl);

	        // add mode state
	        mViewOptions.addToDocument( dom );
	        
	        // add framesources info
	        for(int i = 0; i < mFrameSources.length; ++i) {
	        	// Each frame source is written with its array index.
	        	mFrameSources[i].addToElement(metaFrame, i);
	        }
	        
	        // add ideoType
	        dom.setIdeoType( mIdeoType );
	        
	        // add classifier
	        dom.setClassifierName( mClassifierName );
	        
	        // mSpecies has to be non-null here, or getName throws.
	        dom.setSpecies( mSpecies.getName() );
	        
	        // add compact list of chrom views
	        Hashtable<RenderImageDesc, UID> RIDHashtable = new Hashtable<RenderImageDesc, UID>();
	        // Elements are paired with objects by position, just as the DOM constructor reads them
	        // back. RIDHashtable gives each distinct desc an ID counting from 0, so chromosomes
	        // that were given one desc together, for example by applyRenderingToSelection, get the
	        // same ID and reload as one shared desc.
	        List<Element> objElements = mKEState.getCreateObjects( dom );
	        int objectIndex = 0;
	        int UIDIndex = 0;
	        Iterator<Element> iter = objElements.listIterator();
	        while (iter.hasNext()) {
	            Element objEl = iter.next();
	            // find objects render desc
	            UID uid = getKEState().getNthObjectUID( objectIndex );
	            // An object with no desc of its own gets no rendering element and reloads with the
	            // project desc.
	            if (mPerChromRenderDesc.containsKey(uid)) {
	                RenderImageDesc renderDesc = mPerChromRenderDesc.get( uid );
	                // test for UID
	                UID RID_uid = null; 
	                if (RIDHashtable.containsKey(renderDesc)) {
	                	RID_uid = RIDHashtable.get(renderDesc);
	                }
	                else {
	                	RID_uid = new UID(UIDIndex++);
	                	RIDHashtable.put(renderDesc, RID_uid);
	                }
	                
	                Element renderEl = new Element("rendering");
	                renderEl.setAttribute("ID", String.valueOf(RID_uid.getID()));
	                renderEl.setAttribute("brightness", String.valueOf(renderDesc.getBrightness()));

		            // plane enable & normalisation & gammas
		            for (int planeIndex = 0; planeIndex < renderDesc.getNumPlanes(); ++planeIndex) {
		                // One plane element per plane, with enable written as 1 or 0 to match the
		                // == 1 test used when reading.
		                Element rndrPlaneEl = new Element("plane");
			            rndrPlaneEl.setAttribute( "index", String.valueOf( planeIndex ));
		                rndrPlaneEl.setAttribute( "enable", String.valueOf( renderDesc.isPlaneEnabled(planeIndex) ? 1 : 0 ));
			            rndrPlaneEl.setAttribute( "normHi", String.valueOf( renderDesc.getPlaneNormMax(planeIndex) ));
		                rndrPlaneEl.setAttribute( "normLo", String.valueOf( renderDesc.getPlaneNormMin(planeIndex) ));
		                rndrPlaneEl.setAttribute( "gamma", String.valueOf( renderDesc.getPlaneGamma(planeIndex)));
		                renderEl.addContent(rndrPlaneEl);
		            }
	                objEl.addContent(renderEl);
	            }
	            ++objectIndex;
	        }
	        
	        // The JKEState writes its own content last, after the object elements have received
	        // their rendering children.
	        mKEState.addToDocument(dom);
		}
		catch (KELibException ex) {
			throw new KaryException( ex.getMessage() );
		}
	}

	public RenderImage getMetaphaseImage() {
		// The memo cache returns an image for this enhanced compound image and the current project
		// desc, and it is shared with every copy of the state.
		JWlzCompoundArray wlzImage = getKEState().getMetaphaseEnhancedCompoundImage();
		RenderImageDesc renderDesc = getRenderDesc();
		return mMetaphaseImageCache.getImage(renderDesc, wlzImage);
	}
	
	public void preCacheImage(RenderImage renderImage) {
		mMetaphaseImageCache.preCacheImage(renderImage);
	}
	
	public MFISHRenderer getMFISHRenderer() {
		// Created on first use; copies made afterwards share the same renderer.
		if (mMFISHRenderer == null)
			mMFISHRenderer = new MFISHRenderer();		
		return mMFISHRenderer;
	}
	
	/**
	 * Passed into MFISHRenderer.render as the previous buffer on each MFISH call of getNthImage,
	 * and replaced by whatever render returns.
	 */
	private BufferedImage imageToDraw = null;
	
	/**
	 * Chromosome image.
	 * @param n
	 * @param panel
	 * @param useMFISH
	 * @param useCache
	 * @return
	 */
	public Image getNthImage( int n, java.awt.Component panel, boolean useMFISH, boolean useCache) {
		// garbage collect every so often
		if (mKaryImageCache.size() > getKEState().getNumSegObjects())
			flushUnusedFromImageCache(); 
        // The upright compound image of object n is the cache key. A cached RenderImage is reused,
        // but rebuilt through repRenderDesc when its desc is not the very instance the object now
        // uses, for example after repKaryGamma gave the selection a new desc.
        JWlzCompoundArray compoundImage = getKEState().getNthUprightCompoundImage( n );
        
        RenderImage renderImage;
        if (useCache && mKaryImageCache.containsKey( compoundImage )) {
        	renderImage = mKaryImageCache.get(compoundImage);
        	if (renderImage.getRenderDesc() != getKaryChromRenderDesc(n))
        		renderImage = renderImage.repRenderDesc( getKaryChromRenderDesc(n) );
        }
        else {
        	java.awt.Shape clippingShape = null;
            renderImage = new RenderImage(getKaryChromRenderDesc(n), compoundImage, clippingShape);
            // With useCache false the image is built every time and the cache is left untouched.
            if (useCache) mKaryImageCache.put( compoundImage, renderImage );
        }
        // If the config is invalid the exception is swallowed and the plain chromosome image is
        // returned instead of the MFISH one.
        if (useMFISH) {
            MFISHConfig mfc = null;
            try {
            	mfc = getMFISHConfig();
    			JWlzRectangularImage wlzMFISH = getKEState().getNthUprightMFISHImage( n );
    			imageToDraw = getMFISHRenderer().render( wlzMFISH, renderImage, mfc, getViewOptions().showMFISHBanding(), imageToDraw );
    			return imageToDraw;
            } catch (MFISHConfig.InvalidConfig ex) {
            }
        }
        return renderImage.getImage();
	}
	
	/**
	 * Try to remove objects from chromosome cache that are no longer used.
	 */
	private void flushUnusedFromImageCache() {
		// Rebuilds the cache keeping only the entries whose key is the current upright image of a
		// chromosome-type object; entries for images that no longer belong to any chromosome, for
		// example after a cut or a join, are dropped. The log line reports old size minus new
		// size.
		JKEState kes = getKEState();
    	int last = mKaryImageCache.size();
    	HashMap<JWlzCompoundArray,RenderImage> newCache = new HashMap<JWlzCompoundArray,RenderImage>();
    	int numObjects = kes.getNumSegObjects();
    	for (int i = 0; i < numObjects; ++i) {
    		if (kes.getNthImageType(i) == JKEState.kChromosome) {
    	        JWlzCompoundArray compoundImage = kes.getNthUprightCompoundImage( i );
    			if (mKaryImageCache.containsKey( compoundImage ))
    				newCache.put(compoundImage, mKaryImageCache.get(compoundImage));
    		}
    	}
    	mKaryImageCache = newCache;
    	logger.fine("flushing image cache - removed " + (last - mKaryImageCache.size()) + " objects");
	}
	
	public JKEState getKEState() { return mKEState; }
	
	public int getMVToolState() { return mMVToolState; }
	public int getKVToolState() { return mKVToolState; }
	
	public Path getPath() { return mPath; }
	public void setPath(Path path) { mPath = path; }

	public FrameSource[] getFrameSources() {
		return mFrameSources;
	}
	
	public RenderImageDesc getRenderDesc() {
		return mRenderImageDesc;
	}
	
	/**
	 * Rendering desc of a chromosome, or the default one if it has none of its own.
	 * @param objIndex
	 * @return
	 */
	public RenderImageDesc getKaryChromRenderDesc(int objIndex) {
		// find objects render desc
		UID uid = getKEState().getNthObjectUID( objIndex );
		// Objects without their own desc fall back to the project desc, so a change to the project
		// desc reaches them too.
		if (mPerChromRenderDesc.containsKey(uid)) {
			return mPerChromRenderDesc.get( uid );
		}
		else {
			return mRenderImageDesc;  // return the default rendering desc
		}
	}
	
	/**
	 * Index of the first selected chromosome, or -1.
	 * @return
	 */
	public int get1stSelectedIndex() {
		// Selected objects that are not of the chromosome type are skipped; -1 means no chromosome
		// is selected.
		int numObjects = getKEState().getNumSegObjects();
		for (int chromIndex = 0; chromIndex < numObjects; ++chromIndex) {
			if (getKEState().getNthIsSelected( chromIndex ) &&
				getKEState().getNthImageType( chromIndex ) == JKEState.kChromosome)
				return chromIndex;
		}
		return -1;
	}
	
	public Properties getKaryotypeProperties() {
		return mProperties;
	}
	
    public ViewOptions getViewOptions() {
        return mViewOptions;
    }

    // ideogram type param
	public String getIdeogramType() {
		return mIdeoType;
	}
	
	public String getClassifier() {
		return mClassifierName;
	}
	
	public Species getSpecies() {
		return mSpecies;
	}
	
    /**
     * When using MFISHConfig from file this returns the file name.
     * @return
     */
	public String getMFISHConfigName() {
		return mMFISHConfigName;
	}
	
	public Fluors getFluors() {
		return mFluors;
	}
	
	public KaryState repKEState( JKEState s ) {
		KaryState result = this;
		// Uses equals, not identity, so passing an equal JKEState returns this unchanged.
		if (mKEState == null || !mKEState.equals(s)) {
			result = new KaryState(this);
			result.mKEState = s;
		}
		return result;
	}

	public KaryState repMVToolState(int ts) {
		KaryState result = this;
		// Same pattern as the other rep methods: this is returned when the mode is unchanged,
		// otherwise a copy.
		if (ts != mMVToolState) {
			result = new KaryState(this);
			result.mMVToolState = ts;
		}
		return result;
	}

	public KaryState repKVToolState(int ts) {
		KaryState result = this;
		if (ts != mKVToolState) {
			result = new KaryState(this);
			result.mKVToolState = ts;
		}
		return result;
	}

	/**
	 * 
	 * @return
	 * @throws ClassifierException
	 */
	public KaryState repBandingClassify() throws ClassifierException {
        logger.fine("repBandingClassify");
        // Always returns a new copy, even when no classification takes place.
        KaryState result = new KaryState(this);
		
		// if species has no classifier, use default
		if (getSpecies() != null && mClassifierName != null) {
			// A classifier the species does not have is replaced with the species default. The
			// name is changed on result, not on this.
			if (!getSpecies().hasClassifier(mClassifierName))
				result.mClassifierName = getSpecies().getDefaultClassifier();
		}

		// Classification runs only when the species and a name are present and the species has
		// that classifier; otherwise result differs from this only by identity.
		if (getSpecies() != null && result.mClassifierName != null && getSpecies().hasClassifier(result.mClassifierName)) {
			// Classifiers come from the static ClassifierFactory cache, so each species and name
			// is read from disk at most once while reads keep succeeding.
			JKEMVGClassifier classifier = ClassifierFactory.getClassifier( getSpecies(), result.mClassifierName );
            result.mKEState = mKEState.repApplyBandingClassifier(classifier);
		}
		return result;
	}
		
	/** Just set a different classifier name for repBandingClassify(). */
	public KaryState repClassifier( String name ) {
		// Always a new copy, even when the name is unchanged; it does not reclassify, and the name
		// only takes effect at the next repBandingClassify.
		KaryState result = new KaryState(this);
		result.mClassifierName = name;
		return result;
	}
		
	public KaryState repTiffFileName(String fn) {
		KaryState result = this;
		if (fn != mTiffFileName) {
			result = new KaryState(this);
			result.mTiffFileName = fn;
		}
		return result;
	}

	public KaryState repRenderDesc(RenderImageDesc desc) {
		KaryState result = this;
		// Compares by identity, so an equal but distinct desc still gives a new state.
		if (desc != mRenderImageDesc) {
			result = new KaryState(this);
			result.mRenderImageDesc = desc;
			
			// only keep the MFISH part valid if the change is fluor gamma or im min/max or enable
			result.mIsMFISHValid = mIsMFISHValid && !desc.isMFISHInvalidated(mRenderImageDesc);
			// When the new desc invalidates the MFISH results, showMFISH is turned off so that
			// stale MFISH images are not offered.
			if (!result.mIsMFISHValid) {
				ViewOptions vo = result.getViewOptions();
				vo = vo.repShowMFISH(false);
				result = result.repViewOptions( vo );
			}
		}
		return result;
	}

	public KaryState repMetaDefaultRender() {
		KaryState result = this;
		// Returns this when the original desc is already in use, judged by identity; otherwise the
		// same MFISH validity rule as in repRenderDesc applies.
		if (mOriginalRenderDesc != mRenderImageDesc) {
			result = new KaryState(this);
			result.mRenderImageDesc = mOriginalRenderDesc;
			// only keep the MFISH part valid if the change is fluor gamma or im min/max or enable
			result.mIsMFISHValid = mIsMFISHValid && !result.mRenderImageDesc.isMFISHInvalidated(mRenderImageDesc);
			if (!result.mIsMFISHValid) {
				ViewOptions vo = result.getViewOptions();
				vo = vo.repShowMFISH(false);
				result = result.repViewOptions( vo );
			}
		}
		return result;
	}

	/**
	 * The base desc for edits to the selection; when no chromosome is selected the project desc is
	 * returned.
	 */
	private RenderImageDesc getFirstSelectedRenderDesc() {
		int numObjects = getKEState().getNumSegObjects();
		for (int chromIndex = 0; chromIndex < numObjects; ++chromIndex) {
			if (getKEState().getNthIsSelected( chromIndex ) &&
				getKEState().getNthImageType( chromIndex ) == JKEState.kChromosome)
				return getKaryChromRenderDesc( chromIndex );
		}
		return mRenderImageDesc; // default
	}
	
	private KaryState repStateRenderList() {
		// Copies the map so that the result's entries can change without touching the map still
		// shared with earlier states.
		KaryState result = new KaryState(this);
		result.mPerChromRenderDesc = new HashMap<UID, RenderImageDesc>(mPerChromRenderDesc);
		return result;
	}
	
	private void updateRenderDescAt( int index, RenderImageDesc renderDesc ) {
		// A null desc removes the entry, which puts that object back on the project desc.
		UID uid = getKEState().getNthObjectUID( index );
		if (renderDesc != null)
			mPerChromRenderDesc.put(uid, renderDesc);
		else
			mPerChromRenderDesc.remove( uid );
	}

	private List<Integer> getSelection() {
		// Uses the same rule as get1stSelectedIndex: only selected objects of the chromosome type
		// are included, in index order.
		List<Integer> vec = new ArrayList<Integer>();
        int numObjects = getKEState().getNumSegObjects();
        for (int chromIndex = 0; chromIndex < numObjects; ++chromIndex) {
        	if (getKEState().getNthIsSelected( chromIndex ) &&
        		getKEState().getNthImageType( chromIndex ) == JKEState.kChromosome)
        		vec.add(chromIndex);
        }
		return vec;
	}
	
	// returns modified copy of self, applying renderDesc to selected chroms
	private KaryState applyRenderingToSelection( RenderImageDesc renderDesc ) {
		// The copy is made lazily at the first selected chromosome, so an empty selection returns
		// this. All selected chromosomes receive the same desc instance; for example, with
		// chromosomes 3 and 7 selected, repKaryGamma(0, 1.5) derives a desc from chromosome 3's
		// and gives it to both, and addToDocument then writes them under one ID.
		KaryState result = this;
		boolean changed = false;
		List<Integer> selection = getSelection();
		Iterator<Integer> iter = selection.iterator();
		while (iter.hasNext()) {
			Integer chromIndex = iter.next();
			if (!changed) {
				result = repStateRenderList();
				changed = true;
			}
			result.updateRenderDescAt( chromIndex, renderDesc );
		}
		return result;
	}
	
	// resets the selected chroms to the default rendering desc.
	public KaryState repKaryDefaultRender() {
		// Passing null removes each selected chromosome's own desc, reverting it to the project
		// desc.
		return applyRenderingToSelection(null);	// sets to default
	}

	/**
	 * set normalization min for the selected chrom images.
	 * @param planeIndex
	 * @param norm
	 * @return
	 */
	public KaryState repKaryNormaliseMin( int planeIndex, int norm ) {
		// The edit is derived from the first selected chromosome's desc, so the other selected
		// chromosomes take all of its settings, not just the one on this plane.
		RenderImageDesc renderDesc = getFirstSelectedRenderDesc().repNormaliseMin( planeIndex, norm );
		return applyRenderingToSelection( renderDesc );
	}
	
	public KaryState repKaryNormaliseMax( int planeIndex, int norm ) {
		RenderImageDesc renderDesc = getFirstSelectedRenderDesc().repNormaliseMax( planeIndex, norm );
		return applyRenderingToSelection( renderDesc );
	}
	
	public KaryState repKaryGamma( int planeIndex, double gamma ) {
		RenderImageDesc renderDesc = getFirstSelectedRenderDesc().repGamma( planeIndex, gamma );
		return applyRenderingToSelection( renderDesc );
	}

	public KaryState repKaryEnablePlane( int planeIndex, boolean enabled ) {
		RenderImageDesc renderDesc = getFirstSelectedRenderDesc().repEnable( planeIndex, enabled );
		return applyRenderingToSelection( renderDesc );
	}
	
	public KaryState repKaryPlaneTint( int planeIndex, Color tint ) {
		RenderImageDesc renderDesc = getFirstSelectedRenderDesc().repTint( planeIndex, tint );
		return applyRenderingToSelection( renderDesc );
	}

	public KaryState repKaryBrightness( float brightness ) {
		RenderImageDesc renderDesc = getFirstSelectedRenderDesc().repBrightness( brightness );
		return applyRenderingToSelection( renderDesc );
	}

    /**
     * add/replace a demographic field
     * @param key
     * @param newValue
     * @return
     */
    public KaryState repDemographics(String key, String newValue) {
		KaryState result = this;
		// The properties are cloned before the change so that earlier states keep their values;
		// newValue must be non-null, since Properties rejects null values.
		String oldValue = mProperties.getProperty(key);
		if (oldValue == null || !oldValue.equals(newValue)) {
			result = new KaryState(this);
			result.mProperties = (Properties) mProperties.clone();
	    	result.mProperties.setProperty( key, newValue );
		}
        return result;
    }

    public KaryState repDemographics(Properties demographics) {
        KaryState result = this;
        // Takes the given object without copying it, so the caller must not change it afterwards.
        if (demographics != mProperties) {
            result = new KaryState(this);
            result.mProperties = demographics;
        }
        return result;
    }
		
	public KaryState repViewOptions( ViewOptions opts ) {
		KaryState result = this;
		// Compared by identity, which works with the ViewOptions rep methods returning this when
		// nothing changes.
		if (opts != mViewOptions) {
			result = new KaryState(this);
			result.mViewOptions = opts;
		}
		return result;
	}
    
    /**
     * copy some fields selectively from other to here.
     * @param to
     * @param from
     */
    public static void copySomeFields( KaryState to, KaryState from ) {
        // Unlike the rep methods this mutates `to` in place. Presentation and MFISH fields are
        // copied by reference; then the class-label, ideogram and alignment layout parameters, the
        // per-plane filters, the threshold and the plane meanings are carried into to's JKEState
        // so that its segmentation and layout follow those of `from`.
        to.mPath = from.mPath;
		to.mMVToolState = from.mMVToolState;
		to.mKVToolState = from.mKVToolState;
        to.mTiffFileName = from.mTiffFileName;
        to.mRenderImageDesc = from.mRenderImageDesc;
        to.mProperties = from.mProperties;
        to.mViewOptions = from.mViewOptions;
		to.mIdeoType = from.mIdeoType;
		to.mClassifierName = from.mClassifierName;
		to.mSpecies = from.mSpecies;
        to.mMetaphaseImageCache = from.mMetaphaseImageCache;
        to.mKaryImageCache = from.mKaryImageCache;

        to.mMFISHConfigSource = from.mMFISHConfigSource;
		to.mMFISHConfigName = from.mMFISHConfigName;
		to.mDocumentMFISHConfig = from.mDocumentMFISHConfig;
        to.mCachedMFISHConfig = from.mCachedMFISHConfig;
		to.mFluors = from.mFluors;
		to.mIsMFISHValid = from.mIsMFISHValid;
		to.mMFISHRenderer = from.mMFISHRenderer;  // just pass the reference - doesn't make sense for this object to disappear.

        // pass on the specified internal classification parameters
		to.mKEState = to.mKEState.repKarotypeLayoutConfigParam( JKEState.kClassLabelsFlag, from.getKEState().getKaryotypeLayoutParam( JKEState.kClassLabelsFlag ));
		to.mKEState = to.mKEState.repKarotypeLayoutConfigParam( JKEState.kIdeogramsFlag, from.getKEState().getKaryotypeLayoutParam( JKEState.kIdeogramsFlag ));
		to.mKEState = to.mKEState.repKarotypeLayoutConfigParam( JKEState.kAlignment, from.getKEState().getKaryotypeLayoutParam( JKEState.kAlignment ));

		
		to.mRenderImageDesc = from.mRenderImageDesc;
		to.mOriginalRenderDesc = from.mOriginalRenderDesc;
        
        to.mPerChromRenderDesc = to.mPerChromRenderDesc;
        // The plane count comes from from's metaphase image, and each plane's filter index is
        // copied in turn.
        int numPlanes = from.getMetaphaseImage().getNumPlanes(); 
        for (int planeIndex = 0; planeIndex < numPlanes; ++planeIndex) {
            to.mKEState = to.mKEState.repFilter( planeIndex, from.mKEState.getPlaneFilterIndex(planeIndex) );
        }
        // Rethresholds with from's threshold level and segmentation aggression parameter, after
        // the filters have been applied.
        to.mKEState = to.mKEState.repReThreshold( from.mKEState.getThresholdLevel(), true, from.mKEState.getSegmentationAggressionParameter() );
        
        // MFISH
        // apply plane meanings to ensure segmentation matches
        int thresholdPlaneIndex = 0;
        int[] mapping = from.getRenderDesc().getFluorToPlaneMapping();
        for (int planeIndex = 0; planeIndex < numPlanes; ++planeIndex) {
        	if (from.getRenderDesc().isPlaneCounterstain(planeIndex)) {
        		thresholdPlaneIndex = planeIndex;
        	}
        }
        // Without a fluor mapping the plane meanings are left as they are.
        if (mapping != null) {
		    to.mKEState = to.mKEState.repPlaneMeanings( thresholdPlaneIndex, mapping );
        }
    }

	public KaryState repIdeogramType(String ideoType) {
		KaryState result = this;
		// Compared ignoring case, so "G" and "g" count as the same type; ideoType must be
		// non-null.
		if (!ideoType.equalsIgnoreCase(mIdeoType)) {
			result = new KaryState(this);
			result.mIdeoType = ideoType;
		}
		return result;
	}
	
	public KaryState repRemoveCross(Point p) {
		// Crosses are copied before the change so earlier states keep their own points.
		KaryState result = new KaryState(this);
		result.mCrosses = new Crosses( result.mCrosses );
		result.mCrosses.removePoint(p);
		return result;
	}

	public KaryState repAddCross(Point p) {
		KaryState result = new KaryState(this);
		result.mCrosses = new Crosses( result.mCrosses );
		result.mCrosses.addPoint(p);
		return result;
	}

	public KaryState repRemoveAllCrosses() {
		KaryState result = new KaryState(this);
		// A fresh empty Crosses object, so earlier states keep their points.
		result.mCrosses = new Crosses();
		return result;
	}
	
	public Crosses getCrosses() { return mCrosses; }

    public boolean isAwaitingClickClassify() {
        return mIsKVExpectingClassifyClick;
    }
    
    public KaryState repAwaitingClickClassify( boolean isAwaiting ) {
    	KaryState result = this;
    	// Same pattern as the other rep methods: this is returned when the flag already matches.
    	if (result.mIsKVExpectingClassifyClick != isAwaiting) {
    		result = new KaryState(this);
    		result.mIsKVExpectingClassifyClick = isAwaiting;
    	}
    	return result;
    }
    
	/**
	 * Changes the MFISH project to file type and sets the name of the project to load.
	 * @param configName
	 * @return
	 * @throws MFISHConfig.InvalidConfig
	 */
	public KaryState repMFISHConfigName( String configName ) throws MFISHConfig.InvalidConfig {
		// Nothing changes for images that are not MFISH-capable, or when this name, compared
		// ignoring case, is already being read from a file; configName must be non-null.
		if (isMFISHable()) {
			if (!configName.equalsIgnoreCase( mMFISHConfigName ) || mMFISHConfigSource != kMFISHConfigFromFile) {
				KaryState result = new KaryState(this);
				
				result.mMFISHConfigSource = kMFISHConfigFromFile;  // from file
				result.mMFISHConfigName = configName;
				result.mIsMFISHValid = false;
				// Clearing the cache forces getMFISHConfig to read the new name; validity and the
				// MFISH display are reset because earlier results came from the old config.
				result.mCachedMFISHConfig = null;
				
				ViewOptions vo = result.getViewOptions();
				vo = vo.repShowMFISH(false);
				result = result.repViewOptions( vo );
				
				// May throw InvalidConfig. When the config has a protocol table it is pushed into
				// the JKEState so that later MFISH analysis uses it.
				MFISHConfig mfishConfig = result.getMFISHConfig();
				if (mfishConfig != null && mfishConfig.getProtocolTable() != null) {
					JKEState kes = result.getKEState();
					kes = kes.repMFISHProtocolTable( mfishConfig.getProtocolTable() );
					return result.repKEState( kes );
				}
				return result;
			}
		}
		return this;
	}
	
	/**
	 * Changes the MFISH project to document type, using the config stored in the document.
	 * @return
	 * @throws MFISHConfig.InvalidConfig
	 */
	public KaryState repUseDocumentMFISHConfig() throws MFISHConfig.InvalidConfig {
		if (isMFISHable()) {
			// If the document holds no config, getMFISHConfig falls back to reading the file named
			// by mMFISHConfigName even though the source is now the document.
			if (mMFISHConfigSource != kMFISHConfigFromDocument) {
				KaryState result = new KaryState(this);
				
				result.mMFISHConfigSource = kMFISHConfigFromDocument;  // from document
				result.mIsMFISHValid = false;
				result.mCachedMFISHConfig = null;
				
				ViewOptions vo = result.getViewOptions();
				vo = vo.repShowMFISH(false);
				result = result.repViewOptions( vo );
				
				MFISHConfig mfishConfig = result.getMFISHConfig();
				if (mfishConfig != null && mfishConfig.getProtocolTable() != null) {
					// The name is taken from the config only in this branch, when a config with a
					// protocol table resolved.
					result.mMFISHConfigName = mfishConfig.getName();
                    JKEState kes = result.getKEState();
                    kes = kes.repMFISHProtocolTable( mfishConfig.getProtocolTable() );
                    return result.repKEState( kes );
				}
				return result;
			}
		}
		return this;
	}

	public boolean isMFISHValid() { return mIsMFISHValid; }
    /**
     * Derived from the current desc, so it follows repRenderDesc.
     */
    public boolean isMFISHable() { return mRenderImageDesc.isMFISHable(); }
    
    /**
     * Sets render desc based on fluor meanings and runs MFISH analysis using specified method.
     * @param method
     * @return
     * @throws InsufficientFluors
     * @throws FluorsUnmatched
     * @throws FluorMapClash
     * @throws MFISHConfig.InvalidConfig
     * @throws MFISHConfigMissing
     */
	public KaryState repMFISHAnalysis( int method )
	throws InsufficientFluors, FluorsUnmatched, FluorMapClash, MFISHConfig.InvalidConfig, MFISHConfigMissing {
	    
		// Throws MFISHConfigMissing when no config resolves. Fluor planes are allocated from the
		// config and applied through repRenderDesc, which may switch the MFISH display off; when a
		// fluor mapping exists the JKEState planes are remapped, MFISH pixels are computed and the
		// result is marked valid. Without a mapping this is returned and the new desc is dropped.
		if (isMFISHable()) {
			MFISHConfig mfc = getMFISHConfig();
			if (mfc == null) throw new MFISHConfigMissing();
	        
	        RenderImageDesc rd = getRenderDesc();
	        JKEState kes = getKEState();
	        
	        rd = rd.repAllocFluorPlaneIndices( mfc );

	        KaryState newks = repRenderDesc( rd );

	        // The log line lists the counterstain plane and each fluor index with its plane, for
	        // example "0:1,1:2".
	        StringBuilder sb = new StringBuilder( "calc MFISH with method " + method );
	        int[] mapping = rd.getFluorToPlaneMapping();
	        if (mapping != null) {
	        	// adjust JKEState planes
	        	kes = kes.repPlaneMeanings( rd.getCounterstainPlane(), mapping );
	        	sb.append("repPlaneMeanings c/s:" + rd.getCounterstainPlane() + " planes:");
	        	for (int i = 0; i < mapping.length; ++i) {
	        		sb.append( i + ":" + mapping[i] );
	        		if (i<mapping.length-1) sb.append(",");
	        	}

	        	logger.info(sb.toString());
	        	// MFISH pixels are computed after the plane meanings have been remapped, so they
	        	// use the new fluor-to-plane mapping.
	        	kes = kes.repMFISHPixels( method );  // This is the expensive bit.
	        	newks = newks.repKEState( kes );
	        	newks.mIsMFISHValid = true;
	        	return newks;
	        }
		}
		return this;
	}
	
	
	/**
	 * Static, process-wide cache of classifiers keyed by species name and classifier name joined
	 * with a dot; for example species "s" and classifier "c" give the key "s.c".
	 */
	static class ClassifierFactory {
		
		static HashMap<String, JKEMVGClassifier> m_ClassifierCache = new HashMap<>();
		
		static JKEMVGClassifier getClassifier( Species species, String name ) throws ClassifierException {
			Object obj = m_ClassifierCache.get(species.getName() + "." + name);
			if (obj != null) {
				return (JKEMVGClassifier) obj;
			}
			
			JKEMVGClassifier classifier = null;

			try {
				String classifierPath = species.getClassifierPath(name);
				// FileNotFoundException has to be caught before IOException, since it is a
				// subclass; other IO failures become ClassifierIOException and parse failures
				// become KELibException carrying the exception text.
				classifier = JKEMVGClassifier.readClassifier( classifierPath );
			}
			catch (FileNotFoundException ex) {
				throw new ClassifierFNFException( name );
			}
			catch (IOException ex) {
				throw new ClassifierIOException( name );
			}
			catch (JDOMException ex) {
				throw new KELibException( ex.toString() );
			}
			// Only successful reads are cached, so a classifier that failed to load is read again
			// on the next call.
			m_ClassifierCache.put(species.getName() + "." + name, classifier);
			return classifier;
		}
	}
	
};
