/*
 * Lets the user set each image plane's lower and upper normalisation points and filter in a
 * histogram dialog, then returns a state with the results. The starting values come from one of
 * three modes: the current render description, preferences saved earlier, or defaults. Before the
 * dialog opens, each plane's starting values are pushed through the KaryHandle. While the dialog
 * is open, PlaneAdjuster and FilterChangeListener push each edit through the same handle. On
 * confirm, the final values are laid over the state passed in and, in saved mode, stored to
 * preferences.
 */
package uk.co.zentebex.karyotyper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import uk.co.zentebex.component.HistogramDialog;
import uk.co.zentebex.component.HistogramView;
import uk.co.zentebex.image.Histogram;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

public class NormaliseDlg
{
	private static final String CLASS_NAME = NormaliseDlg.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * These values select where open takes each plane's starting normalisation from.
	 */
	public static final int kModeUseCurrentNormalisation 	= 0;
	public static final int kModeUseSavedNormalisation 		= 1;
	public static final int kModeUseDefaultNormalisation 	= 2;

	private static class PlaneAdjuster implements HistogramView.BarChangeEvent
	{
		private int 		mPlaneIndex;
		private KaryHandle mKH;

		private PlaneAdjuster(KaryHandle kh, int planeIndex)
		{
			mKH = kh;
			mPlaneIndex = planeIndex;
		}

		@Override
		public void updateBar(final int barIndex, final int value, HistogramView histo)
		{
			mKH.apply(new KTransformer()
				{
					@Override
					public KaryState doTransState(KaryState ks)
					{
						RenderImageDesc desc = ks.getRenderDesc();
						// Bar index 0 sets the plane's lower normalisation point; any other index
						// sets its upper point.
						desc = (barIndex == 0) ? desc.repNormaliseMin(mPlaneIndex, value) : desc.repNormaliseMax(mPlaneIndex, value);
						return ks.repRenderDesc(desc);
					}
				});
		}
	}

	private static class FilterChangeListener implements ActionListener
	{
		private KaryHandle	mKH;
		private int		mPlaneIndex;

