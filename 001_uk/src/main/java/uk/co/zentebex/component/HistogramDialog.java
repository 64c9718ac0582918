/*
 * Runs a modal dialog for adjusting normalisation on each image plane. open builds a JDialog and
 * places a HistogramDialog panel in it, with one row per PlaneData: a two-bar histogram view
 * tinted for that plane, plus a filter combo box when filter names are given. open then blocks in
 * setVisible until the dialog is disposed. Bar moves and filter changes reach the caller's
 * listeners while the dialog is open. After closing, getNormalisation returns one Normalisation
 * per plane if OK was pressed, or null on Cancel or window close.
 */
package uk.co.zentebex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import uk.co.zentebex.image.Histogram;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.util.Util;

public class HistogramDialog extends JPanel
{
    private JDialog mDlg;
    private PlaneData mInitialPlaneData[];
    private PlaneItems mPlaneItems[];
    private boolean mOK;

    /**
     * Caller-supplied inputs for one plane; a negative initial upper value means no initial bars
     * are set and Default falls back to the histogram's min and max pixel.
     */
    public static class PlaneData
    {
        private Histogram mHist;
        private int mInitLower;
        private int mInitUpper;
        private Color mTint;
        /**
         * Listener given to the histogram view and also called directly by the Default button.
         */
        private HistogramView.BarChangeEvent mBarChange;
        private int mInitFilterIndex;
        /**
         * Attached to the plane's combo box, so it only fires when filter names were supplied.
         */
        private ActionListener mFilterChange;

        public PlaneData(Histogram hist, int initLower, int initUpper,
                Color tint, HistogramView.BarChangeEvent barChange, int initFilterIndex,
                ActionListener filterChange)
        {
            mHist = hist;
            mInitLower = initLower;
            mInitUpper = initUpper;
            mTint = tint;
            mBarChange = barChange;
            mInitFilterIndex = initFilterIndex;
            mFilterChange = filterChange;
        }

        public HistogramView.BarChangeEvent getBarChange()
        {
            return mBarChange;
        }

        public int getLower()
        {
            return mInitLower;
        }

        public int getUpper()
        {
            return mInitUpper;
        }

        public Color getTint()
        {
            return mTint;
        }
    }

    /**
     * Result for one plane, read from its histogram view once OK has been pressed.
     */
    public static class Normalisation
    {
        private int mLower;
        private int mUpper;
        private int mFilterIndex;
        /**
         * Copied from the view's changed flag, which the Default button clears.
         */
        private boolean mIsNormChanged;

        public Normalisation(int lower, int upper, int filterIndex,
                boolean isNormChanged)
        {
            mLower = lower;
            mUpper = upper;
            mFilterIndex = filterIndex;
            mIsNormChanged = isNormChanged;
        }

        public int getLower()
        {
            return mLower;
        }

        public int getUpper()
        {
            return mUpper;
        }

        public int getFilterIndex()
        {
            return mFilterIndex;
        }

        public boolean isNormChanged()
        {
            return mIsNormChanged;
        }
    }

    /**
     * Returns an array in the same order as planes, or null if OK was not pressed.
     */
    public static Normalisation[] open(final PlaneData planes[],
            String filterNames[], JFrame frame, ResourceBundle resBundle)
    {
        //Create dialog object
        final JDialog d = new JDialog(frame, resBundle.getString("normalisationTitle"), true);
        d.setModal(true);
        // Closing the window disposes the dialog without setting the OK flag, which has the same
        // effect as Cancel.
        d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        d.setLocation(200, 200);
        //Create histogram panel with reference to dialog
        HistogramDialog histoDlg = new HistogramDialog(planes, filterNames, d, resBundle);
        //Link dialog panel with dialog object
        d.getContentPane().add(histoDlg);
        d.pack();
        d.setResizable(true);
        //Centre the dialog window
        Util.centreDialog(d);
        //Launch dialog modally
        d.setVisible(true);
        //Pass back the chosen normalisation
        return histoDlg.getNormalisation();
    }

