/*
 * Builds a small non-focusable dialog owned by the karyotype editor. Its tabs hold an image
 * control panel, a fluors panel when the image has fluors, an image data view and a read-only
 * comment view, and all of them work on the editor's KaryHandle. The control and fluors panels
 * share one FrameTest that asks the editor whether its karyotype view is at front, and
 * changeFrontWindow tells those two panels to re-read it. Selecting a tab makes that panel re-read
 * the handle and repacks the dialog. dispose unhooks the tab listener and removes the tabs before
 * disposing each panel and then the dialog.
 */
package uk.co.zentebex.karyotyper.imagepalette;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.karyotyper.FrameTest;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;

// This object holds a tab view with multiple control panes, each of which
// either allows the setting of values in one of the RenderImageDescs,
// (hence it must be observable), or it displays the image histograms.

public class ImagePalette extends JDialog {
	private final static String CLASS_NAME = ImagePalette.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
    private final static Dimension kCommentPaneSize = new Dimension(240,200);
	
    /**
     * Live instance count: the constructor adds one under the class lock and finalize subtracts
     * one, so NumAllocated reports palettes not yet finalized, not palettes not yet disposed.
     */
    private static int sNumAllocated = 0;
    
	private KaryHandle karyHandle;

    // These must be maintained
	private JTabbedPane mTabbedPanel;
	private ImageControlPanel mImageControlPanel;
	private FluorsPanel mFluorsPanel;
	private CommentPanel mCommentPanel;
    private ImageDataView mImageDataPanel;
    /**
     * Kept so dispose can detach the same listener instance that was registered.
     */
    private ChangeListener mTabChangeListener;
	
 
	private static final int kWidth = 300;
	private static final int kMinHeight = 50;
	private static final Point kInitLocation = new Point(500, 100);
	private static final Dimension kInitSize = new Dimension(kWidth,
			kMinHeight);

