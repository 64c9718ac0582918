/*
 * Wraps a native karyotyping state, held through the handle fPeerObj, and exposes it to Java in
 * three layers. Query methods forward to native calls, transition methods named rep* return a
 * JKEState for the caller to continue from, and JDOM methods save and restore the state as XML.
 * addToDocument writes karyotype, metaFrame and renderparams elements. newFromDom rebuilds a state
 * from an image and then replays the saved settings and objects as a chain of rep* transitions.
 * Some results are built in Java from per-object native queries, two of them cached per instance,
 * and finalize releases the native peer while a static counter tracks live instances.
 */
package uk.co.zentebex.kelib;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

import uk.co.zentebex.classifier.JKEMVGClassifier;
import uk.co.zentebex.classifier.JKESimpleRearrClassifier;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;
import uk.co.zentebex.util.CallMonitor;
import uk.co.zentebex.util.StringUtils;
import uk.co.zentebex.util.UID;

public class JKEState {

    /**
     * Serves both as the logger name and as the source class passed to logger.entering.
     */
    private static final String CLASS_NAME = JKEState.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Indexed by the kAlignBy* values, so its order must match kAlignByTop, kAlignByCentromere and
     * kAlignByBottom. addToDocument turns the alignment parameter into one of these words, and
     * newFromDom hands the word back to StringUtils.decodeString together with this array.
     */
    public static final String[] alignmentStrings = new String[]{"top", "centromere", "bottom"};
    /**
     * Image types as returned by getNthImageType. newFromDom rejects any stored type outside
     * kChromosome..kExcluded.
     */
    public static final int kChromosome = 0;
    public static final int kCluster = 1;
    public static final int kExcluded = 2;
    /**
     * Modal types returned by getNthImageModalType. getOverlapInProgress treats kOverlapStarted,
     * kDerivedFromOverlap and kAutoOverlapFailed as signs of an open overlap edit.
     */
    public static final int kNothing = 0;
    public static final int kOverlapStarted = 1;
    public static final int kOverlapInProgress = 2;
    public static final int kDerivedFromOverlap = 3;
    public static final int kAutoOverlapFailed = 4;
    public static final int kNotRelevantToThisMode = 5;
    /**
     * Tags for getKaryotypeLayoutParam and repKarotypeLayoutConfigParam.
     */
    public static final int kClassLabelsFlag = 0;
    public static final int kIdeogramsFlag = 1;
    public static final int kAlignment = 2;
    /**
     * Values of the kAlignment layout parameter; they double as indices into alignmentStrings.
     */
    public static final int kAlignByTop = 0;
    public static final int kAlignByCentromere = 1;
    public static final int kAlignByBottom = 2;
    public static final int kNone = 0;
    public static final int kLargestGap = 1;
    public static final int kEmWithFixedSeed = 2;
    public static final int kEmWithLargestGapSeeds = 3;
    public static final int kSimpleSpevy = 4;
    public static final int kErode = 0;
    public static final int kDilate = 1;
    public static final int kFill = 2;
    public static final int kSplit = 3;
    /**
     * Layout codes passed as the layout argument of newFromImage. newFromDom accepts a stored
     * speciesLayout attribute only within kHumanSingleDefault..kRabbitCompositeDefault, that is
     * 0..17.
     */
    public static final int kHumanSingleDefault = 0;
	public static final int kHumanCompositeDefault = 1;
	public static final int kMouseSingleDefault = 2;
	public static final int kMouseCompositeDefault = 3;
	public static final int kZebrafishSingleDefault = 4;
	public static final int kZebrafishCompositeDefault = 5;
	public static final int kDogSingleDefault = 6;
	public static final int kDogCompositeDefault = 7;
	public static final int kPigSingleDefault = 8;
	public static final int kPigCompositeDefault = 9;
	public static final int kCattleSingleDefault = 10;
	public static final int kCattleCompositeDefault = 11;
	public static final int kGenericBirdSingleDefault = 12;
	public static final int kGenericBirdCompositeDefault = 13;
	public static final int kHorseSingleDefault = 14;
	public static final int kHorseCompositeDefault = 15;
	public static final int kRabbitSingleDefault = 16;
	public static final int kRabbitCompositeDefault = 17;
    
    /**
     * Maps a species name from the document to a layout code for newFromDom. Only the
     * single-default codes are registered, so a composite layout can come only from the
     * speciesLayout attribute fallback. Keys match exactly, case included, as HashMap lookups do.
     */
    public static Map<String, Integer> speciesLayoutIndicies = new HashMap<String, Integer>();
    
    static {
    	speciesLayoutIndicies.put("human", kHumanSingleDefault);
    	speciesLayoutIndicies.put("mouse", kMouseSingleDefault);
    	speciesLayoutIndicies.put("zebrafish", kZebrafishSingleDefault);
    	speciesLayoutIndicies.put("dog", kDogSingleDefault);
    	speciesLayoutIndicies.put("pig", kPigSingleDefault);
    	speciesLayoutIndicies.put("cattle", kCattleSingleDefault);
    	speciesLayoutIndicies.put("bird", kGenericBirdSingleDefault);
    	speciesLayoutIndicies.put("horse", kHorseSingleDefault);
    	speciesLayoutIndicies.put("rabbit", kRabbitSingleDefault);
    }
    
