package uk.co.zentebex.image;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.logging.Logger;

/** Lookup table to convert a grey-scale plane into a range [0-255]
 * per colour channel.
 *
*/

public class PlaneLUT
	implements Cloneable, Serializable
{
	private static final String
		CLASS_NAME = PlaneLUT.class.getName();

    private static final Logger
        logger = Logger.getLogger (PlaneLUT.CLASS_NAME);

	/** Try to use this many bits of sample value.
	 */
    private static final int
        TARGET_BIT_DEPTH = 8;

	/** The number of entries in the look up table.
	 */
	private static final int
		LUT_SIZE = 1 << TARGET_BIT_DEPTH;







	/** Construct a new PlaneLUT with the given values.
	 *
	 *  The normMin, normMax values are used to expand the
	 *  values of the grey-scale plane to cover the range [0-255].
	 */
	public PlaneLUT (Color darkColor, Color brightColor,
					 boolean enabled,
					 int normMin, int normMax, double gamma)
	{
		mEnabled = enabled;
		// A null colour for either end becomes opaque black.
		mDarkColor = null == darkColor ? Color.black.getRGB () : darkColor.getRGB();
		mBrightColor = null == brightColor ? Color.black.getRGB() : brightColor.getRGB();
		mNormMin = normMin;
		mNormMax = normMax;
		mGamma = gamma;
		mIsLUTValid = false;
		mLUT = new int[LUT_SIZE];

		// Built at once, so a new LUT is valid before its first lookup.
		buildLUT();
	}

	/**
	 * The next lookup, lut or normRangeBitShift call rebuilds the table.
	 */
	public void forceRecalculate()
	{
		mIsLUTValid = false;
	}

	/** Helper function to bounds check values.
	 */
	private int rangeBound (int val, int low, int high)
	{
		if (val < low)	return low;
		if (val > high) return high;
		return val;
	}


	/** (Re)build the LUT based on the normalisation range and the colour range.
	 */
	private void buildLUT ()
	{
		int
			normRange = (mNormMax - mNormMin > 0) ? (mNormMax - mNormMin) : (mNormMin - mNormMax),
			normMin,
			normMax,
			brightColor,
			darkColor;

		// A reversed range swaps the colours, so the ramp runs bright to dark.
		if (mNormMin <= mNormMax) {
			// Forward ramp
			normMin     = mNormMin;
			normMax     = mNormMax;
			brightColor = mBrightColor;
			darkColor   = mDarkColor;
		} else {
			// Reverse ramp (swapped bright & dark)
			normMin     = mNormMax;
			normMax     = mNormMin;
			brightColor = mDarkColor;
			darkColor   = mBrightColor;
		}
		// Fit samples up to normMax into TARGET_BIT_DEPTH bits.
		int bitLen = bitLength (normMax);
		// Samples are shifted right by this before indexing. A maximum of 1000 needs 10 bits, so
		// the shift is 2 and sample 600 reads entry 150.
		if (bitLen > TARGET_BIT_DEPTH) {
			// Normalisation range is wider; adjust accordingly
			// when looking up a sample.
			mNormRangeBitShift = bitLen - TARGET_BIT_DEPTH;
		} else {
			// The normalisation range fits.
			mNormRangeBitShift = 0;
		}
		int index = 0;
		// Zero range gives a step at normMin: samples below it are dark, the rest bright.
		if (normRange == 0) {
			// Just build a step function between bright and dark colours.
			for (index = 0; index < LUT_SIZE; ++index) {
				if (mEnabled) {
					mLUT[index] = (index << mNormRangeBitShift) < normMin ? darkColor : brightColor;
				} else {
					mLUT[index] = 0xff000000;
				}
			}
		} else {
			assert normRange > 0;
			int
				redDark     = (darkColor   >> 16) & 0xff,
				redBright   = (brightColor >> 16) & 0xff,
				greenDark   = (darkColor   >>  8) & 0xff,
				greenBright = (brightColor >>  8) & 0xff,
				blueDark    = (darkColor   >>  0) & 0xff,
				blueBright  = (brightColor >>  0) & 0xff;

			for (index = 0; index < LUT_SIZE; ++index) {
				if (mEnabled) {
					int value = index << mNormRangeBitShift;
					if (value <= normMin) {
						mLUT[index] = darkColor;
					} else if (value >= normMax) {
						mLUT[index] = brightColor;
					} else {
						int sample = value - normMin;
						// Integer interpolation. With dark red 0, bright red 255, normMin 10 and
						// normMax 110, index 60 gives 255*50/100 = 127.
						int r = redDark   + (redBright   - redDark)   * sample / normRange;
						r = rangeBound (r, 0, 255);
						// A negative gamma applies the curve to the inverted channel.
						double dGamma = (mGamma<0) ? 1/-mGamma : 1/mGamma; 
						if (mGamma < 0) r = 255 - r;
						r = (int)(Math.pow (r / 255.0, dGamma) * 255.0);
						if (mGamma < 0) r = 255 - r;

						int g = greenDark + (greenBright - greenDark) * sample / normRange;
						g = rangeBound (g, 0, 255);
						if (mGamma < 0) g = 255 - g;
						g = (int)(Math.pow (g / 255.0, dGamma) * 255.0);
						if (mGamma < 0) g = 255 - g;

						int b = blueDark  + (blueBright  - blueDark)  * sample / normRange;
						b = rangeBound (b, 0, 255);
						if (mGamma < 0) b = 255 - b;
						b = (int)(Math.pow (b / 255.0, dGamma) * 255.0);
						if (mGamma < 0) b = 255 - b;


						r = rangeBound (r, 0, 255);
						g = rangeBound (g, 0, 255);
						b = rangeBound (b, 0, 255);
						// Entries are always fully opaque ARGB.
						mLUT[index] = (0xff << 24) | (r << 16) | (g << 8) | (b << 0);
					}
				} else { // disabled
					// A disabled LUT maps every sample to opaque black.
					mLUT[index] = 0xff000000;
				}
			}
		}
		mIsLUTValid = true;
	}


	/** Return the enabled status of the LUT.
	 */
    public boolean isEnabled ()
	{
		return mEnabled;
	}

	/** Set the enabled status.
	 */
	public void setEnabled (boolean enabled)
	{
		if (enabled != mEnabled) {
			mEnabled = enabled;
			mIsLUTValid = false;
		}
	}

	/** Get the normalisation range minimum.
	 */
    public int getNormalisationMin()
	{
		return mNormMin;
	}

	/** Get the normalisation range maximum.
	 */
    public int getNormalisationMax()
	{
		return mNormMax;
	}

	/** Set the normalisation range minimum.
	 */
    public void setNormalisationMin (int normMin)
	{
		if (mNormMin != normMin) {
			mNormMin = normMin;
			mIsLUTValid = false;
		}
	}

	/** Set the normalisation range maximum.
	 */
    public void setNormalisationMax (int normMax)
	{
		if (mNormMax != normMax) {
			mNormMax = normMax;
			mIsLUTValid = false;
		}
	}

	/** Return the current 'dark' colour.
	 */
	public Color getDarkColor()
	{
		return new Color (mDarkColor);
	}

	public Color getBrightColor()
	{
		return new Color (mBrightColor);
	}

	/** Set dark and bright colors.
	 *  If either color is set to null, the previous
	 *  color remains unchanged.
	 */
	public void setColors (Color darkColor, Color brightColor)
	{
		// The table is invalidated only when a colour actually changes.
		int oldDarkColor = mDarkColor;
		if (null != darkColor) {
			mDarkColor = darkColor.getRGB();
			if (oldDarkColor != darkColor.getRGB())
				mIsLUTValid = false;
		}
		int oldBrightColor = mBrightColor;
		if (null != brightColor) {
			mBrightColor = brightColor.getRGB();
			if (oldBrightColor != brightColor.getRGB())
				mIsLUTValid = false;
		}
	}

	//
	//	Helper for building normalisation range.
	//
	private int bitLength (int val)
	{
		int len;
		// The unsigned shift makes negative values end after 32 steps. 0 gives 0 and 255 gives 8.
		for (len = 0; val != 0; val = val >>> 1)
			len++;
		return len;
	}



    /**
     * Caps logging: 19 messages, then one notice that reporting is suppressed.
     */
    private int
		mReportedErrors = 0;

    private boolean
		mEnabled;

	private int
		mDarkColor,
		mBrightColor,
		mNormMin,
		mNormMax;

	private double
		mGamma;

	private transient int
		mNormRangeBitShift;

	private transient int[]
		mLUT;

	private transient boolean
		mIsLUTValid;

	/** Lookup a sample value.
	 *
	 * @return ARGB colour representation of the sample value.
	 */
	public int lookup (int sample)
	{
		if (!mIsLUTValid)
			buildLUT();

		// A negative sample, or one past the table after shifting, yields 0.
		if (sample < 0 || ((sample >> mNormRangeBitShift) >= mLUT.length)) {
			if (++mReportedErrors < 20) {
				logger.info ("PlaneLUT.lookup invalid sample value: " + sample);
			}
			if (mReportedErrors == 20)
				logger.info ("PlaneLUT.lookup error reporting suppressed");
			return 0;
		} else {
			assert sample >= 0 && ((sample >> mNormRangeBitShift) < mLUT.length);
			return mLUT[sample >> mNormRangeBitShift];
		}
	}


	/** Restore the transient table after deserialisation.
	 */
	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		mLUT = new int[LUT_SIZE];
		mIsLUTValid = false;
	}

	/** Access the lookup table.
	 */
    public int[] lut()
	{
		if (!mIsLUTValid)
			buildLUT();

		return mLUT;
	}

	/**
	 * Callers indexing lut() directly must shift samples right by this first.
	 */
	int normRangeBitShift()
	{
		if (!mIsLUTValid)
			buildLUT();

		return mNormRangeBitShift;
	}

	/** Return a useful representation of the current state.
	 */
	@Override
	public String toString()
	{
		return (getClass().getName() +
				(mEnabled ? "[on" : "[off") +
				", dark=" + (new Color (mDarkColor)).toString() +
				", bright=" + (new Color (mBrightColor)).toString() +
				", normMin=" + mNormMin +
				", normMax=" + mNormMax +
                ", gamma=" + mGamma +
				"]");
	}

	/** Make an identical copy of this model.
	 */
	@Override
	public Object clone()
	{
		// The copy rebuilds its table and starts with a zero error count.
		return new PlaneLUT (new Color (mDarkColor), new Color (mBrightColor),
							 mEnabled, mNormMin, mNormMax, mGamma);
	}

}
