/*
 * Modal Swing dialog that shows the given frames in a scrollable LayoutView. Its toolbar switches
 * the view between selection and region-of-interest modes and reorders, hides, tiles or
 * auto-registers frames. layoutFrames shows the dialog and blocks until OK hides it, then joins
 * the frames at their chosen positions and regions. A progress label and bar sit hidden in the
 * toolbar for addProgressBar and removeProgressBar to reveal and hide, and a class-wide counter
 * tracks how many dialogs exist.
 */
package uk.co.zentebex.image;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import uk.co.zentebex.util.EControlType;
import uk.co.zentebex.util.Toolbar;
import uk.co.zentebex.util.Util;

/**
 * This dialog provides a simple means of arranging images together for a composite picture
 **/

public class ImageLayout  extends JDialog {

    private static final String
            CLASS_NAME = ImageLayout.class.getName();
    private static final Logger
            logger = Logger.getLogger(CLASS_NAME);
    private LayoutView  layoutView;

    /**
     * The ids here, such as select and roi, are the keys the constructor uses to attach listeners;
     * spacer entries get none.
     */
    private static final Toolbar.Initialiser[] kToolBarItems = { 
                new Toolbar.Initialiser("select", "images/select.gif", "imageSelectTT", EControlType.checkBox, true, 0),
                new Toolbar.Initialiser("roi", "images/roi.gif", "imageROITT", EControlType.checkBox, true, 0),
                new Toolbar.Initialiser("spacer", null, null, EControlType.spacer, false, 0),
                new Toolbar.Initialiser("tofront", "images/tofront.gif", "imageTofrontTT", EControlType.button, false, 0),
                new Toolbar.Initialiser("toback", "images/toback.gif", "imageTobackTT", EControlType.button, false, 0),
                new Toolbar.Initialiser("hide", "images/trash.gif", "imageHideTT", EControlType.button, false, 0),
                new Toolbar.Initialiser("spacer", null, null, EControlType.spacer, false, 0),
                new Toolbar.Initialiser("tile", "images/tile.gif", "imageTileTT", EControlType.button, false, 0),
                new Toolbar.Initialiser("spacer", null, null, EControlType.spacer, false, 0),
                new Toolbar.Initialiser("autoRegister", "images/align.gif", "imageAutoAlignTT", EControlType.button, false, 0)};

    private Toolbar toolbar;

    private JProgressBar mProgressBar;
    private JLabel mProgressLabel;
    private ResourceBundle mResBundle;

    /**
     * resBundle must hold the keys layoutTitle and autoAlignProgress, since
     * ResourceBundle.getString throws MissingResourceException for a missing key.
     */
    public ImageLayout(SourcedMultiPlane frames[],
            Image previews[], boolean resetPositions, Frame appFrame,
            ResourceBundle resBundle, Locale locale) throws LayoutException {
		// The true flag makes the dialog modal, which layoutFrames relies on to block until the
		// user is done.
		super(appFrame, resBundle.getString("layoutTitle"), true);

		// Counts live instances under the class lock; finalize decrements it when a dialog is
		// garbage collected.
		synchronized (ImageLayout.class) { sNumAllocated++; }

		mResBundle = resBundle;

		Container cont = getContentPane();

		layoutView = new LayoutView(this, frames, previews, resetPositions);

		cont.setLayout(new BorderLayout());

		toolbar = Toolbar.create(kToolBarItems, resBundle, locale, false);

		toolbar.addActionListener("select", e -> {
			layoutView.setModeSelect();
		});
		toolbar.addActionListener("roi", e -> {
			layoutView.setModeRegionOfInterest();
		});
		toolbar.addActionListener("tofront", e -> {
			layoutView.sendToFront();
		});
		toolbar.addActionListener("toback", e -> {
			layoutView.sendToBack();
		});
		toolbar.addActionListener("tile", e -> {
			layoutView.tileFrames();
		});
		toolbar.addActionListener("hide", e -> {
			layoutView.hideFrame();
		});
		toolbar.addActionListener("autoRegister", e -> {
			layoutView.autoRegister();
		});

		final JPanel bottomPanel;
		cont.add(toolbar.getSwingToolbar(), BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(layoutView);
		scrollPane.setSize(layoutView.getPreferredSize());
		cont.add(scrollPane, BorderLayout.CENTER);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		JPanel buttonPanel = new JPanel();

		final JButton okbutton = new JButton("OK");

		okbutton.addActionListener(ev -> {
			// OK only hides the dialog; hiding ends the modal setVisible(true) call in
			// layoutFrames, which then reads the arranged frames.
			setVisible(false);
		});
		buttonPanel.add(okbutton);

		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		cont.add(bottomPanel, BorderLayout.SOUTH);

		JPanel p = new JPanel();
		mProgressBar = new JProgressBar();
		mProgressBar.setVisible(false);

		mProgressLabel = new JLabel(resBundle.getString("autoAlignProgress"));
		mProgressLabel.setVisible(false);

		p.add(mProgressLabel);
		p.add(mProgressBar);

		// The progress widgets live inside the toolbar and start hidden until addProgressBar shows
		// them.
		toolbar.getSwingToolbar().add(p);

		getRootPane().setDefaultButton(okbutton);
		Rectangle maxWinBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// This limits the dialog to the usable screen area once pack() has sized it.
		setMaximumSize(new Dimension(maxWinBounds.width, maxWinBounds.height));

		pack();
		// pack() picks the preferred size, then each dimension is clamped separately, e.g. a
		// packed 2400x1300 dialog on a 1920x1040 usable area becomes 1920x1040.
		setSize(Math.min(getWidth(), maxWinBounds.width), Math.min(getHeight(), maxWinBounds.height));
		Util.centreDialog(this);

    }


    @Override
    public void finalize () {
        synchronized (ImageLayout.class) { sNumAllocated--; }
    }

    public static int NumAllocated () { return sNumAllocated; }

    private static int sNumAllocated = 0;

    /**
     * Reads each frame's position and region of interest from getSource1 and passes them to
     * SourcedMultiPlane.joinFrames, with positions[i] and rois[i] matching frames[i].
     */
    public SourcedMultiPlane layoutFrames(boolean brightfield) {
        // Pop up the dialog. When the user clicks the OK button the frames are joined
        // at their chosen positions; return the combined image
		this.setVisible(true);

		final SourcedMultiPlane[] frames = layoutView.getFrames();

		final Point[] positions = new Point[frames.length];
		final Rectangle[] rois = new Rectangle[frames.length];

		for (int i = 0; i < frames.length; i++) {
			positions[i] = frames[i].getSource1().getPosition();
			rois[i] = frames[i].getSource1().getRegionOfInterest();
		}

		logger.info("Layout: joining " + frames.length + " frames ");
		return SourcedMultiPlane.joinFrames(frames, positions, rois, brightfield);

    }
	
	/**
	 * message is a resource key, not display text. The same bar is reused and returned on every
	 * call, so callers update its value directly.
	 */
	public JProgressBar addProgressBar(final String message, final boolean isIndeterminate) {
		mProgressLabel.setText(mResBundle.getString(message));
		mProgressBar.setIndeterminate(isIndeterminate);
		mProgressLabel.setVisible(true);
		mProgressBar.setVisible(true);
		return mProgressBar;
	}

	/**
	 * Acts on the dialog's own bar whatever pb is, resetting indeterminate mode so a later
	 * determinate use starts clean.
	 */
	public void removeProgressBar(final JProgressBar pb) {
		mProgressBar.setIndeterminate(false);
		mProgressLabel.setVisible(false);
		mProgressBar.setVisible(false);
	}

}
