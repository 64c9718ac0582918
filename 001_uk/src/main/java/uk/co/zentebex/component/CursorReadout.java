/*
 * Shows a cursor position and the pixel value under it in two optional labels: the position on the
 * left, right-aligned, and the value on the right. Values show in decimal, or in lowercase hex
 * with an "h" suffix when hex mode is on. A multi-channel value shows as a bracketed,
 * comma-separated list. A negative value, or a negative first element, blanks the value label.
 * setValueWidth resizes the value label for a channel count, using the font metrics captured at
 * construction.
 */
package uk.co.zentebex.component;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CursorReadout extends JPanel
{
    /**
     * Null unless the constructor asked for it; every method checks before use.
     */
    private JLabel mPos;
    /**
     * Null unless the constructor asked for it, so value calls then do nothing.
     */
    private JLabel mValue;
    private boolean mHexMode;
    /**
     * Holds the value label's metrics when that label exists, otherwise the position label's, and
     * null when neither was requested.
     */
    private FontMetrics mFontMetrics;

    public CursorReadout(int height, boolean displayPos, boolean displayValue,
            boolean hexMode)
    {
        mHexMode = hexMode;
        if (displayPos) {
            mPos = new JLabel();
            mPos.setHorizontalAlignment(JLabel.RIGHT);
        }
        if (displayValue) {
            mValue = new JLabel();
            mValue.setHorizontalAlignment(JLabel.LEFT);
        }
        setLayout(new BorderLayout());
        if (displayPos) {
            add(mPos, BorderLayout.WEST);
            mFontMetrics = mPos.getFontMetrics(mPos.getFont());
            // Sized from the sample text "(888,888) ", so coordinates of up to three digits each
            // fit.
            int posWidth = mFontMetrics.stringWidth("(888,888) ");
            mPos.setPreferredSize(new Dimension(posWidth, height));
        }
        if (displayValue) {
            add(mValue, BorderLayout.EAST);
            mFontMetrics = mValue.getFontMetrics(mValue.getFont());
            // Sized from "FFFh" in hex mode or "255" in decimal, the widest text expected for a
            // single value.
            int valueWidth = mFontMetrics.stringWidth(hexMode ? "FFFh" : "255");
            mValue.setPreferredSize(new Dimension(valueWidth, height));
        }
    }

    public void setHexMode(boolean hexMode)
    {
        // Affects only later display and setValueWidth calls; the text already shown and the
        // current width stay as they are.
        mHexMode = hexMode;
    }

    public void display(Point pos, int[] pixval)
    {
        if (pixval != null && pixval.length < 2) {
            // A one-element array goes to the scalar overload, so it shows without brackets.
            display(pos, pixval[0]);
            return;
        }
        // A null position leaves the previous position text in place.
        if (pos != null && mPos != null) {
            mPos.setText("(" + pos.x + "," + pos.y + ") ");
        }
        if (pixval != null && mValue != null) {
            // Only the first element's sign is checked; for example {10, 255} shows "[10,255]" in
            // decimal and "[ah,ffh]" in hex.
            if (pixval[0] >= 0) {
                StringBuilder pixDisplay = new StringBuilder();
                pixDisplay.append("[");
                for (int i = 0; i < pixval.length; i++) {
                    if (mHexMode) {
                        pixDisplay.append(Integer.toString(pixval[i], 16)).append("h");
                    } else {
                        pixDisplay.append(pixval[i]);
                    }
                    if (i < pixval.length - 1) {
                        pixDisplay.append(",");
                    }
                }
                pixDisplay.append("]");
                mValue.setText(pixDisplay.toString());
            } else {
                mValue.setText("");
            }
        }
    }

    public void display(Point pos, int pixval)
    {
        if (pos != null && mPos != null) {
            mPos.setText("(" + pos.x + "," + pos.y + ") ");
        }
        if (mValue != null) {
            if (pixval >= 0) {
                // For example 255 shows as "ffh" in hex mode and "255" otherwise.
                mValue.setText(mHexMode ? Integer.toString(pixval, 16) + "h" : pixval + "");
            } else {
                mValue.setText("");
            }
        }
    }

    public void display(int pixval)
    {
        // Passing a null position updates only the value label.
        display(null, pixval);
    }

    public void display(int[] pixval)
    {
        display(null, pixval);
    }

    public void blank()
    {
        if (mPos != null) {
            mPos.setText("");
        }
        if (mValue != null) {
            mValue.setText("");
        }
    }

    public void setValueWidth(int numValues)
    {
        if (mValue != null) {
            Dimension size = mValue.getPreferredSize();
            if (numValues > 1) {
                // For three decimal values the width is that of "[]" plus three times that of
                // "255,"; the height is kept from the current preferred size.
                size.width = mFontMetrics.stringWidth("[]") + numValues*mFontMetrics.stringWidth(mHexMode ? "FFFh," : "255,");
            }
            else {
                size.width = mFontMetrics.stringWidth(mHexMode ? "FFFh" : "255");
            }
            mValue.setPreferredSize(size);
        }
    }
}
