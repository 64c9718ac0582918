/*
 * Builds one row of the image palette for a single image plane: an enable check box, a tint
 * swatch, a filter menu, a two-bar histogram for the normalisation limits and a gamma spinner. The
 * row observes the KaryHandle. update picks the render description for whichever view is at front
 * and copies its values into the widgets with mIsActive false, so the listener callbacks fired by
 * those programmatic changes do not write back. User edits call mKH.apply with a KTransformer that
 * changes either the metaphase RenderImageDesc or the karyotype KaryState, chosen through the
 * FrameTest. dispose detaches the row from the handle and drops its references.
 */
package uk.co.zentebex.karyotyper.imagepalette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.co.zentebex.component.ColourSwatch;
import uk.co.zentebex.component.HistogramView;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.FrameTest;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

public class PlaneHistogram extends JPanel
							implements Observer {
	private final static String CLASS_NAME = PlaneHistogram.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/*
	 * This class represents one line in the image palette panel.  It consists
	 * of a check box (the name of the plane), a colour swatch button, a combo box
	 * for filters, a histogram view and a gamma spinner.  As an observer of the
	 * KaryHandle, it gets the current RenderImageDesc and changes the histogram
	 * and control values.
	 */

	
	private final static int kCheckHeight = 30;
	private final static int kCheckWidth = 60;
	private final static int kHistoWidth = 200;
	private final static int kHistoHeight = 35;
    private final static Dimension kSwatchSize = new Dimension(10,10);
	
	
    /**
     * Count of rows created and not yet finalized, kept under the class lock by the constructor
     * and finalize.
     */
    private static int sNumAllocated = 0;
    
	/**
	 * Index passed to every per-plane accessor and transformer below; the row never changes it.
	 */
	private int mPlaneIx;		// MUST BE A VALID PLANE
	private KaryHandle mKH;
	private FrameTest mFrameTest;
	private ResourceBundle mResBundle;

	private JCheckBox mCheckBox;
	private JComboBox mEnhancementComboBox;
	private ColourSwatch mColourSwatch;
	private JSpinner mGammaSpinner;
	private HistogramView mHistogramView;
	private Color mTint;
	
	private ActionListener mPlaneCheckAL;
    private ActionListener mEnhancementAL;
    
    /**
     * False while update copies model values into the widgets and true otherwise. The check box,
     * filter, gamma and histogram listeners act only when it is true, which stops a refresh from
     * being turned back into an edit.
     */
    private boolean mIsActive;
	
	// If the KaryState or the meta image changes, change these things
	// the kind of call back is determined by whether we are metaphase or karyotype
	// and if karyotype whether there is one or more organelles selected, etc.
	private RenderImage mLastRenderImage;
	private RenderImageDesc mLastRenderDesc;
	/**
	 * Together with mLastRenderImage and mLastRenderDesc this forms the key that update compares
	 * in order to skip a refresh, so a front-window switch alone is enough to force one.
	 */
	private boolean mIsMetaAtFront;		// or Kary at front
	
	public PlaneHistogram(int planeIx, KaryHandle kh,  FrameTest frametest,
			ResourceBundle resBundle,
            String[] filterNames) {
		super();
		synchronized (PlaneHistogram.class) {
			sNumAllocated++;
		}
		mPlaneIx = planeIx;
		mKH = kh;
		mFrameTest = frametest;
		mResBundle = resBundle;
        mIsActive = false;
        // Built with 256 bins; update later fills it with this plane's histogram from the
        // metaphase image.
        mHistogramView = new HistogramView(256);

        Border histoBorder =
            BorderFactory.createLoweredBevelBorder();
        Font f = new Font("Dialog", Font.PLAIN, 9);
		
		mHistogramView.setPreferredSize(new Dimension(kHistoWidth, kHistoHeight));
        mHistogramView.setBackground(Color.lightGray);
        mHistogramView.setBorder(histoBorder);
		
		mEnhancementComboBox = new JComboBox(filterNames);
        // The chosen menu index becomes the plane's filter in the JKEState through repFilter,
        // whichever view is at front. update enables the menu only while the metaphase view is at
        // front.
        mEnhancementComboBox.addActionListener(
                mEnhancementAL =
                new ActionListener() {
					public void actionPerformed(ActionEvent e) {
                        if (mIsActive) {
                            Object o = e.getSource();
                            JComboBox combo = (JComboBox)o;
                            final int filterIndex = combo.getSelectedIndex();
                            mKH.apply(new KTransformer() {
                                public JKEState doTransKEState(JKEState kes) {
                                    return kes.repFilter(mPlaneIx, filterIndex);
                                }
                            }, mResBundle.getString("filter.undo"));
                        }
                    }
                });
        mEnhancementComboBox.setFont(f);
        mEnhancementComboBox.setToolTipText(resBundle.getString("imagepalette.filtermenu.tt"));

        // Placeholder label; update replaces it with the plane name from the render description.
        mCheckBox = new JCheckBox("plane " + planeIx + "    ");
        mCheckBox.setFont(f);
        Dimension checkSize = new Dimension(kCheckWidth, kCheckHeight);
        mCheckBox.setMinimumSize(checkSize);
        mCheckBox.setMaximumSize(checkSize);
        mCheckBox.setPreferredSize(checkSize);
        mCheckBox.addActionListener(
                mPlaneCheckAL =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (mIsActive) {
                            Object o = e.getSource();
                            assert (o != null && o instanceof JCheckBox);
                            JCheckBox check = (JCheckBox) o;
                            setPlaneEnabled(mPlaneIx, check.isSelected());
                        }
                    }
                });
        mCheckBox.setToolTipText(resBundle.getString("imagepalette.planecheck.tt"));

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(mCheckBox);
		
		// The swatch reports a picked colour to this observer with the Color as argument. Unlike
		// the other controls this callback does not check mIsActive, and the tint is applied to
		// the view at front.
		mColourSwatch =
			new ColourSwatch(
				Color.white,
				resBundle,
                new Observer() {
                    public void update(Observable obs, Object o) {
                        Color tint = (Color) o;
                        setKaryPlaneTint(mPlaneIx, tint);
                    }
                });
        mColourSwatch.setPreferredSize(kSwatchSize);

		mColourSwatch.setBorder(
    			BorderFactory.createCompoundBorder(
    					BorderFactory.createEmptyBorder(8, 0, 8, 0),
    					BorderFactory.createRaisedBevelBorder()));
        mColourSwatch.setToolTipText(resBundle.getString("ip.colourswatch.tt"));
		add(mColourSwatch);

		add(mEnhancementComboBox);

        add(mHistogramView);

        mGammaSpinner = new JSpinner();
        mGammaSpinner.setFont(new Font("Dialog", Font.BOLD, 15));
        mGammaSpinner.setEnabled(true);

        new Dimension(40, 25);
        mGammaSpinner.setMinimumSize(new Dimension(60, 25));
        mGammaSpinner.setPreferredSize(new Dimension(60, 25));
        mGammaSpinner.setMaximumSize(new Dimension(60, 25));
        // Gamma starts at 1.0 and moves in steps of 0.1 between -3.0 and 3.0.
        mGammaSpinner.setModel(new SpinnerNumberModel(1.0, -3.0, 3.0, 0.1));
        mGammaSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {               
                // A ChangeEvent is created when one calls setValue.
                double setting = ((Number)mGammaSpinner.getModel().getValue()).doubleValue();
                logger.info(""+setting);
                // setPlaneGamma in update also triggers this callback, but mIsActive is false
                // then, so only user changes reach setGamma; the value is logged in both cases.
                if (mIsActive)
                	setGamma(mPlaneIx, setting);
            }
        });
        add(mGammaSpinner);
        
        // Bar 0 is the normalisation minimum and bar 1 the maximum, matching setNormMinMax.
        // Updates that arrive while a bar is being dragged are dropped; only one that arrives with
        // no drag in progress is applied.
        mHistogramView.setBarChangeListener(new HistogramView.BarChangeEvent() {
        	public void updateBar(int barIndex, int value, HistogramView histo) {
        		if (mIsActive) {
        			if (!histo.isDraggingBar()) {
            			if (barIndex == 0) {
            				setNormalisationMin(mPlaneIx, value);
            			} else {
            				assert (barIndex == 1);
            				setNormalisationMax(mPlaneIx, value);
            			}	
        			}
        		}
        	}
        });
		
        // Register first, then refresh at once so the widgets show the current state. mIsActive is
        // still false at this point, and update leaves it true.
        kh.addObserver(this);
        update(mKH, null);		// set the appropriate colours, etc.
	}
	
	public void finalize() {
		synchronized (PlaneHistogram.class) {
			sNumAllocated--;
		}
	}

	public static int NumAllocated() { synchronized (PlaneHistogram.class) { return sNumAllocated; } }
	
	/**
	 * Called when the row is removed; it does exactly what dispose does.
	 */
	public void notifyRemove() {
		dispose();
	}
	
	/**
	 * Returns the render description shared by every selected chromosome object, or null when no
	 * chromosome is selected or their descriptions differ; selected objects of other types are
	 * skipped. Example: if selected chromosomes 2 and 5 both return D, the result is D, but if 5
	 * returns E the loop stops and null is returned. Descriptions are compared by reference.
	 */
	static RenderImageDesc getSelectRenderDesc(KaryState state) {
		boolean disableAll = true;
		int numObjects = state.getKEState().getNumSegObjects();
		RenderImageDesc renderDesc = null;
		RenderImageDesc lastRenderDesc = null;
		boolean first = true;
		for (int chromIndex = 0; chromIndex < numObjects; chromIndex++) {
			if (state.getKEState().getNthIsSelected(chromIndex)) {
			if (state.getKEState().getNthImageType(chromIndex) == JKEState.kChromosome) {
				if (first) {
					disableAll = false;
					first = false;
				}
				renderDesc = state.getKaryChromRenderDesc(chromIndex);
				if (lastRenderDesc != null  &&
					renderDesc != lastRenderDesc) {
					disableAll = true;
					break;
				}
				lastRenderDesc = renderDesc;
			}
		}
		}
		return disableAll ? null : renderDesc;
	}
	
	private RenderImageDesc getCurrentRenderDesc(KaryState state) {
		// With the karyotype view at front and zero or several objects selected, the controls
		// follow the common description of the selected chromosomes. Otherwise they show
		// state.getRenderDesc().
		return (mFrameTest.isKaryAtFront() && state.getKEState().getNumSelectedObjects() != 1)
		? getSelectRenderDesc(state) : state.getRenderDesc();
	}
    
	public void update(Observable obj, Object arg) {
        // Cleared for the whole refresh; the finally block sets it back even on the early returns.
        mIsActive = false;
        try {
            KaryHandle kh = (KaryHandle) obj;
            KaryState state = kh.getState();
            RenderImage renderImage = (state != null) ? state.getMetaphaseImage() : null;
            final RenderImageDesc renderDesc = (renderImage != null) ? getCurrentRenderDesc(state) : null;
						
            // No metaphase image: disable every control and forget the cache so the next image
            // triggers a full reload.
            if (renderImage == null) {
                setControlsEnabled(false, false);							// If the image is null the view will be grayed out!
				mCheckBox.setEnabled(false);
				mColourSwatch.setEnabled(false);
				mLastRenderImage = null;
				mLastRenderDesc = null;
				return;
            }
			
			// Same image, same description object and same front view mean the widgets already
			// match.
			if (renderImage == mLastRenderImage &&
				renderDesc == mLastRenderDesc &&
				(mFrameTest.isMetaAtFront() == mIsMetaAtFront)) {
				return; //nothing has changed.
			}
			
			mLastRenderDesc = renderDesc;
			mIsMetaAtFront = mFrameTest.isMetaAtFront();
			// The histogram is reloaded only when the image object changes, not when only the
			// description or the front view does.
			if (renderImage != null  &&  renderImage != mLastRenderImage) {
				mHistogramView.setHistogram(renderImage.getHistogram(mPlaneIx));
				mLastRenderImage = renderImage;
			}
			
            // The check box and swatch stay usable only while there is a description to edit. For
            // example, they are disabled when a karyotype selection mixes descriptions.
            mCheckBox.setEnabled(renderDesc != null);
            mColourSwatch.setEnabled(renderDesc != null);
			
            if (renderDesc != null) {
                final boolean planeEnabled = renderDesc.isPlaneEnabled(mPlaneIx);
                // The remaining controls follow the plane's enabled flag, and the filter menu also
                // needs the metaphase view at front.
                setControlsEnabled(planeEnabled, mFrameTest.isMetaAtFront());
                mCheckBox.setSelected(planeEnabled);
                setNormMinMax(renderDesc.getPlaneNormMin(mPlaneIx), renderDesc.getPlaneNormMax(mPlaneIx));
                setPlaneGamma(renderDesc.getPlaneGamma(mPlaneIx));
                setPlaneTint(renderDesc.getPlaneTint(mPlaneIx));
                setPlaneName(renderDesc.getPlaneName(mPlaneIx));
                JKEState kes = mKH.getState().getKEState();
                // The filter index is read from the JKEState, not from the render description.
                int filterIndex = kes.getPlaneFilterIndex(mPlaneIx);
                mEnhancementComboBox.setSelectedIndex(filterIndex);
            } else {
                // No description: reset the menu to its first filter and disable the controls.
                mEnhancementComboBox.setSelectedIndex(0);
                setControlsEnabled(false, false);
            }
        } finally {
            mIsActive = true;
        }
	}

	private void setPlaneName(String name) {
        mCheckBox.setText(name);
    }

    /**
     * mTint keeps the model tint so that setControlsEnabled can restore it after showing white
     * while disabled.
     */
    private void setPlaneTint(Color tint) {
        mColourSwatch.setForeground(tint);
        mHistogramView.setForeground(tint);
        mTint = tint;
    }

	private void setPlaneGamma(double gamma) {
		mGammaSpinner.getModel().setValue(gamma);
	}
    
	/**
	 * isGlobalRender is the metaphase-at-front flag from update, and the filter menu is enabled
	 * only when both it and en are true. A disabled row shows a white swatch and no histogram
	 * tooltip.
	 */
	private void setControlsEnabled(boolean en, boolean isGlobalRender) {
		super.setEnabled(en);
		if (en) {
			if (mTint != null)
				mColourSwatch.setForeground(mTint);
		} else {
			mColourSwatch.setForeground(Color.white);
		}
		mHistogramView.setEnabled(en);
        final String tt = en ? mResBundle.getString("imagepalette.histogram.tt") : null;
        mHistogramView.setToolTipText(tt);
		mEnhancementComboBox.setEnabled(en && isGlobalRender);
	}
	
	/**
	 * Two bars: index 0 carries the minimum and index 1 the maximum, the same indices the bar
	 * listener maps back.
	 */
	private void setNormMinMax(int min, int max) {
        mHistogramView.setNumBars(2);	
		mHistogramView.setBarValue(0, min);
		mHistogramView.setBarValue(1, max);
	}

    /**
     * With the metaphase view at front this changes the metaphase render description; with the
     * karyotype view at front it changes the KaryState's karyotype settings; if neither test
     * holds, nothing is applied. The resource string is the label passed to apply with the change.
     * The max, gamma, enable and tint setters below follow the same pattern.
     */
    private void setNormalisationMin(final int planeIndex, final int value) {
        if (mFrameTest.isMetaAtFront()) {
            mKH.apply(
                new KTransformer() {
                    public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) {
                        return desc.repNormaliseMin(planeIndex, value);
                    }
                }, mResBundle.getString("normLo"));
        } else if (mFrameTest.isKaryAtFront()) {
			mKH.apply(
				new KTransformer() {
                    public KaryState doTransState(KaryState ks) {
						return ks.repKaryNormaliseMin(planeIndex, value);
					}
				}, mResBundle.getString("normLo"));
		}
    }

    private void setNormalisationMax(final int planeIndex, final int value) {
        if (mFrameTest.isMetaAtFront()) {
            mKH.apply(
                new KTransformer() {
                    public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) {
                        return desc.repNormaliseMax(planeIndex, value);
                    }
                }, mResBundle.getString("normHi"));
        } else if (mFrameTest.isKaryAtFront()) {
			mKH.apply(
				new KTransformer() {
                    public KaryState doTransState(KaryState ks) {
						return ks.repKaryNormaliseMax(planeIndex, value);
					}
				}, mResBundle.getString("normHi"));
		}
    }

    /**
     * Same two-way dispatch as the normalisation setters, applied to the gamma value from the
     * spinner.
     */
    private void setGamma(final int planeIndex, final double value) {
        if (mFrameTest.isMetaAtFront()) {
            mKH.apply(
                new KTransformer() {
                    public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) {
                        return desc.repGamma(planeIndex, value);
                    }
                }, mResBundle.getString("gamma"));
        } else if (mFrameTest.isKaryAtFront()) {
			mKH.apply(
				new KTransformer() {
                    public KaryState doTransState(KaryState ks) {
						return ks.repKaryGamma(planeIndex, value);
					}
				}, mResBundle.getString("gamma"));
		}
    }

    private void setPlaneEnabled(final int planeIndex, final boolean enabled) {
        if (mFrameTest.isMetaAtFront()) {
            mKH.apply(
                new KTransformer() {
                    public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) {
                        return desc.repEnable(planeIndex, enabled);
                    }
                }, mResBundle.getString("planeEnable"));
        } else if (mFrameTest.isKaryAtFront()) {
			mKH.apply(
				new KTransformer() {
                    public KaryState doTransState(KaryState ks) {
						return ks.repKaryEnablePlane(planeIndex, enabled);
					}
				}, mResBundle.getString("planeEnable"));
		}
    }

    /**
     * Reached from the swatch callback, with the same dispatch as the other setters applied to the
     * picked colour.
     */
    private void setKaryPlaneTint(final int planeIndex, final Color tint) {
		if (mFrameTest.isMetaAtFront()) {
			mKH.apply(
				new KTransformer() {
                    public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc) {
                        return desc.repTint(planeIndex, tint);
					}
				}, mResBundle.getString("plane.tint.undo"));
		} else if (mFrameTest.isKaryAtFront()) {
			mKH.apply(
				new KTransformer() {
                    public KaryState doTransState(KaryState ks) {
						return ks.repKaryPlaneTint(planeIndex, tint);
					}
				}, mResBundle.getString("plane.tint.undo"));
		}
	}

	/**
	 * Because the front flag is part of update's cache key, this call refreshes the row after a
	 * switch even when the image and description are unchanged.
	 */
	public void changeFrontWindow() {
		if (mKH != null)
			update(mKH, null);
	}
    
	
    /**
     * Detaches from the handle first so no later notification reaches the fields nulled below. It
     * then removes the two stored action listeners, disposes the histogram view and removes every
     * child component.
     */
    public void dispose() {
		if (mKH != null)
			mKH.deleteObserver(this);
        
        mCheckBox.removeActionListener(mPlaneCheckAL);
		mEnhancementComboBox.removeActionListener(mEnhancementAL);
        if (mHistogramView != null) {
            mHistogramView.dispose();
        }
        
		removeAll();
        mKH = null;
        mFrameTest = null;
        mResBundle = null;
        mLastRenderImage = null;
        mLastRenderDesc = null;
        mCheckBox = null;
        mEnhancementComboBox = null;
        mHistogramView = null;
        mEnhancementAL = null;
        mPlaneCheckAL = null;
	}
}
