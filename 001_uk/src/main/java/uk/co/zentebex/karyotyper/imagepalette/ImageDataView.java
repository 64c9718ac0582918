/*
 * Shows a two-column table of image details: the number of planes, pixel size, capture time and
 * slide coordinates, followed by one row for each karyotype property. Rows are built by
 * setDemographics, and update fills the value labels when the observed handle reports a new state.
 * Built rows are kept until the properties object changes. The right-hand labels are blanked when
 * the state becomes null. dispose stops observing and releases the references.
 */
package uk.co.zentebex.karyotyper.imagepalette;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;

/**
 * A Panel to display image data.
 */

public class ImageDataView extends ObserverPanel
{
    private final static String CLASS_NAME = ImageDataView.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Preferred width in pixels, and the height given to each row when the preferred size is
     * worked out.
     */
    private static final int      kNominalWidth = 240;
    private static final int      kFieldHeight = 18;

    /**
     * Slot positions of the fixed rows in the label arrays. They match the order of kFixedFields.
     */
    private static final int      kTypeIndex = 0;
    private static final int      kSizeIndex = 1;
    private static final int      kDateIndex = 2;    
    private static final int      kCoordIndex = 3;

    /**
     * Resource keys for the fixed row titles. If a key is missing, the key itself is shown.
     */
    private static final String[] kFixedFields = {
	"imagetype", "imagesize", "capturetime", "slideCoordinates" 
    };

    /**
     * Construct an ImageDataView. The labels are filled in when the
     * observed handle reports a state.
     *
     * @param kh - handle to the karyotype state
     * @param resBundle - resouces
     */
    public ImageDataView (KaryHandle kh, ResourceBundle resBundle)
    {
	// Only stores its arguments. No rows exist until the first update with a non-null state calls
	// setDemographics.
	mLeftPanel = null;
	mResBundle = resBundle;
	mLastState = null;
	mKH = kh;
	synchronized (ImageDataView.class) { ++sNumAllocated; }
    }

    //for debugging only
    public void finalize ()
    {
	synchronized (ImageDataView.class) { --sNumAllocated; }
    }

    //number of allocated instances, useful for memory debugging
    //ideally this should return zero when KaryotyeEditor closes down
    public static int NumAllocated()
    {
	return sNumAllocated;
    }

