/*
 * Builds a grid with one row per metaphase image plane: the plane's name in a text field, a
 * counterstain marker, a fluor drop-down and a colour swatch. User choices go back to the
 * karyotype state through KaryHandle.apply with undoable KTransformers. Clicking a name field
 * makes it editable. While any name differs from the state, OK and Cancel buttons replace a
 * same-size placeholder at the bottom. A background thread, set up in the constructor, hides those
 * buttons again once no name has focus or is changed, and update() refreshes every row from the
 * state. Rows are disabled while the karyotype window is frontmost.
 */
package uk.co.zentebex.karyotyper.imagepalette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import uk.co.zentebex.component.ColourSwatch;
import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.FrameTest;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;

/**
 * GUI for metaphase fluorescent planes.
 *
 */
class FluorsPanel extends ObserverPanel {
	
	/**
	 * Fixed minimum and preferred size for each plane-name field, so the grid columns keep their
	 * width whatever the name length.
	 */
	private static final Dimension	kPlaneNameSize	= new Dimension(120, 20);

	private static final Dimension	kSwatchSize		= new Dimension(28, 28);
	
	/**
	 * One entry per image plane, in plane order; doAccept relies on a row's list position being
	 * its plane index.
	 */
	private List<FluorsPlane>	mFPanes				= new ArrayList<FluorsPlane>();		
	
	/**
	 * Holds OK and Cancel; it takes the SOUTH slot in place of mDummyPanel only while editing.
	 */
	private JComponent			mButtonPanel;
	
	/**
	 * Empty placeholder given the button panel's preferred size, so the palette keeps its height
	 * when the buttons appear or vanish.
	 */
	private JComponent			mDummyPanel;
	
	private JButton				mOKButton;
	
	private JButton				mCancelButton;
	
	/**
	 * True if plane name labels editable (and 'OK' and 'Cancel' buttons are shown)
	 */
	private boolean				mIsEditing;
		
	private KaryHandle			mKH;
	
	private ResourceBundle		mResBundle;

	/**
	 * Set on the event thread by showButtonPanel and read by the polling thread, hence volatile;
	 * the poller only posts checks while this is true.
	 */
	private volatile boolean	mIsShowingPanel;

	/**
	 * Reports which window is frontmost; it decides whether rows are enabled and whether swatch
	 * picks are applied.
	 */
	private FrameTest			mFrameTest;
	
	/**
	 * Whether the karyotype window was frontmost at the last check
	 */
	private boolean				mIsKaryAtFront;	
	
	/**
	 * used to indicate termination of the thread that regularly checks for
	 * unwanted editable plane names.
	 */
	private volatile boolean	mIsExisting;
	
	/**
	 * Represents the GUI for editing a single plane
	 *
	 */
	private class FluorsPlane implements Observer {

		private KaryHandle		mKH;

		/**
		 * Which plane of the image this represents
		 */
		private int				mPlaneIndex;

		/**
		 * Displays the plane's current name. Can be edited.
		 */
		private JTextComponent	mPlaneNameLabel;
		
		/**
		 * Drop down list box to select fluors.
		 */
		private JComboBox		mPopup;
		
		private ColourSwatch	mSwatch;

		private JLabel			mCSLabel;

		private ResourceBundle	mResBundle;
		