		FilterChangeListener(KaryHandle kh, int planeIndex)
		{
			mKH = kh;
			mPlaneIndex = planeIndex;
		}

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			// The event source is assumed to be the plane's filter combo, and its selected index
			// is used as the filter index.
			JComboBox combo = (JComboBox)e.getSource();
			final int filterIndex = combo.getSelectedIndex();
			mKH.apply(new KTransformer()
			{
				@Override
				public JKEState doTransKEState(JKEState kes)
				{
					return kes.repFilter(mPlaneIndex, filterIndex);
				}
			});
		}
	}

	public static KaryState open(JFrame frame, KaryHandle kh, KaryState ks, ResourceBundle resBundle, int mode)
	{
		RenderImageDesc desc  = ks.getRenderDesc();
		RenderImage    image = ks.getMetaphaseImage();
		int numPlanes = image.getNumPlanes();
		HistogramDialog.PlaneData[] planes = new HistogramDialog.PlaneData[numPlanes];
		// A sense of 0 counts as low background; saved normalisation keys are split by sense so
		// the two kinds of image keep separate values.
		boolean isBackLo = (ks.getKEState().getAnalysisImageSense() == 0);
		// Restore saved normalisation points, stored as pixel fractions per background sense
		Preferences prefs = ApplicationSettings.getPrefs();
		float lastLowerFrac = (mode == kModeUseSavedNormalisation) ? prefs.getFloat(isBackLo ? "lowerNorm.backlo" : "lowerNorm.backhi", 0.00F) : 0;
		float lastUpperFrac = (mode == kModeUseSavedNormalisation) ? prefs.getFloat(isBackLo ? "upperNorm.backlo" : "upperNorm.backhi", 0.00F) : 0;
		int[] lastFilterIndexes = new int[numPlanes];

		for (int i = 0; i < numPlanes; i++)
		{
			// -1 means there is no baseline for the save comparison later. It stays -1 only when a
			// stored ID is negative, or positive and equal to the current filter's ID.
			lastFilterIndexes[i] = -1;
			
			if (mode == kModeUseSavedNormalisation && prefs.get("filter" + i, null) != null)
			{
				int lastFilterID = prefs.getInt("filter" + i, -1); 
				int curFilterIndex = ks.getKEState().getPlaneFilterIndex(i);
				int curFilterID = JKEState.getFilterID(curFilterIndex);
				logger.info("plane" + i + " filter: " + curFilterIndex + " (" + curFilterID + ")");
				// A positive stored ID that differs from the current filter is mapped back to an
				// index. A stored ID of 0 gives index 0.
				if (lastFilterID > 0 && lastFilterID != curFilterID)
				{
					lastFilterIndexes[i] = JKEState.getFilterIndexFromID(lastFilterID);
					logger.info("restore saved filter: " + lastFilterIndexes[i] + " (" + lastFilterID + ")");
				}
				else if (lastFilterID == 0)
					lastFilterIndexes[i] = 0;
			}
			else
				lastFilterIndexes[i] = 0;

			Histogram hist = image.getHistogram(i);
			
			int lowerNorm = 0;
			int upperNorm = 255;
	
			switch(mode)
			{
			case kModeUseCurrentNormalisation:
				lowerNorm = desc.getPlaneNormMin(i);
				upperNorm = desc.getPlaneNormMax(i);
				break;

			case kModeUseSavedNormalisation:
				// Stored fractions are turned back into pixel values through this image's own
				// histogram, so the same share of pixels is cut off on a different image.
				lowerNorm = hist.getPixelWithFractionBelow(lastLowerFrac);
				upperNorm = hist.getPixelWithFractionAbove(lastUpperFrac);
				break;

			case kModeUseDefaultNormalisation:
			default:
				lowerNorm = 0;
				// An upper point of -1 is passed unchanged to repNormaliseMax and to the dialog,
				// which decide what it means.
				upperNorm = -1;
				break;
			}

			// Apply the initial filter and normalisation for this plane
			final int planeIndex = i;
			final int lastFilterIndex = lastFilterIndexes[i];
			final int l = lowerNorm, u = upperNorm;
			// This runs before the dialog opens, so the handle's state shows the starting filter
			// and normalisation while the user edits.
			kh.apply(new KTransformer()
				{
					@Override
					public JKEState doTransKEState(JKEState kes)
					{
						return kes.repFilter(planeIndex, lastFilterIndex);
					}
					@Override
					public RenderImageDesc doTransRenderImageDesc(RenderImageDesc desc)
					{
						desc = desc.repNormaliseMin(planeIndex, l);
						return desc.repNormaliseMax(planeIndex, u);
					}
				});

			planes[i] = new HistogramDialog.PlaneData(
				hist,
				lowerNorm,
				upperNorm,
				desc.getPlaneTint(i),
				new PlaneAdjuster(kh, i),
				lastFilterIndexes[i],
				new NormaliseDlg.FilterChangeListener(kh, i));
		}

		String[] filterNames = JKEState.getFilterNames(resBundle);

		HistogramDialog.Normalisation[] norm = HistogramDialog.open(planes, filterNames, frame, resBundle);
		// On cancel the caller's state comes back unchanged. Edits already applied through the
		// handle during the dialog are not rolled back here.
		if (norm == null)
			return ks;
		
		// Copy new normalisation points & filters to KaryState
		JKEState kes = ks.getKEState();
		// Results are applied to the desc and KE state read at the start, not to the handle's
		// state, so the dialog's final values replace any live edits.
		for (int i = 0; i < numPlanes; i++)
		{
			desc = desc.repNormaliseMin(i, norm[i].getLower());
			desc = desc.repNormaliseMax(i, norm[i].getUpper());
			kes = kes.repFilter(i, norm[i].getFilterIndex());
		}

		// Save normalisation points as a fraction of pixels below/above lower/upper norms.
		if (mode == kModeUseSavedNormalisation)
		{
			// Only plane0's normalisation data is saved, hence only plane0 is tested for a change
			if (norm[0].isNormChanged())
			{
				logger.info("plane 0 normalisation changed");
				// If either stored key is missing, both fractions are written. Otherwise each is
				// written only when it differs from the value loaded at the start.
				boolean haveSavedValues = (prefs.get(isBackLo ? "lowerNorm.backlo" : "lowerNorm.backhi", null) != null && prefs.get(isBackLo ? "upperNorm.backlo" : "upperNorm.backhi", null) != null);
				Histogram hist = image.getHistogram(0);
				float fracBelowLower = (float)hist.GetFractionBelow(norm[0].getLower());
				float fracAboveUpper = (float)hist.GetFractionAbove(norm[0].getUpper());
				if (! haveSavedValues || lastLowerFrac != fracBelowLower)
				{
					// For example, a fraction of 0.015 is logged as 1.5%.
					logger.info("save lower norm " + norm[0].getLower() + " = " + (fracBelowLower * 100) + "%");
					prefs.putFloat(isBackLo ? "lowerNorm.backlo" : "lowerNorm.backhi", fracBelowLower);
				}
				if (! haveSavedValues || lastUpperFrac != fracAboveUpper)
				{
					logger.info("save upper norm " + norm[0].getUpper() + " = " + (fracAboveUpper * 100) + "%");
					prefs.putFloat(isBackLo ? "upperNorm.backlo" : "upperNorm.backhi", fracAboveUpper);
				}
			}

			// Persist filters associated with each plane
			for (int i = 0; i < numPlanes; i++)
			{
				// A -1 entry has no baseline, so the filter ID is always written. Otherwise it is
				// written only when the chosen index differs from the starting one.
				boolean haveSaved = (lastFilterIndexes[i] >= 0);
				int filterIndex = norm[i].getFilterIndex();
				if (! haveSaved || lastFilterIndexes[i] != filterIndex)
				{
					int filterID = JKEState.getFilterID(filterIndex);
					logger.info("save filter: " + filterID);
					prefs.putInt("filter" + i, filterID);
				}
			}
		}

		// The rebuilt state is returned to the caller rather than applied through the handle.
		ks = ks.repKEState(kes);
		return ks.repRenderDesc(desc);
	}
}