    /**
     * Rebuilds both label columns from scratch: the fixed rows first, then one row for each
     * property name. The right-hand labels start empty and update fills them in.
     */
    private void setDemographics (Properties demo, ResourceBundle resBundle)
    {
	assert demo != null;

	// Counts every property, including a "comment" entry that is skipped below. Its slot then
	// stays null and is passed over when the labels are added.
	int totalFields = kFixedFields.length + 
	    demo.size();

	//clear out previous data	
	if (mLeftPanel != null) {
	    // The old panels are removed before new ones are added, so repeated calls do not stack
	    // copies.
	    remove (mLeftPanel);
	    mLeftPanel = null;
	}
	if (mRightPanel != null) {
	    remove (mRightPanel);
	    mRightPanel = null;
	}

	//create the panels
	mLeftPanel = new JPanel ();
	mRightPanel = new JPanel ();
      
	BorderLayout borderLayout1 = new BorderLayout ();
	setLayout (borderLayout1);
	borderLayout1.setHgap (10);

	mLeftPanel.setPreferredSize (new Dimension (80, 100));
	add (mLeftPanel, BorderLayout.WEST);
	add (mRightPanel, BorderLayout.CENTER);

	GridLayout[] gridLayouts = new GridLayout [2];
	for (int i=0; i<2; i++) {
	    gridLayouts[i] = new GridLayout ();
	    // One spare row is reserved for a separator. It is dropped again below when no separator
	    // is used.
	    gridLayouts[i].setRows (totalFields + 1);
	    gridLayouts[i].setColumns (1);
	    gridLayouts[i].setHgap (2);
	    gridLayouts[i].setVgap (2);
	}
	mLeftPanel.setLayout (gridLayouts[0]);
	mRightPanel.setLayout (gridLayouts[1]);
      
	mLeftLabels = new JLabel [totalFields];
	mRightLabels = new JLabel [totalFields];

	int i;

	//fixed properties
	for (i=0; i<kFixedFields.length; i++) {
	    String fieldName = null;
	    // ResourceBundle.getString throws when the key is missing. The empty catch leaves
	    // fieldName null, so the fallback shows "imagesize:" instead.
	    try {
		fieldName = resBundle.getString (kFixedFields[i]);
	    } catch (Exception e) {}

	    if (fieldName != null) {
		mLeftLabels[i] = new JLabel (fieldName + ":"); 
	    } else {
		mLeftLabels[i] = new JLabel (kFixedFields[i] + ":"); 
	    }
	    mRightLabels[i] = new JLabel ();
	}

	//now add demographics labels
	int breakpos = -1;
	// Property rows start at slot 4, straight after the fixed rows. The property name is used as
	// the title and a missing or empty value gives an empty label.
	for (String fieldName : demo.stringPropertyNames () ) {
	    if (fieldName.equals ("comment")) {
		continue;
	    }
	    String fieldLabel = fieldName;
	    String fieldValue = demo.getProperty (fieldName, "");
	    
	    assert i < totalFields;
	    assert fieldName != null;
	    mLeftLabels [i] = new JLabel (fieldLabel + ":");
	    
	    if (fieldValue != null && fieldValue.length() > 0) {
		mRightLabels [i] = new JLabel (fieldValue);
	    } else {
		mRightLabels [i] = new JLabel ();
	    }	    

	    ++i;
	}

	// breakpos stays at -1 here, so no separator row is added and the grids are set back to
	// totalFields rows.
	boolean hasSeparator = breakpos >= 0;
	Font font = new Font ("Dialog", Font.PLAIN, 9);

	for (i=0; i<totalFields; i++) {
	    if (i == breakpos) {
		mLeftPanel.add (new JSeparator (SwingConstants.HORIZONTAL));
		mRightPanel.add (new JSeparator (SwingConstants.HORIZONTAL));
	    }

	    // Skips slots that were never filled, such as the one counted for "comment".
	    if (mLeftLabels[i] != null) {
		mLeftLabels [i].setFont (font);
		mLeftLabels [i].setHorizontalAlignment 
		    (SwingConstants.TRAILING);
		mRightLabels[i].setFont (font);
		mLeftPanel.add (mLeftLabels[i], null);
		mRightPanel.add (mRightLabels[i], null);
	    }
	}

	if (!hasSeparator) {
	    for (i=0; i<2; i++) {
		gridLayouts[i].setRows (totalFields);
	    }
	}

	// For example, 4 fixed rows plus 3 properties gives a preferred size of 240 by 7 * 18 = 126
	// pixels.
	setPreferredSize (new Dimension (kNominalWidth, 
					 (totalFields + (hasSeparator ? 1 : 0)) * kFieldHeight));
    }