	public ImagePalette(KaryotypeEditor doc) {
		super(doc);

        // The palette takes no keyboard focus from the editor window, except while a plane name
        // is edited in the fluors tab.
        setFocusableWindowState(false);

		final KaryHandle karyHandle = doc.getKaryHandle();
		assert (karyHandle != null);
		this.karyHandle = karyHandle;

    	setTitle(STString.getString("title.imagePalette"));

		// The two answers are complementary: the metaphase view counts as front exactly when the
		// editor's karyotype main view does not.
		FrameTest frameTest = new FrameTest() {
			public boolean isMetaAtFront() {
				return ! isKaryAtFront();
			}
			public boolean isKaryAtFront() {
				return doc.isKaryotypeMainView();
			}
		};
    	// Client property that asks look-and-feels which read it, such as the macOS one, for a
    	// small utility-window frame.
    	rootPane.putClientProperty("Window.style", "small");
		
		setLocation(kInitLocation);
    	setSize(kInitSize);
		
    	mImageControlPanel = new ImageControlPanel(doc, frameTest);
        mImageDataPanel = new ImageDataView(karyHandle, resBundle);
		Fluors fluors = karyHandle.getState().getFluors();
        // With no fluors the fluors panel stays null, and both the tab setup and dispose test for
        // that.
        if (fluors != null) {
        	mFluorsPanel = new FluorsPanel(karyHandle, frameTest, resBundle);
    	}
        mCommentPanel = new CommentPanel(karyHandle, resBundle);
		
    	mTabbedPanel = new JTabbedPane();

        getContentPane().setLayout(new BorderLayout());
    	getContentPane().add(mTabbedPanel, BorderLayout.CENTER);

    	final Border commonBorder = BorderFactory.createCompoundBorder(
    			BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory
    					.createLoweredBevelBorder());

    	mTabbedPanel.add(mImageControlPanel, STString.getString("imagePalette.tab.histograms"));
    	mImageControlPanel.setBorder(commonBorder);
        
    	if (mFluorsPanel != null) {
        	mTabbedPanel.add(mFluorsPanel, STString.getString("imagePalette.tab.fluors"));
        	mFluorsPanel.setBorder(commonBorder);
    	}

    	mTabbedPanel.add(mImageDataPanel, STString.getString("imagePalette.tab.imageData"));
    	mImageDataPanel.setBorder(commonBorder);
    	
    	mTabbedPanel.add(mCommentPanel, STString.getString("imagePalette.tab.comments"));
    	mCommentPanel.setBorder(commonBorder);
    	
        // Every tab component must implement Observer, or this cast throws ClassCastException when
        // the tab is selected. The selected panel is refreshed from the handle with a null
        // argument, and the dialog is repacked so its size follows that panel.
        mTabChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent ev) {
                Observer currentPanel = (Observer) mTabbedPanel.getSelectedComponent();
                if (currentPanel != null) {
                    currentPanel.update(karyHandle, null);
                    ImagePalette.this.pack();
                }
            }
        };
        mTabbedPanel.addChangeListener(mTabChangeListener);
        
    	// Sizes the dialog to its tabbed content, which replaces the initial 300 by 50 size set
    	// above.
    	pack();
    	synchronized (ImagePalette.class) { sNumAllocated++; }
    }
    
    public void finalize() {
    	synchronized (ImagePalette.class) { sNumAllocated--; }
    }
    
    public static int NumAllocated() { return sNumAllocated; }
    
    /**
     * Forwards the front-window change only to the control panel and, when present, the fluors
     * panel. The data and comment tabs are not notified here.
     */
    public void changeFrontWindow() {
    	logger.entering(CLASS_NAME, "changeFrontWindow");
    	
    	if (karyHandle != null) {
    		if (mImageControlPanel != null)
    			mImageControlPanel.changeFrontWindow();
    		if (mFluorsPanel != null)
    			mFluorsPanel.changeFrontWindow();
    	}
    }
    
    /**
     * Read-only, line-wrapped text area showing the karyotype's comment property. Its constructor
     * does not register it with the handle, so it is refreshed through the tab listener's update
     * call; dispose removes it from the handle's observers.
     */
    private static class CommentPanel extends ObserverPanel {
    	private KaryHandle mKH;
    	private JTextArea mCommentField;
    	private Properties mCurrentDemographics;
    	
    	public CommentPanel(KaryHandle karyHandle, ResourceBundle resbundle) {
    		mKH = karyHandle;
    		mCommentField = new JTextArea();
    		setLayout(new BorderLayout());
    		add(mCommentField, BorderLayout.CENTER);
    		mCommentField.setEditable(false);
    		mCommentField.setLineWrap(true);
    		setPreferredSize(kCommentPaneSize);
        }
        
    	public void finalize() {
    	}
    	
        public void update(Observable obj, Object arg) {
        	KaryHandle karyHandle = (KaryHandle) obj;
            KaryState state = karyHandle.getState();
            if (state != null) {
                Properties demo = state.getKaryotypeProperties();
                // Reference comparison: the text is reloaded only when the state holds a different
                // Properties object, so a repeat update with the same object leaves the field as
                // it is. A missing comment shows as empty.
                if (demo != mCurrentDemographics) {
                    String fieldValue = demo.getProperty("comment", "");
                    mCommentField.setText(fieldValue);
                    mCurrentDemographics = demo;
                }
            } else {
                mCommentField.setText("");
                mCurrentDemographics = null;
            }
        }
        
        public void dispose() {
        	if (mKH != null)
        		mKH.deleteObserver(this);
            mCommentField=null;
            mCurrentDemographics = null;
        }
    }
    
    /**
     * The change listener is removed first because removing tabs can change the selection, and the
     * listener would then call update on panels being torn down. Tabs are removed from the last
     * index down so each remaining index stays valid.
     */
    public void dispose() {
    	logger.entering(CLASS_NAME, "dispose");
        if (mTabbedPanel == null)
            return;
        
        mTabbedPanel.removeChangeListener(mTabChangeListener);
        
        int num = mTabbedPanel.getTabCount();
        for (int i = num-1; i >= 0; i--)
        	mTabbedPanel.remove(i);

        mImageControlPanel.dispose();
    	mCommentPanel.dispose();
        mImageDataPanel.dispose();
        // The fluors panel only exists when the image has fluors
        if (mFluorsPanel != null)
        	mFluorsPanel.dispose();

    	mImageControlPanel = null;
		mCommentPanel = null;
		// A second dispose (an editor disposed again disposes its palette again) finds nothing to release.
		mTabbedPanel = null;
		mImageDataPanel = null;
		mFluorsPanel = null;
		
        super.dispose();
    }

	/**
	 * Shared string bundle. As a static field it is set when the class initialises, before any
	 * constructor passes it to the panels.
	 */
	public static final ResourceBundle resBundle = STString.strings;
}