		/**
		 * Live GUI for one plane's name, fluor and colour.
		 *
		 */
		FluorsPlane(KaryHandle kh, int planeIndex, String planeName, boolean isCS,
						int fluorIndex, Font font, ResourceBundle resBundle) {
			mKH = kh;
			KaryState state = kh.getState();
			mPlaneIndex = planeIndex;
			mResBundle = resBundle;
			// The initial text is read from the current render description.
			mPlaneNameLabel = new JTextField(state.getRenderDesc().getPlaneName(planeIndex));
			mPlaneNameLabel.setEditable(false);
			// isEnabled here resolves to the enclosing panel, as FluorsPlane declares no isEnabled
			// of its own, so clicks on a disabled palette do nothing.
			mPlaneNameLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (isEnabled()) {
						setEditablePlaneName(true);
					}
				}
			});
			mPlaneNameLabel.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}
				// Leaving an unchanged name makes it read-only again; a changed name stays
				// editable until OK, Cancel or a state update.
				public void focusLost(FocusEvent e) {
					if (!isChangedName()) {
						setEditablePlaneName(false);
					}
				}
			});
			mPlaneNameLabel.setFont(font);
			mPlaneNameLabel.setMinimumSize(kPlaneNameSize);
			mPlaneNameLabel.setPreferredSize(kPlaneNameSize);
			// Each edit re-compares the text with the state's name, so typing the original name
			// back hides OK and Cancel again.
			mPlaneNameLabel.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					if (isChangedName()) {
						setEditingMode(true);
					} else {
						setEditingMode(false);
					}
				}
				public void removeUpdate(DocumentEvent e) {
					if (isChangedName()) {
						setEditingMode(true);
					} else {
						setEditingMode(false);
					}
				}
				public void changedUpdate(DocumentEvent e) {
					if (isChangedName()) {
						setEditingMode(true);
					} else {
						setEditingMode(false);
					}
				}
			});
			mCSLabel = new JLabel();
			showCSState(isCS);
			Fluors fluors = state.getFluors();
			mPopup = new JComboBox();
			// Item 0 is the unassigned entry, so menu item = fluor index + 1; for example fluor 2
			// is item 3, and a fluorIndex of -1 selects item 0.
			mPopup.addItem(resBundle.getString("fluor.unassignedname"));
			for (int i = 0 ; i < fluors.numFluors() ; i++) {
				mPopup.addItem(fluors.get(i).getName());
			}
			mPopup.setFont(font);
			// The action listener is added only further down, so this initial selection applies no
			// transform.
			mPopup.setSelectedIndex(fluorIndex + 1);			
			// A known fluor shows its defined colour; an unassigned plane shows its current tint.
			Color colour = (fluorIndex >= 0 && fluorIndex < fluors.numFluors()) 
						   	? fluors.get(fluorIndex).getColour()						   	
						   	: state.getRenderDesc().getPlaneTint(planeIndex);
			// The swatch passes each picked Color to this observer, which applies it as the
			// plane's tint.
			mSwatch = new ColourSwatch(colour, resBundle, new Observer() {
				public void update(Observable obs, Object o) {
					Color tint = (Color) o;
					setKaryPlaneTint(mPlaneIndex, tint);
				}
			});
			mSwatch.setPreferredSize(kSwatchSize);
			mSwatch.setBorder(BorderFactory.createRaisedBevelBorder());
			mPopup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int selIndex = mPopup.getSelectedIndex();
					// Only items 1 to numFluors map to a fluor; item 0 just restores the menu.
					if (selIndex > 0 && selIndex < fluors.numFluors() + 1) {					
						KaryState s = mKH.getState();
						final Fluors.Fluor fluor = fluors.get(selIndex - 1); 
						// Fluor names act as keys, so a fluor already used by another plane is
						// refused with a beep and the menu reverts; reselecting this plane's own
						// fluor changes nothing.
						int foundInPlaneIndex = haveFluor(s, fluor.getName());						
						if (foundInPlaneIndex >= 0) {
							if (foundInPlaneIndex != mPlaneIndex) {
								Toolkit.getDefaultToolkit().beep();
								showCurrentSelectionInMenu(mPopup, mPlaneIndex);
							}
							return;
						}					
						// Name and tint are changed in a single transform, giving one undo step.
						mSwatch.setColour(fluor.getColour());
						mPlaneNameLabel.setText(fluor.getName());
						mKH.apply(new KTransformer() {							
							public RenderImageDesc doTransRenderImageDesc(RenderImageDesc rd) {
								rd = rd.repPlaneName(mPlaneIndex, fluor.getName());
								return rd.repTint(mPlaneIndex, fluor.getColour());
							}
						}, mResBundle.getString("undo.fluor"));
					} else if (selIndex == 0) {
						// restore the menu selection to the plane's current fluor
						showCurrentSelectionInMenu(mPopup, mPlaneIndex);
					}
				}				
			});
		}
		
		private void showCurrentSelectionInMenu(JComboBox popup, int planeIndex) {
			// Maps the plane's current name back to a menu item: a name found at fluor index i
			// gives item i+1, and a null or unknown name gives item 0.
			int restoreIndex = 0;
			KaryState state = mKH.getState();
			String curFluorName = state.getRenderDesc().getPlaneName(planeIndex);
			if (curFluorName != null) {
				Fluors fluors = state.getFluors();
				restoreIndex = fluors.find(curFluorName);
				if (restoreIndex >= 0) {
					++restoreIndex;
				} else {
					restoreIndex = 0;
				}
			}
			popup.setSelectedIndex(restoreIndex);					
		}
		
		/**
		 * A tint is applied only while the metaphase window is frontmost; otherwise the pick is
		 * not applied.
		 */
		private void setKaryPlaneTint(final int planeIndex, final Color tint) {
		    if (mFrameTest.isMetaAtFront()) {
		        mKH.apply(
		        	new KTransformer() {
		        		public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) {
		        			return desc.repTint(planeIndex, tint);
		        		}
		        	}, mResBundle.getString("plane.tint.undo")
		        );
		    }
		}
		
		String getPlaneName() {
			return mPlaneNameLabel.getText();
		}
		
		/**
		 * Compares against the name held in the state, so a null state name always counts as
		 * changed.
		 */
		private boolean isChangedName() {
			String curName = mKH.getState().getRenderDesc().getPlaneName(mPlaneIndex);
			String newName = getPlaneName();
			return !newName.equals(curName);
		}
		
		public boolean nameHasFocus() {
			return mPlaneNameLabel.hasFocus();
		}
		
		public void setEnabled(boolean enabled) {
			mPlaneNameLabel.setEnabled(enabled);
			mSwatch.setEnabled(enabled);
			mPopup.setEnabled(enabled);
		}
		
		void setEditablePlaneName(boolean en) {
			mPlaneNameLabel.setEditable(en);
			// The palette takes no keyboard focus (ImagePalette) except while a name is editable,
			// so that the name can be typed.
			Window palette = SwingUtilities.getWindowAncestor(mPlaneNameLabel);
			if (palette != null) {
				palette.setFocusableWindowState(en);
			}
			if (en) {
				// The focus request runs as a later event, after the window's focusable state has
				// been set above.
				SwingUtilities.invokeLater(mPlaneNameLabel::requestFocus);
			}
		}
		
		void showCSState(boolean isCS) {
			mCSLabel.setText(
				isCS 
					? mResBundle.getString("imagepalette.fluors.counterstainflag")
					: ""
			);
		}
		
		/**
		 * Rewrites all four controls from the state, using the same +1 menu offset and comparing
		 * the index with the counterstain plane.
		 */
		public void update(Observable obs, Object o) {
			KaryState s = mKH.getState();
			RenderImageDesc rd = s.getRenderDesc();
			mPlaneNameLabel.setText(rd.getPlaneName(mPlaneIndex));
			mSwatch.setColour(rd.getPlaneTint(mPlaneIndex));
			Fluors fluors = s.getFluors();
			int fluorIndex = fluors.find(rd.getPlaneName(mPlaneIndex));
			mPopup.setSelectedIndex((fluorIndex >= 0) ? fluorIndex + 1 : 0);		
			showCSState(mPlaneIndex == rd.getCounterstainPlane());
		}
		
		/**
		 * Column 0 is the name, 1 the counterstain marker, 2 the fluor menu, and any other index
		 * the swatch; these match the title positions in the panel constructor.
		 */
		JComponent getComponent(int index) {
			switch(index) {
			case 0:
				return mPlaneNameLabel;
			case 1:
				return mCSLabel;
			case 2:
				return mPopup;
			default:
				return mSwatch;
			}
		}
	}

	FluorsPanel(KaryHandle kh, FrameTest frametest, ResourceBundle resBundle) {
		mResBundle = resBundle;
		mKH = kh;
		mIsEditing = false;
		mFrameTest = frametest;
		// Row font is three points smaller than the panel's default font.
		Font font = new Font(getFont().getName(), Font.PLAIN, getFont().getSize() - 3);
		setLayout(new BorderLayout());
		JComponent panel = new JPanel();
		add(panel, BorderLayout.CENTER);		
		// Array position equals grid column; the null at position 1 leaves the counterstain column
		// untitled.
		JLabel[] titles = {
			new JLabel(resBundle.getString("imagepalette.fluors.planetitle")),
			null,
			new JLabel(resBundle.getString("imagepalette.fluors.fluorstitle")),
			new JLabel(resBundle.getString("imagepalette.fluors.colourtitle"))
		};
		GridBagLayout gl = new GridBagLayout(); 
		panel.setLayout(gl);
		GridBagConstraints constraints = new GridBagConstraints();
		// Row 0 holds the titles; plane i goes in row i + 1.
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets = new Insets(1, 0, 1, 5);
		for (int i = 0 ; i < titles.length ; i++) {
			if (titles[i] != null) {
				titles[i].setFont(font);
				titles[i].setForeground(Color.black);
				titles[i].setHorizontalAlignment(SwingConstants.CENTER);
				panel.add(titles[i]);
				constraints.gridx = i;
				gl.setConstraints(titles[i], constraints);
			}
		}
		KaryState state = kh.getState();
		Fluors fluors = state.getFluors();
		int numPlanes = state.getMetaphaseImage().getNumPlanes();
		RenderImageDesc rd = state.getRenderDesc();
		int csplane = rd.getCounterstainPlane();
		for (int i = 0 ; i < numPlanes ; i++) {
			constraints.gridy = i + 1;
			String planeName = rd.getPlaneName(i);
			// A plane with no name gets fluor index -1, shown as unassigned.
			int fluorIndex = planeName != null ? fluors.find(planeName) : -1;
			FluorsPlane pf = new FluorsPlane(
					kh, i, planeName, (i == csplane), fluorIndex, font, resBundle
			);
			for (int colIndex = 0 ; colIndex < 4 ; colIndex++) {
				JComponent comp = pf.getComponent(colIndex);
				panel.add(comp);
				constraints.gridx = colIndex;
				gl.setConstraints(comp, constraints);
			}
			mFPanes.add(pf);
		}
		// Besides building the panel, this creates both buttons and sets mIsShowingPanel to false.
		mButtonPanel = createButtonPanel(resBundle);
		mDummyPanel = new JPanel();
		mDummyPanel.setPreferredSize(mButtonPanel.getPreferredSize());
		add(mDummyPanel, BorderLayout.SOUTH);
		
		/*
		 * Use separate thread to poll the plane name boxes. While the 'OK'
		 * and 'Cancel' buttons are shown, hide them again if no plane name
		 * box has focus and no plane name has been changed.
		 */
		mIsExisting = true;
		// The loop ends once dispose clears mIsExisting. Checks are posted to the event thread
		// because they touch Swing components; it sleeps 1 s while the buttons show and 2 s
		// otherwise.
		new Thread() {
		    public void run() {
		    	while (mIsExisting) {
		    		try {		    			
			    		if (mIsShowingPanel) {
				    		SwingUtilities.invokeLater(new Runnable() {
				    			public void run() {
				    				// mIsExisting is tested again because dispose may run between
				    				// posting and running, after which mFPanes is null.
				    				if (mIsExisting && !anyHasFocus() && !anyHasChangedName()) {
				    					setEditingMode(false);
				    				}		    							    				
				    			}		    			
				    		});
				    		Thread.sleep(1000);
			    		} else {
				    		Thread.sleep(2000);			    			
			    		}
			    	} catch (InterruptedException ie) {}
		    	}		        
		    }
		}.start();

		// Seeding the flag with the opposite value makes changeFrontWindow see a change, so every
		// row gets its initial enabled state.
		mIsKaryAtFront = !mFrameTest.isKaryAtFront();
		changeFrontWindow();
	}
	
	/**
	 * Shows or hides the buttons only on a real change of mode; returns true when the mode
	 * changed.
	 */
	private boolean setEditingMode(boolean isEditing) {
		if (isEditing != mIsEditing) {
			showButtonPanel(isEditing);
			mIsEditing = isEditing;
			return true;
		} else { 
			return false;
		}
	}
	
	/**
	 * Make all unchanged fluor plane-name fields read-only.
	 * 
	 * This is called from the update() method to ensure that
	 * the plane-name fields are not inadvertently left in a state in 
	 * which they can be edited.
	 */
	private void restoreAllReadonly() {
		for (FluorsPlane fp : mFPanes) {
			if (!fp.isChangedName()) {
				fp.setEditablePlaneName(false);
			}
		}
	}
	
	private JComponent createButtonPanel(ResourceBundle resBundle) {
		JPanel buttonPanel = new JPanel();
		mIsShowingPanel = false;
		mOKButton = new JButton(STString.getWord("OK"));
		mCancelButton = new JButton(STString.getWord("Cancel"));
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(mOKButton, BorderLayout.EAST);
		buttonPanel.add(mCancelButton, BorderLayout.WEST);
		mOKButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doAccept();
			}
		});
		mCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		});
		return buttonPanel;
	}
		
	/**
	 * Swaps placeholder and button panel in the SOUTH slot; the buttons are disabled while hidden.
	 * validate and repaint run on every call.
	 */
	private void showButtonPanel(boolean show) {		
		if (show && !mIsShowingPanel) {
			remove(mDummyPanel);
			add(mButtonPanel, BorderLayout.SOUTH);
			mIsShowingPanel = true;
			mOKButton.setEnabled(true);
			mCancelButton.setEnabled(true);
		} else if (!show && mIsShowingPanel) {
			remove(mButtonPanel);
			add(mDummyPanel, BorderLayout.SOUTH);
			mIsShowingPanel = false;
			mOKButton.setEnabled(false);
			mCancelButton.setEnabled(false);
		}
		validate();
		repaint();
	}
	
	private void doCancel() {
		setEditingMode(false);
		// Cancel discards typed names by re-running update, which rewrites every field from the
		// state.
		update(mKH, null);
	}
	
	private boolean anyHasChangedName() {
		for (FluorsPlane fp : mFPanes) {
			if (fp.isChangedName()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean anyHasFocus() {
		for (FluorsPlane fp : mFPanes) {
			if (fp.nameHasFocus()) {				
				return true;
			}
		}
		return false;
	}
	
	private void doAccept() {
		setEditingMode(false);
		// Writes every row's current text as its plane name, in list order, as one undo step;
		// unchanged rows are simply given their own name again.
		mKH.apply(
			new KTransformer() {
				public RenderImageDesc doTransRenderImageDesc(RenderImageDesc rd) {
					int planeIndex = 0;
					KaryState s = mKH.getState();
					for (FluorsPlane fp : mFPanes) {
						rd = rd.repPlaneName(planeIndex, fp.getPlaneName());
						++planeIndex;
					}
					return rd;
				}
			}, mResBundle.getString("undo.setplanename")			
		);  
	}
	
	/**
	 * Return plane index of the first plane that represents named fluor, or -1 if none.
	 * @param s	state
	 * @param fluorName	name of fluor
	 */
	private static int haveFluor(KaryState s, String fluorName) {
		RenderImageDesc rd = s.getRenderDesc();
		Fluors fluors = s.getFluors();
		for (
				int planeIndex = 0, numPlanes = rd.getNumPlanes()
				; planeIndex < numPlanes
				; ++planeIndex
			) {
			String planeName = rd.getPlaneName(planeIndex);
			// Matching ignores case, so names that differ only in case count as the same fluor.
			if (planeName != null && planeName.equalsIgnoreCase(fluorName)) {
				return planeIndex;
			}
		}
		return -1;
	}
	
	/**
	 * Return a list of planes (as ints) that have the same fluor
	 * as another plane in this state. Otherwise, an empty list.
	 * 
	 * This method is used to check that fluor names are unique, because
	 * in other respects they act as keys to index the {@link Fluors} collection.
	 * 
	 * @param s	state
	 */
	private List<Integer> getRepeatFluors(KaryState s) {
		// Fluors are marked in plane order: the first plane keeps a fluor and later planes with it
		// are listed. For example, if planes 0 and 2 both name fluor 1, plane 0 marks it and the
		// list is [2].
		List<Integer> repeatPlaneFluors = new ArrayList<Integer>(); 
		Fluors fluors = s.getFluors();
		boolean assignedFluor[] = new boolean[fluors.numFluors()];
		for (int i = 0 ; i < fluors.numFluors() ; i++) {
			assignedFluor[i] = false;
		}
		RenderImageDesc rd = s.getRenderDesc();
		int numPlanes = rd.getNumPlanes();
		for (int planeIndex = 0 ; planeIndex < numPlanes ; planeIndex++) {
			String planeName = rd.getPlaneName(planeIndex);
			int fluorIndex = planeName != null ? fluors.find(planeName) : -1;
			if (fluorIndex >= 0) {
				if (assignedFluor[fluorIndex]) {
					repeatPlaneFluors.add(planeIndex);
				} else {
					assignedFluor[fluorIndex] = true;
				}
			}
		}
		return repeatPlaneFluors;
	}
	
	public void changeFrontWindow() {
		// Acts only when the front window has changed since the last call. Rows are enabled only
		// while the karyotype window is not frontmost.
		if (mIsKaryAtFront != mFrameTest.isKaryAtFront()) {
			mIsKaryAtFront = mFrameTest.isKaryAtFront();
			for (FluorsPlane fPlane : mFPanes) {
		        	fPlane.setEnabled(!mIsKaryAtFront);
        	    }
			if (mIsKaryAtFront) {
				// The buttons are hidden while the karyotype window is in front; when it goes
				// back, they show again if a name still differs from the state.
				showButtonPanel(false);
	    	} else if (anyHasChangedName()) {
	    		showButtonPanel(true);
	    	}
		}
	}
	
	/**
	 * Observer method to handle a change in data.
	 */
	public void update(Observable obs, Object o) {
		KaryHandle kh = (KaryHandle) obs;
		KaryState s = kh.getState();
		// Leaving edit mode first means each refreshed row text matches the state, so the document
		// listeners keep the buttons hidden.
		setEditingMode(false);
		for (FluorsPlane fPlane : mFPanes) {
        	fPlane.update(obs, o);
        }
		final List<Integer> repeatPlaneFluors = getRepeatFluors(s);
		// Planes repeating a fluor are renamed "plane N" after their index; for example, a repeat
		// at plane 3 becomes "plane 3".
		if (repeatPlaneFluors.size() > 0) {
			kh.apply(new KTransformer() {
				public KaryState doTransState(KaryState s) {
					RenderImageDesc rdesc = s.getRenderDesc();
					for (Integer index : repeatPlaneFluors) {
						rdesc = rdesc.repPlaneName(index, "plane " + index);
					}
					return s.repRenderDesc(rdesc);
				}				
			});
		}
		// Runs after the refresh, so fields that now match the state are read-only again.
		restoreAllReadonly();
	}
	
	public void dispose() {
		// The polling thread exits at its next loop check, after its current sleep; the nulled
		// fields mean most methods cannot be used after this.
		mIsExisting = false;
		mFPanes = null;
		mOKButton = null;
		mCancelButton = null;
		mKH = null;
	}
}