    /**
     * Does nothing unless the state differs, by reference, from the last one seen. A null state
     * only blanks the value labels.
     */
    public void update (Observable obj, Object arg)
    {
	KaryHandle kh = (KaryHandle) obj;
	if (kh == null) {
	    return;
	}
	KaryState state = kh.getState();
	if (state != null && state != mLastState) {		
	    RenderImage renderImage = state.getMetaphaseImage ();
	    RenderImageDesc desc = state.getRenderDesc();
	    Properties demo = state.getKaryotypeProperties();

	    //nothing displayed has changed
	    if (renderImage == mLastRenderImage &&
		desc == mLastRenderDesc &&
		demo == mCurrentDemographics) {
		// All checks are by reference. A new state that carries the same image, description and
		// properties object leaves the labels unchanged.
		return;
	    }

	    if (demo != mCurrentDemographics) {
		// The rows are rebuilt only when a different properties object arrives, which clears all
		// the values. The fields below are then filled in again.
		setDemographics (demo, mResBundle);
		mCurrentDemographics = demo;
	    }

	    assert mLeftLabels != null && 
		mRightLabels != null;

	    if (renderImage != null) {
		mRightLabels[kTypeIndex].setText (renderImage.getNumPlanes() + 
						  " " + mResBundle.getString("imageplanes"));
		mRightLabels[kSizeIndex].setText (renderImage.getWidth() + 
						  " X " + 
						  renderImage.getHeight());

		FrameSource[] fs = state.getFrameSources();

		// The capture time is read from the first frame source only. With no frame sources the
		// date label is cleared.
		Date captureTime = fs != null ? fs[0].getCaptureTime () : null;
		String dateString = null;
		    
		if (captureTime != null) {
		    dateString = DateFormat.getDateInstance (DateFormat.MEDIUM).format (captureTime);

		    try {
			// If the default time format is a SimpleDateFormat, the pattern "H:m:s" replaces it,
			// giving a time without zero padding, so 09:05:03 shows as "9:5:3". Any other format
			// falls back to the locale's short time.
			SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeInstance();
			if(sdf != null) {
			    sdf.applyPattern("H:m:s");
			    dateString += (" " + sdf.format(captureTime));
			}
		    } catch (ClassCastException e) {
			dateString += (" " + DateFormat.getTimeInstance (DateFormat.SHORT).format (captureTime));
		    }
		}
		    
		mRightLabels[kDateIndex].setText (dateString);
		    
		// Coordinates are shown only when at least one is positive. Otherwise the label is
		// cleared. Up to three decimals are shown, so 12.34567 gives "12.346".
		if (desc.getPosX() > 0 || desc.getPosY() > 0 || desc.getPosZ() > 0) {
		    NumberFormat nf = NumberFormat.getInstance();
		    nf.setMaximumFractionDigits(3);
		    mRightLabels [kCoordIndex].setText 
			(nf.format (desc.getPosX()) + ", " + 
			 nf.format (desc.getPosY()) + ", " + 
			 nf.format (desc.getPosZ ()));
		} else {
		    mRightLabels [kCoordIndex].setText ("");
		}
	    }
	    // These are recorded even when there is no image, so a later state with the same objects
	    // is still skipped.
	    mLastRenderImage = renderImage;
	    mLastRenderDesc = desc;
	} else if (state == null && mRightLabels != null) {
	    //rub everything out
	    for (int i=0; i<mRightLabels.length; i++) {
		// Only the values are blanked. The row titles and layout stay until the properties change.
		if (mRightLabels[i] != null) {
		    mRightLabels[i].setText ("");
		}
	    } 
	}
	// A null state is recorded too, so the next non-null state passes the identity check.
	mLastState = state;
    }

    /**
     * Stops observing first, then drops the references. The labels already added stay in the
     * component.
     */
    public void dispose ()
    {
	logger.info ("IDV.dispose");

	if (mKH != null) {
	    mKH.deleteObserver (this);
	}

	mKH = null;
	mLeftPanel = null;
	mRightPanel = null;
	mCurrentDemographics = null;
	mResBundle = null;
	mLastState = null;
    }

    private KaryHandle                 mKH;
    private JPanel                     mLeftPanel;
    private JPanel                     mRightPanel = null;
    private JLabel[]                   mLeftLabels;
    private JLabel[]                   mRightLabels;
    private Properties                 mCurrentDemographics;
    private ResourceBundle             mResBundle;
    private KaryState                  mLastState;
    private RenderImage         mLastRenderImage;
    private RenderImageDesc     mLastRenderDesc;

    //count of allocated instances - for debugging only
    private static int sNumAllocated = 0;
}