    /**
     * Native bridge declarations. Each public wrapper below forwards its arguments unchanged to
     * the matching native_ method and checks nothing itself, so any KELibException comes from the
     * native side.
     */
    private native LabelInfo native_getNthClassLabel(int cls) throws KELibException;
    private native IdeogramInfo native_getNthClassIdeogram(int cls) throws KELibException;
    private native java.awt.Rectangle native_getNthClassCentromereLine(int cls) throws KELibException;
    private native int native_getThresholdLevel() throws KELibException;
    private native int native_getSegmentationAggressionParameter() throws KELibException;
    private native int native_getMaxSegmentationAggression();
    private native int native_getAnalysisImageSense() throws KELibException;
    private native int native_getThresholdSensibleMin() throws KELibException;
    private native int native_getThresholdSensibleMax() throws KELibException;
    private native java.awt.Dimension native_getKarySize() throws KELibException;
    private native java.awt.Rectangle native_karySelectionRect() throws KELibException;
    private native java.awt.Rectangle native_karyDropZoneIndicator(java.awt.Point dropPoint) throws KELibException;
    private native int native_getKaryotypeLayoutParam(int karyotypeLayoutParamTag) throws KELibException;
    private native int native_getHitKaryObject(java.awt.Point karyPoint, boolean testWithinBoundaries) throws KELibException;
    private native int native_getHitMetaObject(java.awt.Point metaPoint) throws KELibException;
    /**
     * Needs no instance. Filter indices run from 0 to this count minus 1, and getFilterIndexFromID
     * and getFilterNames treat index 0 as the null filter.
     */
    public static int getNumberOfFilters() throws KELibException {
    	monitor("getNumberOfFilters");
    	int retVal = native_getNumberOfFilters();
    	monitorReturn(retVal);
    	return retVal;
    }
    private static native int native_getNumberOfFilters() throws KELibException;
    private static native String native_getFilterName(int filterIndex) throws KELibException;
    /**
     * Static public method for getting the ID of the filter at the given index.
     */
    public static int getFilterID(int filterIndex) throws KELibException {
    	monitor("getFilterID", filterIndex);
    	int retVal = native_getFilterID(filterIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    private static native int native_getFilterID(int filterIndex) throws KELibException;
    public static int getFilterSize(int filterIndex) throws KELibException {
    	monitor("getFilterSize", filterIndex);
    	int retVal = native_getFilterSize(filterIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    private static native int native_getFilterSize(int filterIndex) throws KELibException;
    public static int getFilterHardness(int filterIndex) throws KELibException {
    	monitor("getFilterHardness", filterIndex);
    	int retVal = native_getFilterHardness(filterIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    private static native int native_getFilterHardness(int filterIndex) throws KELibException;
    private native int native_getPlaneFilterIndex(int planeIndex) throws KELibException;
    private native int native_getNthObjectClass(int objIndex) throws KELibException;
    private native int native_getNthObjectRank(int objIndex) throws KELibException;
    private native float native_getNthObjectRotation(int objIndex) throws KELibException;
    private native int native_getNthObjectMicroMoveX(int objIndex) throws KELibException;
    private native int native_getNthObjectMicroMoveY(int objIndex) throws KELibException;
    private native double native_getNthObjectFeature(int objIndex,
    		String featureName,
    		boolean isInverted) throws KELibException;
    private native int[] native_getCursorOverMeta(java.awt.Point p) throws KELibException;
    private native int[] native_getCursorOverKary(java.awt.Point p) throws KELibException;
    private native int native_getMFISHCursorOverMeta(java.awt.Point p) throws KELibException;
    private native int native_getMFISHCursorOverKary(java.awt.Point p) throws KELibException;
    private native JKEState native_repCutCluster(JWlzPolygon path) throws KELibException;
    private native JKEState native_repStartCutOverlap() throws KELibException;
    private native JKEState native_repEndCutOverlap() throws KELibException;
    private native JKEState native_repAbandonCutOverlap() throws KELibException;
    private native JKEState native_repCutOverlap(JWlzPolygon poly, boolean autoCut) throws KELibException;
    private native JKEState native_repJoinObjects(JWlzPolygon poly) throws KELibException;
    private native JKEState native_repObjectTypeSelected(int objKind) throws KELibException;
    private native JKEState native_repClassifyBySize() throws KELibException;
    private native JKEState native_repTrim(JWlzPolygon poly) throws KELibException;
    private native JKEState native_repUnClassifyAll() throws KELibException;
    private native JKEState native_repMFISHPixels(int tag) throws KELibException;
    private native JKEState native_repClassifyByMFISHMajority() throws KELibException;
    private native JKEState native_repRotateSelected(float increment) throws KELibException;
    private native JKEState native_repHorizontalFlip() throws KELibException;
    private native JKEState native_repMicroMoveSelected(int amountX, int amountY) throws KELibException;
    
    private native JKEState native_repSelectByMetaPoint(int metaX, int metaY, boolean addToSelection) throws KELibException;
    private native JKEState native_repSelectByKaryPoint(int karyX, int karyY, boolean testMetaCoords, boolean addToSelection) throws KELibException;
    private native JKEState native_repSelectByMetaRect(java.awt.Rectangle r, boolean addToSelection) throws KELibException;
    private native JKEState native_repSelectByKaryRect(java.awt.Rectangle r, boolean addToSelection) throws KELibException;
    private native JKEState native_repSelectAll() throws KELibException;
    private native JKEState native_repSelectAllChromosomes() throws KELibException;
    private native JKEState native_repToggleSelection() throws KELibException;
    private native JKEState native_repSelectNone() throws KELibException;
    
    private native JKEState native_repMFISHProtocolTable(String protocolTag) throws KELibException;
    private native JKEState native_repPlaneMeanings(int thresholdPlaneIndex, 
    		int[] MFISHPlaneIndices) throws KELibException;
    private native JKEState native_repReThreshold(int newThreshold,
    												boolean usePreviousPeakExclusion,
    												int segmentAggressionParameter) throws KELibException;
    private native JKEState native_repEndDrag(java.awt.Point dropPoint) throws KELibException;
    private native JKEState native_repManualClassify(int dropClass,
												int dropRank,
												boolean isInContext)
    throws KELibException;
    private native JKEState native_repKarotypeLayoutConfigParam(int karyParamTag, int val) throws KELibException;
    private native JKEState native_repMarkerSelection(String labelStr) throws MarkerException;
    private native JKEState native_repClassLabel(int c, String labelStr) throws KELibException;
    private native JKEState native_repFilter(int planeNum, int filterIndex) throws KELibException;
    private native JKEState native_repAddObject(JWlzBoundList bound, 
    	int type, int cls, int rank, float rotation, boolean selected, int microX, int microY, boolean flipped)
    	throws KELibException;
    
    private native JKEState native_repMorphologySelected(int opTag) throws KELibException;
    private native JKEState native_repDeleteSelected() throws KELibException;
    
    /**
     * Native handle for this state. The private constructor sets it, and finalize passes it to
     * destroy.
     */
    private long fPeerObj = 0;
    
    // declare statics
    private static int sNumAllocated;
    
    private static final boolean debug = false;
    private static final CallMonitor callMonitor = CallMonitor.getInstance();
    
    /**
     * Lazy cache for getNumSelectedChromosmes, where null means not yet counted. Nothing in this
     * class clears it, so it keeps the selection as it stood at the first call on this object.
     */
    private Integer mNumSelectedChromosomes = null;
    /**
     * Lazy cache for getSelectSet, built on first use and kept for the life of this object in the
     * same way.
     */
    private BitSet mSelectSet = null;
    
    private static void monitor(String s, Object... params) {
	}
    
    private static void monitorReturn(Object retVal) {
	}
    
    // statics
    static {
    	sNumAllocated = 0;
    }
    
    @Override
    public boolean equals(Object obj) {
    	// Whether two wrappers are equal is left entirely to nativeEquals; the Java side compares
    	// no fields. A null argument or one of another type gives false.
    	if (obj != null && obj instanceof JKEState) {
    		return nativeEquals((JKEState) obj);
    	}
    	return false;
    }
    private native boolean nativeEquals(JKEState other);

    @Override
    public int hashCode() {
    	// Equality is decided natively, so a constant hash keeps equal states in the same bucket.
    	return 0;
    }

    // object accessor calls
    public JWlzCompoundArray getMetaphaseImage() throws KELibException {
    	monitor("getMetaphaseImage");
    	JWlzCompoundArray retVal = native_getMetaphaseImage();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    private native JWlzCompoundArray native_getMetaphaseImage() throws KELibException;
    
    public java.awt.Rectangle counterstainPlane() throws KELibException {
    	monitor("counterstainPlane");
    	java.awt.Rectangle rect = native_counterstainPlane();
    	monitorReturn(rect);
    	return rect;
    }
    
    private native java.awt.Rectangle native_counterstainPlane() throws KELibException;

    public JWlzRectangularImage getMFISHMetaphaseImage() throws KELibException {
    	monitor("getMFISHMetaphaseImage");
    	JWlzRectangularImage retVal = native_getMFISHMetaphaseImage();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    private native JWlzRectangularImage native_getMFISHMetaphaseImage() throws KELibException;
    
    public JWlzCompoundArray getMetaphaseEnhancedCompoundImage() throws KELibException {
    	monitor("getMetaphaseEnhancedCompoundImage");
    	JWlzCompoundArray retVal = native_getMetaphaseEnhancedCompoundImage();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    private native JWlzCompoundArray native_getMetaphaseEnhancedCompoundImage() throws KELibException;

    /**
     * Object indices accepted by the getNth* methods run from 0 to this count minus 1, the range
     * every loop in this class uses.
     */
    public int getNumSegObjects() throws KELibException {
    	monitor("getNumSegObjects");
    	int retVal = native_getNumSegObjects();
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNumSegObjects() throws KELibException;
    /**
     * Counts objects whose type is kChromosome, so clusters and excluded objects are skipped. This
     * costs one native call per object. Example: types 0, 1, 0, 2 give a count of 2.
     */
    public int getNumChromosomes() throws KELibException {
    	int chromCount = 0;
    	int n = getNumSegObjects();
    	for (int i = 0; i < n; ++i) {
    		if (getNthImageType(i) == kChromosome) {
    			chromCount++;
    		}
    	}
    	return chromCount;
    }
    public JWlzCompoundArray getNthUprightCompoundImage(int segObjNum) throws KELibException {
    	monitor("getNthUprightCompoundImage", segObjNum);
    	JWlzCompoundArray retVal = native_getNthUprightCompoundImage(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native JWlzCompoundArray native_getNthUprightCompoundImage(int segObjNum) throws KELibException;
    
    public JWlzRectangularImage getNthUprightMFISHImage(int segObjNum) {
    	monitor("getNthUprightMFISHImage", segObjNum);
    	JWlzRectangularImage retVal = native_getNthUprightMFISHImage(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native JWlzRectangularImage native_getNthUprightMFISHImage(int segObjNum);
    
    public int getNthImageType(int segObjNum) throws KELibException {
    	monitor("getNthImageType", segObjNum);
    	int retVal = native_getNthImageType(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNthImageType(int segObjNum) throws KELibException;
    public int getNthImageModalType(int segObjNum) throws KELibException {
    	monitor("getNthImageModalType", segObjNum);
    	int retVal = native_getNthImageModalType(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNthImageModalType(int segObjNum) throws KELibException;
    public int getNthObjectTokenInt(int segObjNum) throws KELibException {
    	monitor("getNthObjectTokenInt", segObjNum);
    	int retVal = native_getNthObjectTokenInt(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNthObjectTokenInt(int segObjNum) throws KELibException;
    /**
     * Linear search that returns the index of the first object whose token matches, or -1 when
     * none does, including when there are no objects. Each step is a native call.
     */
    public int getObjectIndexByToken(int token) throws KELibException {
    	int nobjs = getNumSegObjects();
    	for (int index = 0; index < nobjs; ++index) {
    		if (getNthObjectTokenInt(index) == token) {
    			return index;
    		}
    	}
    	return -1;
    }
    /**
     * Builds the UID from the same integer token that getObjectIndexByToken searches on.
     */
    public UID getNthObjectUID(int segObjNum) throws KELibException {
    	return new UID(getNthObjectTokenInt(segObjNum));
    }
    public java.awt.Rectangle getNthImageKaryLoc(int segObjNum) throws KELibException {
    	monitor("getNthImageKaryLoc", segObjNum);
    	java.awt.Rectangle retVal = native_getNthImageKaryLoc(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native java.awt.Rectangle native_getNthImageKaryLoc(int segObjNum) throws KELibException;
    public JWlzBoundList getNthMetaBoundary(int segObjNum) throws KELibException {
    	monitor("getNthMetaBoundary", segObjNum);
    	JWlzBoundList retVal = native_getNthMetaBoundary(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native JWlzBoundList native_getNthMetaBoundary(int segObjNum) throws KELibException;
    
    public JWlzPolygon getNthUprightBoundary(int segObjNum) throws KELibException {
    	monitor("getNthUprightBoundary", segObjNum);
    	JWlzPolygon retVal = native_getNthUprightBoundary(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native JWlzPolygon native_getNthUprightBoundary(int segObjNum) throws KELibException;
    
    public java.awt.Rectangle getNthMetaRectangle(int segObjNum) throws KELibException {
    	monitor("getNthMetaRectangle", segObjNum);
    	java.awt.Rectangle retVal = native_getNthMetaRectangle(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * Returns the union of the metaphase rectangles of all selected objects of any type, or null
     * when nothing is selected. KELibException must be unchecked, since this method declares no
     * throws clause. The first rectangle returned is grown in place by Rectangle.add and becomes
     * the result. Example: (0,0,10,10) and (20,5,5,5) give (0,0,25,10).
     */
    public java.awt.Rectangle getMetaSelectionBounds() {
    	logger.entering(CLASS_NAME, "getSelectionBounds");
		int numObjects = getNumSegObjects();
		java.awt.Rectangle selectionBounds = null;
		for (int i = 0; i < numObjects; i++) {
			if (getNthIsSelected(i)) {
				if (selectionBounds == null) {
					selectionBounds = getNthMetaRectangle(i);
				} else {
					selectionBounds.add(getNthMetaRectangle(i));
				}
			}
		}
		return selectionBounds;
    }
    
    private native java.awt.Rectangle native_getNthMetaRectangle(int segObjNum) throws KELibException;
    
    /**
     * Scales all four fields of the rectangle from getNthMetaRectangle. Each *= multiplies in
     * float and truncates the product back to int. Example: x=3 and width=7 at magnification 0.5
     * become x=1 and width=3, while x=10 at 1.5 becomes 15.
     */
    public java.awt.Rectangle getNthMetaRectangle(int segObjNum, float magnification) throws KELibException {
    	java.awt.Rectangle r = getNthMetaRectangle(segObjNum);
    	r.x *= magnification;
    	r.y *= magnification;
    	r.height *= magnification;
    	r.width *= magnification;
    	return r;
    }
    
    public JWlzPolygon getNthMetaConvHull(int segObjNum) throws KELibException {
    	monitor("getNthMetaConvHull", segObjNum);
    	JWlzPolygon retVal = native_getNthMetaConvHull(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native JWlzPolygon native_getNthMetaConvHull(int segObjNum) throws KELibException;

    public int getNumSelectedObjects() throws KELibException {
    	monitor("getNumSelectedObjects");
    	int retVal = native_getNumSelectedObjects();
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNumSelectedObjects() throws KELibException;
    
    /**
     * Counts objects that are both selected and of type kChromosome, so selected clusters are left
     * out, unlike in getMetaSelectionBounds. The count is computed once and then served from
     * mNumSelectedChromosomes.
     */
    public int getNumSelectedChromosmes() throws KELibException {
    	if (mNumSelectedChromosomes == null) {
    		// Count selected chromosomes
    		int nobjs = getNumSegObjects();
    		int count = 0;
    		for (int i = 0; i < nobjs; ++i) {
    			if (getNthIsSelected(i) && getNthImageType(i) == kChromosome) {
    				++count;
    			}
    		}
    		mNumSelectedChromosomes = count;
    	}
    	return mNumSelectedChromosomes;
    }
    
    /**
     * Per-object selection flag that the Java-side selection helpers combine with getNthImageType.
     */
    public boolean getNthIsSelected(int segObjNum) throws KELibException {
    	monitor("getNthIsSelected", segObjNum);
    	boolean retVal = native_getNthIsSelected(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native boolean native_getNthIsSelected(int segObjNum) throws KELibException;
    public boolean getNthObjectIsFlipped(int segObjNum) throws KELibException {
    	monitor("getNthObjectIsFlipped", segObjNum);
    	boolean retVal = native_getNthObjectIsFlipped(segObjNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    private native boolean native_getNthObjectIsFlipped(int segObjNum) throws KELibException;
    public int getNumClasses() throws KELibException {
    	monitor("getNumClasses");
    	int retVal = native_getNumClasses();
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNumClasses() throws KELibException;
    public int getNumMarkerClasses() throws KELibException {
    	monitor("getNumMarkerClasses");
    	int retVal = native_getNumMarkerClasses();
    	monitorReturn(retVal);
    	return retVal;
    }
    private native int native_getNumMarkerClasses() throws KELibException;
    /**
     * Class numbers may be negative for marker classes, as addToDocument queries -1 down to
     * -getNumMarkerClasses().
     */
    public LabelInfo getNthClassLabel(int classNum) throws KELibException {
    	monitor("getNthClassLabel", classNum);
    	LabelInfo retVal = native_getNthClassLabel(classNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public IdeogramInfo getNthClassIdeogram(int classNum) throws KELibException {
    	monitor("getNthClassIdeogram", classNum);
    	IdeogramInfo retVal = native_getNthClassIdeogram(classNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public java.awt.Rectangle getNthClassCentromereLine(int classNum) throws KELibException {
    	monitor("getNthClassCentromereLine", classNum);
    	java.awt.Rectangle retVal = native_getNthClassCentromereLine(classNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public int getThresholdLevel() throws KELibException {
    	monitor("getThresholdLevel");
    	int retVal = native_getThresholdLevel();
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getSegmentationAggressionParameter() throws KELibException {
    	monitor("getSegmentationAggressionParameter");
    	int retVal = native_getSegmentationAggressionParameter();
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getMaxSegmentationAggression() {
    	monitor("getMaxSegmentationAggression");
    	int retVal = native_getMaxSegmentationAggression();
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getAnalysisImageSense() throws KELibException {
    	monitor("getAnalysisImageSense");
    	int retVal = native_getAnalysisImageSense();
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getThresholdSensibleMin() throws KELibException {
    	monitor("getThresholdSensibleMin");
    	int retVal = native_getThresholdSensibleMin();
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getThresholdSensibleMax() throws KELibException {
    	monitor("getThresholdSensibleMax");
    	int retVal = native_getThresholdSensibleMax();
    	monitorReturn(retVal);
    	return retVal;
    }
    public java.awt.Dimension getKarySize() throws KELibException {
    	monitor("getKarySize");
    	java.awt.Dimension retVal = native_getKarySize();
    	monitorReturn(retVal);
    	return retVal;
    }
    public java.awt.Rectangle karySelectionRect() throws KELibException {
    	monitor("karySelectionRect");
    	java.awt.Rectangle retVal = native_karySelectionRect();
    	monitorReturn(retVal);
    	return retVal;
    }
    public java.awt.Rectangle karyDropZoneIndicator(java.awt.Point dropPoint) throws KELibException {
    	monitor("karyDropZoneIndicator", dropPoint);
    	java.awt.Rectangle retVal = native_karyDropZoneIndicator(dropPoint);
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getKaryotypeLayoutParam(int karyotypeLayoutParamTag) throws KELibException {
    	monitor("getKaryotypeLayoutParam", karyotypeLayoutParamTag);
    	int retVal = native_getKaryotypeLayoutParam(karyotypeLayoutParamTag);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * Returns -1 for no object, or the zero-based index of the object hit.
     * If testWithinBoundaries is false, then tests whether shown the rectangular object rect, otherwise tests
     * whether inside the actual chromosome boundary.
     */
    public int getHitKaryObject(java.awt.Point karyPoint, boolean testWithinBoundaries) throws KELibException {
    	monitor("getHitKaryObject", karyPoint, testWithinBoundaries);
    	int retVal = native_getHitKaryObject(karyPoint, testWithinBoundaries);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * Returns -1 for no object, or the zero-based index of the object hit.
     */
    public int getHitMetaObject(java.awt.Point metaPoint) throws KELibException {
    	monitor("getHitMetaObject", metaPoint);
    	int retVal = native_getHitMetaObject(metaPoint);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public int getPlaneFilterIndex(int planeNum) throws KELibException {
    	monitor("getPlaneFilterIndex", planeNum);
    	int retVal = native_getPlaneFilterIndex(planeNum);
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getNthObjectClass(int objIndex) throws KELibException {
    	monitor("getNthObjectClass", objIndex);
    	int retVal = native_getNthObjectClass(objIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getNthObjectRank(int objIndex) throws KELibException {
    	monitor("getNthObjectRank", objIndex);
    	int retVal = native_getNthObjectRank(objIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    public float getNthObjectRotation(int objIndex) throws KELibException {
    	monitor("getNthObjectRotation", objIndex);
    	float retVal = native_getNthObjectRotation(objIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getNthObjectMicroMoveX(int objIndex) throws KELibException {
    	monitor("getNthObjectMicroMoveX", objIndex);
    	int retVal = native_getNthObjectMicroMoveX(objIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    public int getNthObjectMicroMoveY(int objIndex) throws KELibException {
    	monitor("getNthObjectMicroMoveY", objIndex);
    	int retVal = native_getNthObjectMicroMoveY(objIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    public double getNthObjectFeature(int objIndex,
    		String featureName,
    		boolean isInverted) throws KELibException {
    	monitor("getNthObjectFeature", objIndex, featureName, isInverted);
    	double retVal = native_getNthObjectFeature(objIndex, featureName, isInverted);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * Makes one native call per feature name and keeps the results in the order of featureNames.
     * isInverted applies to every entry, and an empty name array gives an empty result.
     */
    public double[] getNthObjectFeatures(int objIndex, String[] featureNames, boolean isInverted)
            throws KELibException {
        double[] result = new double[featureNames.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getNthObjectFeature(objIndex, featureNames[i], isInverted);
        }
        return result;
    }
    
    /**
     * Bit i is set when object i is both selected and a chromosome, so bits for clusters and
     * excluded objects stay clear. The returned BitSet is the cached instance itself, so any
     * change a caller makes to it shows in later calls on this object.
     */
    public BitSet getSelectSet() {
    	if (mSelectSet == null) {
    		mSelectSet = new BitSet();
    		int nobjs = getNumSegObjects();
    		for (int i = 0; i < nobjs; ++i) {
    			if (getNthIsSelected(i) && getNthImageType(i) == kChromosome) {
    				mSelectSet.set(i);
    			}
    		}
    	}
    	return mSelectSet;
    }
    
    /**
     * Returns state, objnumber, and clusterOverChromId (-1 if not over a chromosome)
     */
    public int[] getCursorOverMeta(java.awt.Point metaPoint) throws KELibException {
    	monitor("getCursorOverMeta", metaPoint);
    	int[] retVal = native_getCursorOverMeta(metaPoint);
    	monitorReturn(retVal);
    	return retVal;
    }
    /**
     * Returns state, objnumber, and clusterOverChromId (-1 if not over a chromosome)
     */
    public int[] getCursorOverKary(java.awt.Point karyPoint) throws KELibException {
    	monitor("getCursorOverKary", karyPoint);
    	int[] retVal = native_getCursorOverKary(karyPoint);
    	monitorReturn(retVal);
    	return retVal;
    }

    /**
     * Returns state and whether over counter-stained nucleus
     */
    public int getMFISHCursorOverMeta(java.awt.Point metaPoint) throws KELibException {
    	monitor("getMFISHCursorOverMeta", metaPoint);
    	int retVal = native_getMFISHCursorOverMeta(metaPoint);
    	monitorReturn(retVal);
    	return retVal;
    }
    /**
     * Returns state and whether over counter-stained nucleus
     */
    public int getMFISHCursorOverKary(java.awt.Point karyPoint) throws KELibException {
    	monitor("getMFISHCursorOverKary", karyPoint);
    	int retVal = native_getMFISHCursorOverKary(karyPoint);
    	monitorReturn(retVal);
    	return retVal;
    }
    /**
     * Transition calls
     */
    public JKEState repCutCluster(JWlzPolygon path) throws KELibException {
    	monitor("repCutCluster", path);
    	JKEState retVal = native_repCutCluster(path);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repStartCutOverlap() throws KELibException {
    	monitor("repStartCutOverlap");
    	JKEState retVal = native_repStartCutOverlap();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repEndCutOverlap() throws KELibException {
    	monitor("repEndCutOverlap");
    	JKEState retVal = native_repEndCutOverlap();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repAbandonCutOverlap() throws KELibException {
    	monitor("repAbandonCutOverlap");
    	JKEState retVal = native_repAbandonCutOverlap();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repCutOverlap(JWlzPolygon polyEditPoly, boolean smartCut) throws KELibException {
    	monitor("repCutOverlap", polyEditPoly, smartCut);
    	JKEState retVal = native_repCutOverlap(polyEditPoly, smartCut);
    	monitorReturn(retVal);
    	return retVal;
    }
    /**
     * Returns true on the first object whose modal type is kOverlapStarted, kAutoOverlapFailed or
     * kDerivedFromOverlap. kNothing, kOverlapInProgress and kNotRelevantToThisMode do not count,
     * and a state with no objects gives false.
     */
    public boolean getOverlapInProgress() {
        int nobjs = getNumSegObjects();
        for (int i = 0; i < nobjs; ++i) {
            int modalType = getNthImageModalType(i);
            if ((modalType == kOverlapStarted) 
                    || (modalType == kAutoOverlapFailed) 
                    || (modalType == kDerivedFromOverlap)) {
                return true;
            }
        }
        return false;
    }
    public JKEState repJoinObjects(JWlzPolygon polyEditPoly) throws KELibException {
    	monitor("repJoinObjects", polyEditPoly);
    	JKEState retVal = native_repJoinObjects(polyEditPoly);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repObjectTypeSelected(int newType) throws KELibException {
    	monitor("repObjectTypeSelected", newType);
    	JKEState retVal = native_repObjectTypeSelected(newType);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repClassifyBySize() throws KELibException {
    	monitor("repClassifyBySize");
    	JKEState retVal = native_repClassifyBySize();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repTrim(JWlzPolygon polyEditPoly) throws KELibException {
    	monitor("repTrim", polyEditPoly);
    	JKEState retVal = native_repTrim(polyEditPoly);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repUnClassifyAll() throws KELibException {
    	monitor("repUnClassifyAll");
    	JKEState retVal = native_repUnClassifyAll();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repMFISHPixels(int mfishProcTag) throws KELibException {
    	monitor("repMFISHPixels", mfishProcTag);
    	JKEState retVal = native_repMFISHPixels(mfishProcTag);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repClassifyByMFISHMajority() throws KELibException {
    	monitor("repClassifyByMFISHMajority");
    	JKEState retVal = native_repClassifyByMFISHMajority();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repRotateSelected(float increment) throws KELibException {
    	monitor("repRotateSelected", increment);
    	JKEState retVal = native_repRotateSelected(increment);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repHorizontalFlip() throws KELibException {
    	monitor("repHorizontalFlip");
    	JKEState retVal = native_repHorizontalFlip();
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repMicroMoveSelected(int amountX, int amountY) throws KELibException {
    	monitor("repMicroMoveSelected", amountX, amountY);
    	JKEState retVal = native_repMicroMoveSelected(amountX, amountY);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repSelectByMetaPoint(int metaX, int metaY, boolean addToSelection) throws KELibException {
    	monitor("repSelectByMetaPoint", metaX, metaY, addToSelection);
    	JKEState retVal = native_repSelectByMetaPoint(metaX, metaY, addToSelection);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repSelectByKaryPoint(int karyX, int karyY, boolean testMetaCoords, boolean addToSelection) throws KELibException {
    	monitor("repSelectByKaryPoint", karyX, karyY, testMetaCoords, addToSelection);
    	JKEState retVal = native_repSelectByKaryPoint(karyX, karyY, testMetaCoords, addToSelection);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repSelectByMetaRect(java.awt.Rectangle r, boolean addToSelection) throws KELibException {
    	monitor("repSelectByMetaRect", r, addToSelection);
    	JKEState retVal = native_repSelectByMetaRect(r, addToSelection);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repSelectByKaryRect(java.awt.Rectangle r, boolean addToSelection) throws KELibException {
    	monitor("repSelectByKaryRect", r, addToSelection);
    	JKEState retVal = native_repSelectByKaryRect(r, addToSelection);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * Select all segmentation objects (chromosomes AND clusters)
     */
    public JKEState repSelectAll() throws KELibException {
    	monitor("repSelectAll");
    	JKEState retVal = native_repSelectAll();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    
    
    public JKEState repSelectAllChromosomes() throws KELibException {
    	monitor("repSelectAllChromosomes");
    	JKEState retVal = native_repSelectAllChromosomes();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * The public name drops "ion" but forwards to native_repToggleSelection.
     */
    public JKEState repToggleSelect() throws KELibException {
    	monitor("repToggleSelect");
    	JKEState retVal = native_repToggleSelection();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repSelectNone() throws KELibException {
    	monitor("repSelectNone");
    	JKEState retVal = native_repSelectNone();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repMFISHProtocolTable(String protocolTable) throws KELibException {
    	monitor("repMFISHProtocolTable", protocolTable);
    	JKEState retVal = native_repMFISHProtocolTable(protocolTable);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repPlaneMeanings(int thresholdPlaneIndex, 
    		int[] MFISHPlaneIndices) throws KELibException {
    	monitor("repPlaneMeanings", thresholdPlaneIndex, MFISHPlaneIndices);
    	JKEState retVal = native_repPlaneMeanings(thresholdPlaneIndex, MFISHPlaneIndices);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * newFromDom calls this with peak exclusion off when replaying a saved threshold.
     */
    public JKEState repReThreshold(int newThreshold,
									boolean usePreviousPeakExclusion,
									int segmentAggressionParameter) throws KELibException {
    	monitor("repReThreshold", newThreshold, usePreviousPeakExclusion, segmentAggressionParameter);
    	JKEState retVal = native_repReThreshold(newThreshold, usePreviousPeakExclusion, segmentAggressionParameter);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repEndDrag(java.awt.Point dropPoint) throws KELibException {
    	monitor("repEndDrag", dropPoint);
    	JKEState retVal = native_repEndDrag(dropPoint);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repManualClassify(int dropClass,
									int dropRank,
									boolean isInContext)
    throws KELibException {
    	monitor("repManualClassify", dropClass, dropRank, isInContext);
    	JKEState retVal = native_repManualClassify(dropClass, dropRank, isInContext);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * The tag is one of kClassLabelsFlag, kIdeogramsFlag or kAlignment. newFromDom passes a
     * kAlignBy* value for kAlignment and the saved integers for the two flags.
     */
    public JKEState repKarotypeLayoutConfigParam(int karyParamTag, int val) throws KELibException {
    	monitor("repKarotypeLayoutConfigParam", karyParamTag, val);
    	JKEState retVal = native_repKarotypeLayoutConfigParam(karyParamTag, val);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * The only transition declared with MarkerException instead of KELibException.
     */
    public JKEState repMarkerSelection(String labelStr) throws MarkerException {
    	monitor("repMarkerSelection", labelStr);
    	JKEState retVal = native_repMarkerSelection(labelStr);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * Marker class labels use negative class numbers, -1 down to -getNumMarkerClasses().
     * addToDocument writes them with those numbers and newFromDom checks that range before calling
     * here.
     */
    public JKEState repClassLabel(int c, String labelStr) throws KELibException {
    	monitor("repClassLabel", c, labelStr);
    	JKEState retVal = native_repClassLabel(c, labelStr);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    public JKEState repFilter(int planeNum, int filterIndex) throws KELibException {
    	monitor("repFilter", planeNum, filterIndex);
    	JKEState retVal = native_repFilter(planeNum, filterIndex);
    	monitorReturn(retVal);
    	return retVal;
    }
    
    /**
     * The arguments mirror the per-object attributes that addToDocument writes. newFromDom replays
     * each saved object through this call in document order.
     */
    public JKEState repAddObject(JWlzBoundList bound, 
    		int type, int cls, int rank, float rotation, boolean selected, 
    		int microX, int microY,
    		boolean flipped) throws KELibException {
    	monitor("repAddObject", bound, type, cls, rank, rotation, selected, microX, microY, flipped);
    	JKEState retVal = native_repAddObject(bound, 
    			type, cls, rank, rotation, selected, microX, microY,
    			flipped);
    	monitorReturn(retVal);	
    	return retVal;
    }
    
    public JKEState repMorphologySelected(int opTag) throws KELibException {
    	monitor("repMorphologySelected", opTag);
    	JKEState retVal = native_repMorphologySelected(opTag);
    	monitorReturn(retVal);
    	return retVal;
    }
    public JKEState repDeleteSelected() throws KELibException {
    	monitor("repDeleteSelected");
    	JKEState retVal = native_repDeleteSelected();
    	monitorReturn(retVal);
    	return retVal;
    }
    
    private native JKEState native_repRotateAll(double[] rotation) throws KELibException;
    private native JKEState native_repClassifyAll(int[] newClass) throws KELibException;
    
    /**
     * Classify all chromosomes with the banding classifier, choosing for each class the better
     * of the upright and inverted orientation, then rearrange and rotate inverted ones by PI.
     */
    public JKEState repApplyBandingClassifier(JKEMVGClassifier classifier) {
    	// The per-chromosome arrays are sized by the total object count n, but only the first
    	// chromosomeCount rows are filled. The rest stay null.
    	int n = getNumSegObjects();
    	double[][] allLogLikelihoodsMax = new double[n][];
    	boolean[][] allMaxIsInverted = new boolean[n][];
    	int[] newClass = new int[n];
    	double[] rotation = new double[n];
    	String[] featNames = classifier.featureNames();
    	int nClasses = classifier.numClasses();
    	int chromosomeCount = 0;
    	// First pass: score each chromosome's features upright and inverted, then keep for every
    	// class the higher log-likelihood and which orientation gave it.
    	for (int i = 0; i < n; ++i) {
    		if (getNthImageType(i) == kChromosome) {
    			double[] fvecA = getNthObjectFeatures(i, featNames, false);
    			double[] fvecB = getNthObjectFeatures(i, featNames, true);
    			double[] logLikelihoodsA = classifier.logLikelihoods(fvecA);
    			double[] logLikelihoodsB = classifier.logLikelihoods(fvecB);
    			double[] logLikelihoodsMax = new double[nClasses + 1];
    			boolean[] maxIsInverted = new boolean[nClasses + 1];
    			// Classes are numbered from 1, so index 0 of both arrays stays 0.0 and false, and
    			// the classifier's arrays must hold at least nClasses+1 entries. A tie picks
    			// inverted, because upright needs a strictly greater score. Example: A[3]=-12.0
    			// and B[3]=-15.0 keep -12.0 with inverted false.
    			for (int j = 1; j <= nClasses; ++j) {
    				if (logLikelihoodsA[j] > logLikelihoodsB[j]) {
    					logLikelihoodsMax[j] = logLikelihoodsA[j];
    					maxIsInverted[j] = false;
    				} else {
    					logLikelihoodsMax[j] = logLikelihoodsB[j];
    					maxIsInverted[j] = true;
    				}
    			}
    			// Rows are packed in chromosome order, not by object index, so row k belongs to
    			// the k-th chromosome met in the loop.
    			allLogLikelihoodsMax[chromosomeCount] = logLikelihoodsMax;
    			allMaxIsInverted[chromosomeCount] = maxIsInverted;
    			chromosomeCount++;
    		}
    	}
    	// The rearrangement receives every chromosome's per-class scores at once and returns a
    	// class for each one.
    	JKESimpleRearrClassifier theRearrangement = new JKESimpleRearrClassifier(chromosomeCount,
    			allLogLikelihoodsMax, allMaxIsInverted);
    	// The second pass walks objects in the same order as the first, so the k-th chromosome
    	// receives rearrangedClass(k).
    	chromosomeCount = 0;
    	for (int i = 0; i < n; ++i) {
    		if (getNthImageType(i) == kChromosome) {
    			// a negative class means the inverted orientation was chosen
    			int cls = theRearrangement.rearrangedClass(chromosomeCount++);
    			// Example: cls -5 gives class 5 and rotation PI, while cls 3 gives class 3 and
    			// rotation 0.0. Objects that are not chromosomes keep class 0 and rotation 0.0
    			// from the array defaults.
    			newClass[i] = Math.abs(cls);
    			rotation[i] = cls > 0 ? 0.0 : Math.PI;
    		}
    	}
    	// Classification is applied first, and the rotations run on the state it returns, so the
    	// final state carries both.
    	JKEState state = native_repClassifyAll(newClass);
    	return state.native_repRotateAll(rotation);
    }
    
    /**
     * Being private, it is reachable only from this class and its native code. It stores the peer
     * handle and counts the instance under the class lock.
     */
    private JKEState(long peerObj) {
    	fPeerObj = peerObj;
    	synchronized (JKEState.class) {
    		++sNumAllocated;
    	}
    	logger.log(Level.FINER, "**\t+JKEState ", sNumAllocated); 
    }
    /**
     * Static synchronized, so it holds the same JKEState class lock that guards the allocation
     * counter.
     */
    protected static synchronized native int destroy( long peerObj);
    /**
     * Releases the native peer through destroy. A nonzero result is logged as severe instead of
     * thrown, and the counter is decremented whether or not destroy succeeded.
     */
    public void finalize() { 
    	int err = destroy(fPeerObj);
    	if (err != 0) {
    		logger.log(Level.SEVERE, "***** ERROR ****** {0} in JKEState.finalize()", err);
    	}
    	synchronized (JKEState.class) {
    		--sNumAllocated;
    	}
    	logger.log(Level.FINER, "**\t-JKEState ", sNumAllocated); 
    }
    /**
     * Instances constructed and not yet finalized.
     */
    public static int numAllocated() { 
    	return sNumAllocated; 
    } 
	/**
	 * Starts a state from an image alone. sense is the analysis image sense, which newFromDom
	 * reads from the saved analysisImageSense attribute, and layout is one of the species layout
	 * codes.
	 */
	public static JKEState newFromImage(JWlzCompoundArray image, 
			int sense, 
			int layout,
			String MFISHProtocolTable) throws KELibException {
		monitor("newFromImage", image, sense, layout, MFISHProtocolTable);
		JKEState retVal = native_newFromImage(image, sense, layout, MFISHProtocolTable);
		monitorReturn(retVal);
		return retVal;
	}
	
	private static native JKEState native_newFromImage(JWlzCompoundArray image, 
			int sense, 
			int layout,
			String MFISHProtocolTable) throws KELibException;
	
	/**
	 * Returns the root's first karyotype child, creating and attaching an empty one when there is
	 * none, so callers can always set attributes on it.
	 */
	public static Element getCreateKaryElement(Document dom) {
        Element karyEl = dom.getRootElement().getChild("karyotype");
        if (karyEl == null) {
            karyEl = new Element("karyotype");
            dom.getRootElement().addContent(karyEl);
        }
        return karyEl;
    }
    
    /**
     * Same get-or-create behaviour for the metaFrame child of the root.
     */
    public static Element getCreateMetaFrameElement(Document dom) {
        Element metaEl = dom.getRootElement().getChild("metaFrame");
        if (metaEl == null) {
            metaEl = new Element("metaFrame");
            dom.getRootElement().addContent(metaEl);
        }
        return metaEl;
    }
    
    /**
     * Returns the metaFrame's object children. When there are none, it first appends one empty
     * object element per segmented object. A non-empty list is returned as it is, whatever its
     * length, so addToDocument removes a list of the wrong length before calling.
     */
    public List<Element> getCreateObjects(Document dom) {
        Element metaFrame = getCreateMetaFrameElement(dom);
        List<Element> objElements = metaFrame.getChildren("object");
        if ((objElements == null) || (objElements.size() == 0)) {
            int nObjects = getNumSegObjects();
            for (int i = 0; i < nObjects; ++i) {
                metaFrame.addContent(new Element("object"));
            }
            objElements = metaFrame.getChildren("object");
        }
        return objElements;
    }
    
    ///////////////////////////////////
	// new/from/to XML document methods
    ///////////////////////////////////
    
	/**
	 * add state to document
	 */
    public void addToDocument(Document dom) {
        try {
            // karyotype and class label information
            int nm = getNumMarkerClasses();
            Element karyEl = getCreateKaryElement(dom);
            for (int cls = -1; cls >= -nm; --cls) {
                String label = this.getNthClassLabel(cls).getText();
                if (label.length() > 0) {
                    Element markerEl = new Element("class");
                    markerEl.setAttribute("cls", "" + cls);
                    markerEl.setAttribute("label", label);
                    karyEl.addContent(markerEl);
                }
            }
            // The returned value must lie in 0..2 to index alignmentStrings.
            int alignment = this.getKaryotypeLayoutParam(kAlignment);
            karyEl.setAttribute("alignment", alignmentStrings[alignment]);
            // Both display flags are written as plain integers, and newFromDom reads them back
            // with getIntValue.
            int showLabels = this.getKaryotypeLayoutParam(kClassLabelsFlag);
            karyEl.setAttribute("showLabels", "" + showLabels);
            int showIdeograms = this.getKaryotypeLayoutParam(kIdeogramsFlag);
            karyEl.setAttribute("showIdeograms", "" + showIdeograms);
            
            // metaframe attributes
            Element metaFrameEl = getCreateMetaFrameElement(dom);
            // newFromDom reads these back: threshLevel and segmentAggression feed repReThreshold,
            // and analysisImageSense feeds newFromImage.
            metaFrameEl.setAttribute("threshLevel", String.valueOf(this.getThresholdLevel()));
            metaFrameEl.setAttribute("segmentAggression", String.valueOf(this.getSegmentationAggressionParameter()));
            metaFrameEl.setAttribute("analysisImageSense", String.valueOf(this.getAnalysisImageSense()));
            
            // renderer parameters
            Element renderParamsEl = dom.getRootElement().getChild("renderparams");
            if (renderParamsEl == null) {
                renderParamsEl = new Element("renderparams");
                dom.getRootElement().addContent(renderParamsEl);
            }
            int numPlanes = this.getMetaphaseImage().Size();
            for (int p = 0; p < numPlanes; ++p) {
                Element filterParamsEl = new Element("filterparams");
                renderParamsEl.addContent(filterParamsEl);
                filterParamsEl.setAttribute("planeIndex", "" + p);
                int filterIndex = this.getPlaneFilterIndex(p);
                // The filter ID is stored because newFromDom restores filters by ID, mapping it
                // back to an index with getFilterIndexFromID. The filterName attribute is not read
                // back there.
                int filterID = native_getFilterID(filterIndex);
                filterParamsEl.setAttribute("filterID", "" + filterID);
                String filterName = native_getFilterName(filterIndex);
                filterParamsEl.setAttribute("filterName", filterName);
            }
            
            // add object list
            if (metaFrameEl.getChildren("object").size() != this.getNumSegObjects()) {
                metaFrameEl.removeChildren("object");
            }
            List<?> objElements = getCreateObjects(dom);
            int i = 0;
            // Element i receives the values of object i. Its bound child is removed and rewritten
            // so it holds only the current boundary.
            for (Object obj : objElements) {
            	Element objEl = (Element) obj;
                objEl.setAttribute("type", String.valueOf(this.getNthImageType(i)));
                objEl.setAttribute("sel", this.getNthIsSelected(i) ? "1" : "0");
                objEl.setAttribute("cls", String.valueOf(this.getNthObjectClass(i)));
                objEl.setAttribute("rank", String.valueOf(this.getNthObjectRank(i)));
                objEl.setAttribute("rota", String.valueOf(this.getNthObjectRotation(i)));
                objEl.setAttribute("microX", String.valueOf(this.getNthObjectMicroMoveX(i)));
                objEl.setAttribute("microY", String.valueOf(this.getNthObjectMicroMoveY(i)));
                objEl.setAttribute("flip", this.getNthObjectIsFlipped(i) ? "1" : "0");
                objEl.removeChildren("bound");
                objEl.addContent(this.getNthMetaBoundary(i).ToDomElement("bound"));
                ++i;
            }
        } catch (KELibException e) {
			// The KELibException is logged and then rethrown unchanged. Other exceptions pass
			// through without being logged here.
			logger.log(Level.SEVERE, "Problem adding state to document", e);
            throw e;
        } // end of try-catch
    } // end of addToDocument()
	
	 /**
     * create new state using entities defined in karyXMLdom.
     */
    public static JKEState newFromDom(KaryXMLDOM dom, JWlzCompoundArray image, String mfishProtocolTable) throws JDOMException {
        logger.log(Level.FINE, "*** newFromDom {0}", dom.toString());
        try {
        	JKEState result;
            
            Element metaFrameEl = dom.getRootElement().getChild("metaFrame");
            Element karyEl = dom.getRootElement().getChild("karyotype");

            
            // load the default segmentation state
            int imageSense = KaryState.kSenseUnknown;
            if(metaFrameEl != null) {
                Attribute attr = metaFrameEl.getAttribute("analysisImageSense");
                if (attr != null) {
                    imageSense = attr.getIntValue();
                }
            }
            
            // A name found in speciesLayoutIndicies selects its single layout, for example "dog"
            // gives 6. A null or unknown name, such as "cat", falls back to kHumanSingleDefault
            // (0).
            String speciesName = dom.getSpecies();
            int speciesLayout = speciesLayoutIndicies.getOrDefault(speciesName, JKEState.kHumanSingleDefault);
            
            // when no species name is set then fall back to the speciesLayout attribute
            if (speciesName == null && karyEl != null) {
                Attribute attr = karyEl.getAttribute("speciesLayout");
                if (attr != null) {
                    int layout = attr.getIntValue();
                    if (layout >= JKEState.kHumanSingleDefault && layout <= JKEState.kRabbitCompositeDefault) {
                        speciesLayout = layout;
                    }
                }
            }
            
            logger.log(Level.FINE, "call newFromImage imagesense:{0} mfish table:{1}\n", new Object[]{imageSense, mfishProtocolTable});
    		// The state is first built from the image alone. Every saved setting below is then
    		// replayed as a transition, each reassigning result so later steps build on earlier
    		// ones.
    		result = JKEState.newFromImage(image, imageSense, speciesLayout, mfishProtocolTable);
    		logger.fine("return from newFromImage\n");
        	Attribute attr;
        	
        	
        	
            // From here on a metaFrame element is required. Without it, the exception raised here
            // is caught below and reported as a JDOMException. Re-thresholding happens only when
            // threshLevel was saved.
            attr = metaFrameEl.getAttribute("threshLevel");
            if (attr != null) {
                int threshold = attr.getIntValue();
                attr = metaFrameEl.getAttribute("segmentAggression");
                int aggression = attr != null ? attr.getIntValue() : result.getSegmentationAggressionParameter();
                // Re-thresholds with the saved level, peak exclusion off, and the saved aggression
                // parameter (that of the freshly built state when none was saved).
                result = result.repReThreshold(threshold, false, aggression);
            }
            
            
            
            if(karyEl != null) {
                // restore class labels
                List<?> classEls = karyEl.getChildren("class");
				// Only labels for class numbers in -markerMax..-1 of the new state are restored.
				// Example: with markerMax 2, an entry with cls -3 is skipped, as are entries
				// missing either attribute.
				int markerMax = result.getNumMarkerClasses();
                for (Object obj : classEls) {
                	Element classEl = (Element) obj;
                    Attribute clsAttr = classEl.getAttribute("cls");
                    Attribute labelAttr = classEl.getAttribute("label");
                    if ((clsAttr != null) && (labelAttr != null)) {
                        int cls = clsAttr.getIntValue();
                        if ((cls <= -1) && (cls >= -markerMax)) {
                            result = result.repClassLabel(cls, labelAttr.getValue());
                        }
                    }
                }

                // restore karyotype layout parameters
                attr = karyEl.getAttribute("alignment");
                if(attr != null) {
                    // Turns the alignment word written by addToDocument from alignmentStrings back
                    // into a number, passing 0 (kAlignByTop) as the fallback.
                    int alignment = StringUtils.decodeString(alignmentStrings, attr.getValue(), 0);
                    result = result.repKarotypeLayoutConfigParam(JKEState.kAlignment, alignment);
                }
                attr = karyEl.getAttribute("showLabels");
                if(attr != null) {
                    int showLabels = attr.getIntValue();
                    result = result.repKarotypeLayoutConfigParam(JKEState.kClassLabelsFlag, showLabels);
                }
                attr = karyEl.getAttribute("showIdeograms");
                if(attr != null) {
                    int showIdeograms = attr.getIntValue();
                    result = result.repKarotypeLayoutConfigParam(JKEState.kIdeogramsFlag, showIdeograms);
                }
            }
            
            // restore previous render parms
            Element renderParamsEl = dom.getRootElement().getChild("renderparams");
            // Each filterparams element needs both attributes and a plane index within the new
            // metaphase image's planes. The saved ID is resolved to an index, and index 0 (null
            // filter or no match) is not applied, so that plane keeps the filter the new state
            // started with.
            if (renderParamsEl != null) {
            	List<?> filterElements = renderParamsEl.getChildren("filterparams");
            	
                Iterator<?> iter = filterElements.listIterator();
                int numPlanes = result.getMetaphaseImage().Size();
                while (iter.hasNext()) {
                    Element planeEl = (Element)iter.next();
                    Attribute planeIndexAttrib = planeEl.getAttribute("planeIndex");
                    Attribute filtIDAttrib = planeEl.getAttribute("filterID");
                    if (planeIndexAttrib != null && filtIDAttrib != null) {
                        int planeIndex = planeIndexAttrib.getIntValue();
                        if ( planeIndex >= 0 && planeIndex < numPlanes) {
                            int filterID = filtIDAttrib.getIntValue();
                            int filterIndex = JKEState.getFilterIndexFromID(filterID);
                            if (filterIndex != 0) {
                                result = result.repFilter(planeIndex, filterIndex);
                            }
                        }
                    }
                }
            }
            
            // add objects
            List<?> objElements = metaFrameEl.getChildren("object");

// first add all the objects to the state
            for (Object obj : objElements) {
            	Element objEl = (Element) obj;
                JWlzBoundList bound = null;
                int typ = 0;
                boolean selected = false;
                int cls = 0;
                int rank = 0;
                float rotationAngle = 0.0f;
                int mmX = 0;
                int mmY = 0;
                boolean flipped = false;
                Element boundEl = objEl.getChild("bound");
                if(boundEl != null) {
                	bound = new JWlzBoundList(boundEl);
                } else {
                	// This exception is caught by the generic handler below, which rethrows it as
                	// a new JDOMException carrying its message.
                	throw new JDOMException();
                }
                attr = objEl.getAttribute("type");
                if (attr != null) typ = attr.getIntValue();
                if (typ < kChromosome || typ > kExcluded) {
                	throw new JDOMException();
                }
                attr = objEl.getAttribute("sel");
                // "sel" and "flip" treat any nonzero integer as true, which covers the "1" and "0"
                // that addToDocument writes.
                if (attr != null) selected = (attr.getIntValue() != 0);
                attr = objEl.getAttribute("cls");
                if (attr != null) cls = attr.getIntValue();
                attr = objEl.getAttribute("rank");
                if (attr != null) rank = attr.getIntValue();
                attr = objEl.getAttribute("rota");
                if (attr != null) rotationAngle = attr.getFloatValue();
                attr = objEl.getAttribute("microX");
                if (attr != null) mmX = attr.getIntValue();
                attr = objEl.getAttribute("microY");
                if (attr != null) mmY = attr.getIntValue();
                attr = objEl.getAttribute("flip");
                if (attr != null) flipped = (attr.getIntValue() != 0);

                // Add this object to the state
				result = result.repAddObject(bound,
						typ, cls, rank, rotationAngle, selected,
						mmX, mmY,
						flipped);
                
            } // end of add objects
            
            return result;
            
        } catch(KELibException ex) {
        	ex.printStackTrace();
        	throw ex;
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new JDOMException(ex.getMessage());
        } // end of try-catch
    } // end of newFromDom()
    
    /**
     * Search through filters finding a filter with ID matching the input filter ID. Return the index,
     * or 0 (null filter) if not found.
     */
    public static int getFilterIndexFromID(int filterID) {
    	// ID 0 returns index 0 without querying. Otherwise the first index whose ID matches is
    	// returned, with the scan starting at 0. Example: IDs 0, 17, 42 map ID 42 to index 2, and
    	// ID 99 to 0.
    	if (filterID == 0) {
    		return 0;
    	}
    	int numFilters = JKEState.getNumberOfFilters();
    	for (int i = 0; i < numFilters; ++i) {
    		if (filterID == JKEState.getFilterID(i)) {
    			return i;
    		}
    	}
    	return 0;
    }
    
    /**
     * This method is used to convert the filter related enumerations into strings for use in GUI
     */
    public static String[] getFilterNames(ResourceBundle resBundle) throws KELibException {
        // Entry 0 comes from the "filter.null" resource. Every other entry is the size written
        // twice plus a hardness word. Example: size 5 with kFilter_Medium gives "5x5 " followed by
        // the filter.medium text, and an unknown hardness leaves "5x5 " with a trailing space.
        // ResourceBundle.getString throws MissingResourceException for an absent key.
        int numFilters = JKEState.native_getNumberOfFilters();
        String[] filterStrings = new String[numFilters]; 
        filterStrings[0] = resBundle.getString("filter.null");
        for (int filterIndex = 1; filterIndex < numFilters; ++filterIndex) {
		    int size = JKEState.getFilterSize(filterIndex);
		    int hardness = JKEState.getFilterHardness(filterIndex);
		    String hardStr;
		    switch (hardness) {
		    	case JKEState.kFilter_Soft:
		    		hardStr = resBundle.getString("filter.soft");
		    		break;
		    	case JKEState.kFilter_Medium:
		    		hardStr = resBundle.getString("filter.medium");
		    		break;
		    	case JKEState.kFilter_Hard:
		    		hardStr = resBundle.getString("filter.hard");
		    		break;
		    	default:
		    		hardStr = "";
		    		break;
		    }
		    filterStrings[filterIndex] = size + "x" + size + " " + hardStr;
        }
        return(filterStrings);
    } // end of getFilterNames()
    
    // Static data
    public static final int kFilter_Soft = 0;
    public static final int kFilter_Medium = 1;
    public static final int kFilter_Hard = 2;
}
