/*
 * Shows a slider dialog for adjusting an image's threshold by hand and applies every change
 * through KaryHandle transformers. editThreshold saves the starting state and can rethreshold once
 * before the dialog opens. It then adds a plane popup when the image has more than one plane, and
 * an aggression popup when the private property is set. Slider changes and aggression changes
 * rethreshold on the calling thread. A plane change runs setThresholdPlane on a new thread and
 * re-enables the dialog on the Swing event thread. Any result other than OK puts back the saved
 * state.
 */
package uk.co.zentebex.karyotyper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import uk.co.zentebex.component.IntSliderDialog;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.KELibException;
import uk.co.zentebex.util.PrivateProperties;

public class ThresholdDialog {
	private static final String CLASS_NAME = ThresholdDialog.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Puts the label on the left and the combo on the right in a BorderLayout panel, then adds
	 * that panel to superPanel. The combo is returned so the caller can read its selection and add
	 * listeners. startIndex must be a valid index into items.
	 */
	private static JComboBox<String> getPopupInPanel(String label, String[] items,
			int startIndex, JComponent superPanel) {
		JComboBox<String> popup = new JComboBox<>(items);
		popup.setSelectedIndex(startIndex);
		JLabel labelItem = new JLabel(label);
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new BorderLayout());
		subPanel.add(labelItem,BorderLayout.WEST);
		subPanel.add(popup,BorderLayout.EAST);
		superPanel.add(subPanel);
		return popup;
	}
	
	private static void setThresholdPlane(final KaryHandle kh, final int thresholdPlaneIndex,
			final int threshold, final int aggression) {
		// Makes the chosen plane the counterstain, reallocates the fluor plane indices, and passes
		// the resulting mapping to kelib before rethresholding. If the mapping is null, the state
		// comes back unchanged.
		kh.apply(new KTransformer() {
			@Override
			public KaryState doTransState(KaryState ks) {
				JKEState kestate = ks.getKEState();
				RenderImageDesc rid = ks.getRenderDesc();
				rid = rid.repAssignCounterstainPlane(thresholdPlaneIndex);
				rid = rid.repAllocDefaultFluorPlaneIndices();
				int[] mapping = rid.getFluorToPlaneMapping();
				if (mapping != null) {
					logger.info("repPlaneMeanings " + Arrays.toString(mapping));
					try {
						kestate = kestate.repPlaneMeanings(thresholdPlaneIndex,mapping);
					} catch (KELibException ex) {
						KError.reportUnexpected("kelib.thresholdplane.error", ex);
						// Returning the original ks drops both the new render description and the
						// partly updated KE state, because they are only stored at the end.
						return ks;
					}
					logger.info("rethreshold "+ threshold);
					try {
						kestate = kestate.repReThreshold(threshold,true,aggression);
					} catch (KELibException ex) {
						KError.report("kelib.threshold.error");
						return ks;
					}
					ks = ks.repRenderDesc(rid);
					ks = ks.repKEState(kestate);
				}
				return ks;
			}
		},null);
	}
	
	/**
	 * Edit (manual) threshold.<br>
	 * Pops up a dialog box for manual threshold adjustment.<br>
	 * @param kh handle on image data (that with threshold being adjusted)
	 * @param mainFrame main frame
	 * @param forceInitialRethreshold force thresholding of image in state of kh
	 * @param resBundle string resources
	 * @return dialog result, see IntSliderDialog.choice()
	 */
	public static int editThreshold(final KaryHandle kh,
			JFrame mainFrame, boolean forceInitialRethreshold, ResourceBundle resBundle) {
		// initialState is kept so that a cancel can bring it back. Both reads take the same
		// current state.
		KaryState initialState = kh.getState();
		KaryState state = kh.getState();
		JKEState kes = state.getKEState();
		// The threshold and aggression are read before any forced rethreshold, so that rethreshold
		// reuses the image's existing values.
		final int initialThreshold = kes.getThresholdLevel();
		final int initialAggression = kes.getSegmentationAggressionParameter();
		
		if (forceInitialRethreshold) {
			kh.apply(new KTransformer() {
				@Override
				public JKEState doTransKEState(JKEState kes) {
					try {
						kes = kes.repReThreshold(initialThreshold,true,
								initialAggression);
					} catch (KELibException ex) {
						KError.report("kelib.threshold.error");
					}
					// Classification by size still runs when the rethreshold fails, on the KE
					// state as it stood before.
					kes = kes.repClassifyBySize();
					return kes;
				}
			},resBundle.getString(("rethreshold"))
					);
		}
		
		// Passed to repReThreshold when the user picks the default choice. The level kelib then
		// settles on is read back at the default branch.
		final int kDefaultThresholdValue = -1;
		final int sliderMin = kes.getThresholdSensibleMin();
		final int sliderMax = kes.getThresholdSensibleMax();
		
		final boolean hasAggressionPopup =
				PrivateProperties.getBooleanProperty("threshold.enableAggressionPopup",false);
		JPanel parameterPanel = new JPanel();
		parameterPanel.setLayout(new FlowLayout());
		String[] planeNames = null;
		int numPlanes = state.getRenderDesc().getNumPlanes();
		// Each plane name gets its index added. For example, "X" at index 2 becomes "X 2", and an
		// empty or null name becomes the defaultplanename resource followed by " 2".
		if (numPlanes > 1) {
			RenderImageDesc rd = state.getRenderDesc();
			planeNames = new String[rd.getNumPlanes()];
			for (int i=0; i<planeNames.length; i++) {
				planeNames[i] = rd.getPlaneName(i);
				if (planeNames[i] == null || planeNames[i].length()<1) {
					planeNames[i] = resBundle.getString("defaultplanename") + " " + i;
				} else {
					planeNames[i] = planeNames[i] + " " + i;
				}
			}
		}
		// The popup starts on the current counterstain plane. hasProgress is true only when this
		// popup exists, because only a plane change runs on another thread and uses the progress
		// bar.
		final JComboBox<String> thresholdPlanePopup =
				numPlanes > 1 ?
						getPopupInPanel(resBundle.getString("threshold.selplane.label"), planeNames,
								state.getRenderDesc().getCounterstainPlane(),parameterPanel)
						: null;
		boolean hasProgress = (thresholdPlanePopup != null);
		String[] aggressionParams = null;
		// Create aggression popup
		if (hasAggressionPopup) {
			// The items are "0" up to the maximum aggression, so each selected index equals its
			// aggression value. A maximum of 3 gives four items.
			aggressionParams = new String[kes.getMaxSegmentationAggression()+1];
			for (int i=0; i<=kes.getMaxSegmentationAggression(); i=i+1) {
				aggressionParams[i] = "" + i;
			}
		}
		final JComboBox<String> parameterCombo =
				hasAggressionPopup ?
						getPopupInPanel(resBundle.getString("threshold.aggression"), aggressionParams,
								kes.getSegmentationAggressionParameter(),parameterPanel) 
						: null;
		
		final boolean implementImageSense = false;
		
		final IntSliderDialog theDialog = new IntSliderDialog(mainFrame, "thresholdTitle", true, resBundle, sliderMin,
				sliderMax, initialThreshold, -1, 
				new IntSliderDialog.ValueChangeListener() {
			public void valueChanged (final IntSliderDialog theDialog) {
				kh.apply(new KTransformer() {
					public JKEState doTransKEState(JKEState kes){
						// Without the aggression popup, the aggression already stored in the KE
						// state is kept.
						int paramIndex = hasAggressionPopup ?
								parameterCombo.getSelectedIndex() :
									kes.getSegmentationAggressionParameter();
						try {
							// choice 2: rethreshold with the default threshold value
							if (theDialog.choice() == IntSliderDialog.kChoiceDefault) {
								kes = kes.repReThreshold(kDefaultThresholdValue,true,
										paramIndex);
								// Moves the slider to the level kelib chose for the default, so
								// later changes start from it.
								theDialog.setValue(kes.getThresholdLevel());
							} else {
								kes = kes
										.repReThreshold(theDialog.getValue(), true, paramIndex);
							}
						} catch (KELibException ex) {
							KError.report("kelib.threshold.error");
							return kes;
						}
						return kes;			
					}
				},null);
			}
		},parameterPanel,forceInitialRethreshold,hasProgress
				);
		
		if (parameterCombo != null) {
			// Changing the aggression rethresholds at the current slider value.
			parameterCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					kh.apply(new KTransformer(){
						@Override
						public JKEState doTransKEState(JKEState kes) {
							try {
								logger.info("rethreshold with aggression = "+parameterCombo.getSelectedIndex());
								kes = kes.repReThreshold(theDialog.getValue(),true,parameterCombo.getSelectedIndex()); 	
							} catch (KELibException ex) {
								KError.report("kelib.threshold.error");
								return kes;
							}
							return kes;
						}
					},null);
				}});
		}
		
		
		if (thresholdPlanePopup != null) {
			// Add a listener for the popup to run the threshold.
			thresholdPlanePopup.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The buttons are disabled before the thread starts. The finally block turns
					// them back on through invokeLater, so Swing is touched on the event thread
					// even if setThresholdPlane throws.
					if (theDialog.getProgressBar() != null) {
						theDialog.getProgressBar().setIndeterminate(true);
						theDialog.getProgressBar().setVisible(true);
					}
					theDialog.enableButtons(false);
					// NOTE THIS STARTS A THREAD!
					Thread thresholdThread = new Thread() {
						public void run() {
							try {
								// Without the popup the aggression here is 0, not the value stored
								// in the state as the slider listener uses.
								int aggression = parameterCombo != null 
										? parameterCombo.getSelectedIndex() : 0;
										setThresholdPlane(kh,thresholdPlanePopup.getSelectedIndex(),
												theDialog.getValue(), aggression);
							} finally {
								// Schedules a runnable to reset the progress bar.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										if (theDialog.getProgressBar() != null) { 
											theDialog.getProgressBar().setIndeterminate(false);
										}
										theDialog.enableButtons(true);
									}
								});
							}
						}
					};
					// Start the thread.  It will run the image analysis job and finish
					// by scheduling another Runnable to reset itself properly.
					thresholdThread.start();
				}
			});
		}
		
		// Displays the dialog.
		theDialog.setVisible(true);
		// The choice is read after setVisible returns.
		int rval = theDialog.choice();
		
		// Cancel previous rethresholds by setting current state to initial state
		if (rval != IntSliderDialog.kChoiceOK) {
			// Any choice other than OK, the default choice included, throws away every rethreshold
			// made here, the forced initial one too. It also clears the undo history.
			kh.setState(initialState);
			kh.clearUndoStates();
		}
		theDialog.dispose();
		
		return rval;
	}
	
	private static void setImageSenseFromPopup(JComboBox senseCombo, ActionEvent event) {
		// Index 0 maps to image sense 1, and every other index maps to 0.
		int imageSense = (senseCombo.getSelectedIndex()==0) ? 1 : 0;
		ApplicationSettings.setImageSense(imageSense);
	}
}