    private HistogramDialog(final PlaneData planes[], String filterNames[],
            JDialog d, ResourceBundle resBundle)
    {
        mInitialPlaneData = planes;
        mDlg = d;
        mOK = false;
        setLayout(new BorderLayout());

        // Make a grid panel for the upper area and add it to the center of the dialog
        JPanel upperPanel = new JPanel();
        // One grid row per plane, each given an equal share of the height.
        upperPanel.setLayout(new GridLayout(planes.length, 1));
        add(upperPanel, BorderLayout.CENTER);

        mPlaneItems = new PlaneItems[planes.length];
        for (int i = 0; i<planes.length; i++) {
            mPlaneItems[i] = new PlaneItems(planes[i], filterNames);
            JPanel p = new JPanel();
            p.setLayout(new BorderLayout());
            upperPanel.add(p);
            p.add(mPlaneItems[i].getHistoView(), BorderLayout.WEST);
            // The combo box exists only when filter names were given, so some rows hold just the
            // histogram.
            if (mPlaneItems[i].getEnhanceBox() != null) {
                p.add(mPlaneItems[i].getEnhanceBox(), BorderLayout.EAST);
            }
        }

        JPanel lowerPanel = new JPanel();
        add(lowerPanel, BorderLayout.SOUTH);
        lowerPanel.setLayout(new GridLayout(1, 3, 10, 10));
        JButton cancelbut = null, defaultbut = null, okbut = null;
        lowerPanel.add(cancelbut = new JButton(STString.getWord("Cancel")));
        lowerPanel.add(defaultbut = new JButton(STString.getWord("Default")));
        lowerPanel.add(okbut = new JButton(STString.getWord("OK")));

        okbut.addActionListener(new ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The buttons only dispose the dialog and set the flag; the results are read by
                // getNormalisation once open resumes.
                mDlg.dispose();
                mOK = true;
            }
        });
        cancelbut.addActionListener(new ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                mDlg.dispose();
                mOK = false;
            }
        });
        defaultbut.addActionListener(new ActionListener () {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Resets each plane's bars to its initial values when upper is non-negative,
                // otherwise to the histogram's min and max pixel. The filter selection is not
                // reset.
                for (int i = 0; i < planes.length; i++) {
                    HistogramView histoView = mPlaneItems[i].getHistoView();
                    // Reset the bar values
                    int lower, upper;
                    if (planes[i].mInitUpper >= 0) {
                        lower = planes[i].mInitLower;
                        upper = planes[i].mInitUpper;
                    } else {
                        lower = planes[i].mHist.getMinPixel(true);
                        upper = planes[i].mHist.getMaxPixel(true);
                    }
                    histoView.setBarValue(HistogramView.BarChangeEvent.kLowerNormaliseBar, lower);
                    histoView.setBarValue(HistogramView.BarChangeEvent.kUpperNormaliseBar, upper);
                    // The bar listener is also called directly, so the caller sees the reset
                    // values.
                    planes[i].getBarChange().updateBar(HistogramView.BarChangeEvent.kLowerNormaliseBar, lower, histoView);
                    planes[i].getBarChange().updateBar(HistogramView.BarChangeEvent.kUpperNormaliseBar, upper, histoView);
                    // Clearing the flag means a reset plane reports no change unless its bars are
                    // moved again.
                    histoView.clearNormChangedFlag();
                }
            }
        });
        // Pressing Enter triggers OK.
        d.getRootPane().setDefaultButton(okbut);
        d.pack();
    }

    private Normalisation[] getNormalisation()
    {
        // Gives meaningful values only after the dialog has closed; before that the flag is still
        // false.
        if (mOK) {
            Normalisation norm[] = new Normalisation[mPlaneItems.length];
            for (int i = 0; i < mPlaneItems.length; i++) {
                HistogramView histoView = mPlaneItems[i].getHistoView();
                boolean isNormChanged = histoView.isNormChanged();
                norm[i] = new Normalisation(histoView.getBarValue(HistogramView.BarChangeEvent.kLowerNormaliseBar),
                        histoView.getBarValue(HistogramView.BarChangeEvent.kUpperNormaliseBar), mPlaneItems[i].getEnhanceIndex(),
                        isNormChanged);
            }
            return norm;
        } else {
            return null;
        }
    }

    private static class PlaneItems
    {
        private HistogramView mHistoView = new HistogramView(256);
        private JComboBox mEnhanceBox;
        public PlaneItems(PlaneData pd, String filterNames[])
        {
            mHistoView.setNumBars(2);
            mHistoView.useXScale(false);
            mHistoView.useYScale(false);
            mHistoView.displayResidues(true);
            mHistoView.setGreyBar(false);
            mHistoView.setForeground(pd.mTint);
            mHistoView.setHistogram(pd.mHist);
            // With a negative upper value the bars keep the view's own starting positions.
            if (pd.mInitUpper >= 0 ) {
               mHistoView.setBarValue(HistogramView.BarChangeEvent.kLowerNormaliseBar, pd.mInitLower);
               mHistoView.setBarValue(HistogramView.BarChangeEvent.kUpperNormaliseBar, pd.mInitUpper);
            }
            // The listener is attached after the initial bar values are set, so setting them up is
            // done before any caller listener is registered.
            mHistoView.setBarChangeListener(pd.mBarChange);
            if (filterNames != null && filterNames.length > 0) {
                mEnhanceBox = new JComboBox(filterNames);
                // The initial index is selected before the listener is added, so setting it up
                // does not call the caller's filter handler.
                mEnhanceBox.setSelectedIndex(pd.mInitFilterIndex);
                mEnhanceBox.addActionListener(pd.mFilterChange);
            }
        }
        public HistogramView getHistoView()
        {
            return mHistoView;
        }
        public JComboBox getEnhanceBox()
        {
            return mEnhanceBox;
        }
        public int getEnhanceIndex()
        {
            // Index 0 is reported when the plane has no combo box.
            return mEnhanceBox != null ? mEnhanceBox.getSelectedIndex() : 0;
        }
    }
}
