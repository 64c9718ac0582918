/*
 * Builds the image palette's control panel: a brightness slider on top, a column of per-plane
 * histogram rows in the middle and a revert button at the bottom, all kept in step with the
 * observed karyotype handle. Each time the handle notifies, update reads the current state,
 * rebuilds the plane rows when the plane count changes and loads the brightness into the slider.
 * User actions go the other way: the slider and the button apply transformers to the handle, which
 * then notifies this panel again. The mControlsActive flag stays false while update writes to the
 * slider, so those programmatic changes are not sent back to the handle as new edits.
 */
package uk.co.zentebex.karyotyper.imagepalette;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.FrameTest;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

/**
 * control panel containing, brightness slider, plane histograms and
 * revert button
 */
public class ImageControlPanel extends ObserverPanel
{
    private final static String CLASS_NAME = ImageControlPanel.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Order matters here: the slider and button must exist before listeners are attached, and the
     * panel registers as an observer only after the whole UI is built, so the final update call
     * can safely fill in the sliders and plane rows.
     */
    public ImageControlPanel(KaryotypeEditor doc, FrameTest frameTest)
    {
	// Counts live instances so NumAllocated can show leaks. The lock is the class object because
	// the counter is static.
	synchronized (ImageControlPanel.class) { sNumAllocated++; }

	assert doc != null;
	document = doc;
	karyHandle = document.getKaryHandle();
	assert karyHandle != null;

	mResBundle = SmartTypeApplication.getInstance().resBundle;
	assert mResBundle != null;

	assert frameTest != null;
	mFrameTest = frameTest;

	// Filter names are read once here and handed to every PlaneHistogram that addPlanes creates.
	mFilterStrings = JKEState.getFilterNames
	    (SmartTypeApplication.getInstance().resBundle);

	// Controls start inactive and no plane rows are shown. The update call at the end of the
	// constructor enables them if the state has a metaphase image with a render description.
	mPlanes = new PlaneList ();
	mControlsActive = false;
	mNumDisplayingPlanes = 0;

	setLayout (new BorderLayout ());
        
	//upper panel contains brightness slider
	mUpperPanel = new JPanel ();
	mUpperPanel.setLayout (new BorderLayout ());
	JPanel sliderPanel = createSlidersPanel();
	mUpperPanel.add (sliderPanel, "North");
	sliderPanel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
        
	mButtonPanel = createButtonPanel();
	add (mButtonPanel, "South");
	add (mUpperPanel, "North");
        
	//plane histograms
	mHistoPanel = new HistoPanel ();
	add (mHistoPanel, "Center");
	mHistoPanel.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));

	//listeners

	//brightness slider listener
	mBrightnessSlider.addChangeListener 
	    (new ChangeListener ()
	     {
		 public void stateChanged (ChangeEvent e)
		 {
		     // Ignores changes that update makes while it sets the slider, so loading a state does
		     // not record a new brightness edit.
		     if (mControlsActive) {
			 Object o = e.getSource();
			 assert o != null && o instanceof JSlider;
			 JSlider slider = (JSlider) o;
			 // Only the value at release is applied, so a drag makes one undoable brightness
			 // change instead of one per step.
			 if (!slider.getValueIsAdjusting()) {
			     // The slider works in hundredths, so a slider value of 150 gives a brightness of
			     // 1.5.
			     setBrightness (slider.getValue()/100.0f); 
			 }
		     }
		 }
	     });

	//revert button listener
	mDefaultButton.addActionListener
	    (new ActionListener ()
	     {
		 public void actionPerformed(ActionEvent e) 
		 {
		     // Outside the karyotype main view the metaphase rendering is reset to its default. In
		     // the main view the karyotype rendering is reset instead. Both use the same undo
		     // label.
		     if (!document.isKaryotypeMainView()) {
			 karyHandle.apply (new KTransformer () {
			     public KaryState doTransState (KaryState ks) {
				 return ks.repMetaDefaultRender ();
			     }
			 }, mResBundle.getString("imagepalette.revertsel"));
		     } else {
			 karyHandle.apply (new KTransformer () {
			     public KaryState doTransState (KaryState ks) {
				 return ks.repKaryDefaultRender ();
			     }
			 }, mResBundle.getString("imagepalette.revertsel"));
		     } 
		 }
	     });

	karyHandle.addObserver (this);

	//resync panel
	update (karyHandle, null);
    }

    /**
     * Runs only when the garbage collector reclaims the panel, so the count drops some time after
     * the panel is no longer used, not at dispose.
     */
    public void finalize()
    {
	synchronized (ImageControlPanel.class) { sNumAllocated--; }
    }

    //number of allocated instances, useful for memory debugging
    //ideally this should return zero when KaryotyeEditor closes down
    public static int NumAllocated()
    {
	return sNumAllocated;
    }
    
    private JPanel createSlidersPanel()
    {
	JPanel slidersPanel = new JPanel ();
	slidersPanel.setLayout (new BorderLayout ());
        
	//brightness slider
	boolean brightfield = karyHandle.getState().getRenderDesc().backgroundIsHi();
	JLabel brightnessLabel = new JLabel
	    (mResBundle.getString (brightfield ? "ip.darkness" : "ip.brightness"));
	brightnessLabel.setHorizontalAlignment (SwingConstants.TRAILING);
	brightnessLabel.setBorder (BorderFactory.createEmptyBorder (0, 15, 0, 8));
        
	Font font = new Font (getFont().getName(), 
			      Font.PLAIN, getFont().getSize () - 2);
	brightnessLabel.setFont (font);
	slidersPanel.add (brightnessLabel, "West");
        
	// Starts at 0 to 100 with the value 100 (brightness 1.0). update later widens the maximum to
	// 100 per plane.
	mBrightnessSlider = new JSlider (0, 100, 100);
	mBrightnessSlider.setMajorTickSpacing (100);
	mBrightnessSlider.setPaintTicks (true);
	mBrightnessSlider.setToolTipText (mResBundle.getString("imagepalette.brightness.tt")); 
	slidersPanel.add (mBrightnessSlider, "Center");
        
	return slidersPanel;
    }

    private JPanel createButtonPanel()
    {
	// The button is created here but starts enabled. It is only switched on or off later, by
	// enableRevertButton.
	mDefaultButton = new JButton (mResBundle.getString("imagepalette.revertsel"));
	Font font = new Font (getFont().getName(), 
			      Font.PLAIN, getFont().getSize () - 2);
	mDefaultButton.setFont (font);
	mDefaultButton.setToolTipText (mResBundle.getString("imagepalette.revert.tt"));
	//layout
	JPanel buttonPanel = new JPanel ();
        
	buttonPanel.setLayout (new BorderLayout () );
	buttonPanel.add (mDefaultButton, "East");
	buttonPanel.setBorder (BorderFactory.createEmptyBorder (2, 5, 2, 5));
        
	return buttonPanel;
    }

    //panel holding the titles and the histograms of all planes

    private class HistoPanel extends JPanel
    {
	//constructor
	HistoPanel() 
	{
	    Font font = new Font (getFont().getName(), 
				  Font.PLAIN, getFont().getSize () - 3);
            
	    //main layout
	    BoxLayout mainLayout = new BoxLayout (this, BoxLayout.Y_AXIS);
	    setLayout(mainLayout);
	    add (createHistoTitles (font));
    
	    //sub panel containing all plane histograms
	    mHistoSubPanel = new JPanel ();
	    BoxLayout layout = new BoxLayout (mHistoSubPanel, BoxLayout.Y_AXIS);
	    mHistoSubPanel.setLayout (layout);
	    add (mHistoSubPanel);
       
	    //layout border
	    Border histoBorder = BorderFactory.createEmptyBorder (4, 4, 2, 4);
	    setBorder (histoBorder);
	}

	//create histogram titles ("histogram", "gamma" etc.)
	private JPanel createHistoTitles (Font font)
	{
	    JPanel histoTitles = new JPanel ();
	    // A single row with one column per label, so the six titles share the width equally.
	    GridLayout titlesLayout = new GridLayout ();
	    histoTitles.setLayout(titlesLayout);

	    titlesLayout.setRows (1);

	    // The two blank labels leave empty title columns between "histogram" and "gamma".
	    JLabel[] labels = {
		new JLabel (mResBundle.getString("imagepalette.titles.enable")), 
		new JLabel (mResBundle.getString("imagepalette.titles.filter")), 
		new JLabel (mResBundle.getString("imagepalette.titles.histogram")),
		new JLabel (" "),
		new JLabel (" "),
		new JLabel (mResBundle.getString("imagepalette.titles.gamma"))
	    };
	    titlesLayout.setColumns (labels.length);

	    for (int i=0; i<labels.length; i++) {
		labels[i].setFont(font);
		histoTitles.add (labels[i]);
	    }

	    return histoTitles;
	}

	void removeAllPlanes()
	{
	    mHistoSubPanel.removeAll();
	}

	void addPlane (PlaneHistogram planeHisto)
	{
	    mHistoSubPanel.add (planeHisto);
	}

	//data
        private JPanel mHistoSubPanel;
    }

    private void setAutoBright (boolean auto)
    {
	assert false;
    }

    /**
     * Applies the brightness as an undoable transform. Outside the main view it replaces the
     * brightness in the render description. In the main view it goes through the karyotype state's
     * own brightness replacement.
     */
    private void setBrightness (final float brightness)
    {
	if (karyHandle != null) {
	    if (!document.isKaryotypeMainView()) {
		karyHandle.apply (new KTransformer () {
		    public RenderImageDesc doTransRenderImageDesc (RenderImageDesc desc) {
			return desc.repBrightness (brightness);
		    }
		}, mResBundle.getString("undo.brightness"));
	    } else {
		karyHandle.apply (new KTransformer () {
		    public KaryState doTransState (KaryState ks) {
			return ks.repKaryBrightness (brightness);
		    } 
		}, mResBundle.getString("undo.brightness"));
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////
    /// PlaneList

    private static class PlaneList
    {
	int numPlanes ()
	{
	    return mHistoList.size();
	}

	PlaneHistogram getPlaneHistogram (int planeIndex)
	{
	    return mHistoList.get (planeIndex);
	}

	void add (PlaneHistogram planeHisto)
	{
	    mHistoList.add (planeHisto);
	}

	/**
	 * Each histogram is told it is being removed before the list is cleared, because after clear
	 * it can no longer be reached.
	 */
	void removeAll ()
	{
	    for (int i=0; i<mHistoList.size(); i++) {
		PlaneHistogram histo =
		    mHistoList.get (i);
		histo.notifyRemove();
	    }
	    mHistoList.clear();
	}

	//data
	private ArrayList<PlaneHistogram> mHistoList;

	//construction
	PlaneList ()
	{
	    mHistoList = new ArrayList<PlaneHistogram>();
	}
    }

    ///////////////////////////////////////////////////////////////////
    //utilities

    private void removeAllPlanes()
    {
	// Resetting the count to 0 means the next update sees a different plane count and rebuilds the
	// rows.
	mNumDisplayingPlanes = 0;
	mHistoPanel.removeAllPlanes();
	mPlanes.removeAll();
    }

    private void addPlanes (int numPlanes)
    {
	// Plane indices run from 0 to numPlanes-1. Each histogram goes into both the visible sub-panel
	// and mPlanes, so the enable and front-window loops reach the same objects that are shown.
	for (int i=0; i<numPlanes; i++) {
	    PlaneHistogram planeHistogram = 
		new PlaneHistogram (i, karyHandle, mFrameTest, mResBundle, mFilterStrings);
	    mHistoPanel.addPlane (planeHistogram);
	    mPlanes.add (planeHistogram);	    
	}
	mNumDisplayingPlanes = numPlanes;
    }

    /**
     * The revert button follows isSpecialRender, not enable, so it can be disabled while the
     * slider is enabled. mControlsActive is set last, after the widgets change.
     */
    private void enableControls (boolean enable, boolean isSpecialRender)
    {
	mBrightnessSlider.setEnabled (enable);
	for (int i=0; i<mPlanes.numPlanes(); i++) {
	    PlaneHistogram planeHisto = mPlanes.getPlaneHistogram (i);
	    planeHisto.setEnabled (enable);
	}

	enableRevertButton (isSpecialRender);
	mControlsActive = enable;
    }

    private void enableRevertButton (boolean show)
    {
	mDefaultButton.setEnabled (show);
    }

    /**
     * In the karyotype main view the description comes from PlaneHistogram.getSelectRenderDesc,
     * otherwise from the state's own render description.
     */
    private RenderImageDesc getCurrentRenderDesc (KaryState state)
    {
	return ((document.isKaryotypeMainView()) ?
		PlaneHistogram.getSelectRenderDesc (state) :
		state.getRenderDesc());
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //Observer implementation

    public void update (Observable obj, Object arg)
    {
	// Called by the observed handle, and directly by the constructor and changeFrontWindow. A null
	// state leaves the panel as it is.
	KaryHandle kh = (KaryHandle) obj;
	KaryState state = kh.getState();
	if (state == null) {
	    return;
	}

	RenderImage renderImage = state.getMetaphaseImage();
	if (renderImage == null) {
	    //no metaphase
	    removeAllPlanes();
	    enableRevertButton (false);
	    return;
	}

	RenderImageDesc renderDesc = getCurrentRenderDesc (state);
	// True only in the karyotype main view with at least one chromosome selected, and a selection
	// description that is missing or not the same object as the state's description. Only then is
	// revert enabled, so outside the main view update always disables it.
	boolean isSpecialDesc = (document.isKaryotypeMainView() && 
				 state.getKEState().getNumSelectedChromosmes() > 0 &&
				 (renderDesc == null || 
				  renderDesc != state.getRenderDesc()));

	// mControlsActive is cleared first so that setMaximum and setValue below do not trigger
	// setBrightness. enableControls sets it again at the end.
	if (renderImage != null) {
	    //there is a metaphase - won't know which
	    //plane index though

	    //block listener notifications
	    mControlsActive = false;

	    //see whether # planes has changed
	    int numPlanes = renderImage.getNumPlanes();

	    // The slider maximum is 100 per plane, so with 3 planes it runs from 0 to 300. Rows are
	    // rebuilt only when the count changes, so an unchanged count keeps the existing
	    // PlaneHistogram objects.
	    if (numPlanes != mNumDisplayingPlanes) {

		//re-render histograms etc
		mBrightnessSlider.setMaximum (100*numPlanes);
		removeAllPlanes();
		addPlanes (numPlanes);
	    }

	    if (renderDesc != null) {
		// Brightness 1.25 becomes slider value 125. The cast truncates, so 1.259 also gives 125.
		mBrightnessSlider.setValue ((int)(renderDesc.getBrightness ()*100.0));
		enableControls (true, isSpecialDesc);
	    } else {
		enableControls (false, isSpecialDesc);
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //public implementation

    public void changeFrontWindow ()
    {
	// Resyncs the panel first, then passes the change on to each plane row.
	if (karyHandle != null) {
	    update (karyHandle, null);
	    for (int i=0; i<mPlanes.numPlanes(); i++) {
		PlaneHistogram planeHisto = mPlanes.getPlaneHistogram (i);
		planeHisto.changeFrontWindow();
	    }
	}
    }

    public void dispose ()
    {
	// Stops observing first so that no update runs against the fields this method nulls. After
	// this the panel should not be used again.
	logger.info ("ICP.dispose"); 

	if (karyHandle != null) {
	    karyHandle.deleteObserver (this);
	}

	enableRevertButton (false);
	removeAllPlanes();
	mBrightnessSlider.removeMouseListener (mListener);
	mDefaultButton.removeMouseListener (mListener);
	remove (mHistoPanel);
	remove (mUpperPanel);
	assert document != null;
	document = null;
	mFilterStrings = null;
	mPlanes = null;

	//null so nothing can go wrong if someone tried to use the
	//disposed object
	mHistoPanel = null;
	mButtonPanel = null;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    //member data
    private KaryotypeEditor document;
    private KaryHandle karyHandle;
    private FrameTest mFrameTest;
    private ResourceBundle mResBundle;
    private String[] mFilterStrings;
    private JPanel mUpperPanel;
    private HistoPanel mHistoPanel;
    private JSlider mBrightnessSlider;
    private JButton mDefaultButton;
    private JPanel mButtonPanel;
    private boolean mControlsActive;
    private int mNumDisplayingPlanes;
    private PlaneList mPlanes;
    private MouseListener mListener;

    //class data - count of allocated instances - for debugging only
    private static int sNumAllocated = 0;
}
