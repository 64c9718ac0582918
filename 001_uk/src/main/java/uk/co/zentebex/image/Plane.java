/*
 * Holds one grey-level image slice backed by a short-typed JWlzRectangularImage, plus a name and a
 * counterstain flag. getPixels reads the Woolz samples into a short array on first call and caches
 * it. Min, max and a 256-bin histogram are derived lazily from that array, and every setPixels
 * overload clears these caches. getBufferedImage turns the samples into an 8-bit grey AWT image.
 * joinPlanes stitches several planes into one mosaic, using copyAndScale to rescale each frame's
 * intensities to match the largest frame.
 */
package uk.co.zentebex.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.logging.Logger;

import uk.co.zentebex.kelib.JWlzGreyType;
import uk.co.zentebex.kelib.JWlzObject;
import uk.co.zentebex.kelib.JWlzRectangularImage;
import uk.co.zentebex.util.Util;

/** One slice of an image.
 */
public class Plane
	implements Cloneable
{
	private static final String
		CLASS_NAME = Plane.class.getName();

	static final Logger
		logger = Logger.getLogger (CLASS_NAME);

	private String
		mName;

	private boolean
		mIsCounterstain;

	public Plane (int width, int height, String name)
	{
		// Creates an empty Woolz image; no pixel cache exists until getPixels reads it back.
		mWlzImage = new JWlzRectangularImage (width, height, JWlzGreyType.WLZ_GREY_SHORT);
		mName = name;
		mHistogram = null;
	}

	public Plane (short[] pixels, int width, int height, String name)
	{
		mWlzImage = new JWlzRectangularImage (width, height, JWlzGreyType.WLZ_GREY_SHORT);
		// setPixels keeps this caller's array as the pixel cache, so later writes to that array
		// show through getPixels.
		setPixels (pixels);
		mName = name;
	}

	public Plane (JWlzRectangularImage wlzImage)
	{
		mWlzImage = wlzImage;
		mName = "Woolz Image";
		mHistogram = null;
	}

	Plane (JWlzObject wlzObject)
	{
		mWlzImage = new JWlzRectangularImage (wlzObject);
		mName = "Woolz Image";
		mHistogram = null;
	}

    /** Copy constructor. */
    public Plane (Plane src)
    {
        // Both planes use the same JWlzRectangularImage object; the pixel array and min/max caches
        // start empty and are rebuilt from that image on demand.
        mWlzImage = src.getWlzImage();
        mName = src.getName();
        mHistogram = src.mHistogram;
        mIsCounterstain = src.mIsCounterstain;
    }



	public void setName (String name)
	{
		mName = name;
	}

	public String getName ()
	{
		return mName;
	}

	public void setCounterstain (boolean isCounterstain)
	{
		mIsCounterstain = isCounterstain;
	}

	public boolean isCounterstain ()
	{
		return mIsCounterstain;
	}

	public int getWidth()
	{
		return getWlzImage().getWidth();
	}

	public int getHeight()
	{
		return getWlzImage().getHeight();
	}

	public int setPixels (byte[] pixels)
	{
		mHistogram = null;
		// Byte input doesn't match the short cache, so the cache is dropped and the next getPixels
		// reads the converted samples back from the Woolz image.
		mPixels = null;
		min = null;
		max = null;
		return getWlzImage().SetPixels (pixels);
	}

	public int setPixels (short[] pixels)
	{
		mHistogram = null;
		// Unlike the byte and int overloads, the short array itself becomes the cache.
		mPixels = pixels;
		min = null;
		max = null;
		return getWlzImage().SetPixels (pixels);
	}

	public int setPixels (int[] pixels)
	{
		mHistogram = null;
		mPixels = null;
		min = null;
		max = null;
		return getWlzImage().SetPixels (pixels);
	}

	public short[] getPixels()
	{
		// Sized width*height and filled once, then reused until a setPixels call clears it.
		if (mPixels == null) {
			mPixels = new short[getWlzImage().getWidth() *
							   getWlzImage().getHeight()];
			getWlzImage().GetPixels (mPixels);
		}
		return mPixels;
	}

	public JWlzRectangularImage getWlzImage()
	{
		return mWlzImage;
	}

	public int getMin()
	{
		// A single findMinMax pass fills both bounds, so whichever accessor runs first serves the
		// other too.
		if (min != null) {
			return min;
		} else {
			findMinMax();
			return min;
		}
	}

	public int getMax()
	{
		if (max != null) {
			return max;
		} else {
			findMinMax();
			return max;
		}
	}

	public BufferedImage getBufferedImage()
	{
		short[] shortPixels = getPixels();
		int iWidth = getWidth();
		int iHeight = getHeight();
		byte[] bytePixels = new byte[iWidth*iHeight];
		assert(bytePixels.length >= shortPixels.length);
		// Copy pixels and convert the type.
		for(int j=0; j < shortPixels.length; j++)
		{
			// The cast keeps only each sample's low byte, which the unsigned 8-bit grey colour
			// model below reads as 0..255.
			bytePixels[j] = (byte)shortPixels[j];
		}

        DataBuffer db = new DataBufferByte(bytePixels, bytePixels.length);

        // One band, pixel stride 1, scanline stride equal to the width and band offset 0 give a
        // packed row-major byte layout.
        WritableRaster raster = Raster.createInterleavedRaster(
            db, iWidth, iHeight, iWidth, 1, new int[]{0}, null);

        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        ComponentColorModel cm = new ComponentColorModel(cs, new int[] { 8 },
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

		return new BufferedImage (cm, raster, true, null);
	}


	// Create a new Plane from a selection of source frames, including
	// their position and required rectangular subset.  Essentially
	// the planar equivalent of MultiPlane.joinFrames.
	static Plane joinPlanes (Plane[] frames, Point[] positions,
							 Rectangle[] rois, boolean brightField)
	{
		assert frames.length == positions.length;
		assert frames.length == rois.length;

		Rectangle bounding = null;
		int mainFrameIx = -1;
		int maxArea = 0;

		for (int i = 0; i < frames.length; i++) {
			// Null entries are replaced in the caller's arrays: a null ROI becomes the whole frame
			// and a null position becomes the origin.
			if (rois[i] == null)
				rois[i] = new Rectangle (0, 0,
										 frames[i].getWidth(), frames[i].getHeight());
			if (positions[i] == null)
				positions[i] = new Point (0, 0);
			Rectangle thisRect = new Rectangle (positions[i].x, positions[i].y,
												rois[i].width, rois[i].height);
			// bounding is the union of every placed ROI, so its origin can be non-zero and the
			// output takes that union's size.
			if (bounding == null) {
				bounding = thisRect;
			} else {
				bounding = bounding.union (thisRect);
			}
			int area = thisRect.width * thisRect.height;
			// The strict comparison picks the first of equally large frames; that frame is the
			// intensity reference and gives the result its name.
			if (area > maxArea) {
				maxArea = area;
				mainFrameIx = i;
			}
		}


		// Bright-field images have a light background, so background comes from a high percentile
		// and foreground from a low one; dark-field uses the reverse.
		double backgroundPercentile  = brightField ? 70   : 30;
		double foregroundPercentile  = brightField ?  0.5 : 99.5;

		short[] mainFramePixels = frames[mainFrameIx].getPixels();
		Histogram mainFrameHist = Histogram.newFromPixels (mainFramePixels);
		int mainBackgroundPixel = mainFrameHist.GetPercentilePixel (backgroundPercentile);
		int mainForegroundPixel = mainFrameHist.GetPercentilePixel (foregroundPercentile);

		short[] dstPixels = new short [bounding.width * bounding.height];
		// Pixels that no frame covers keep the reference background level.
		Arrays.fill (dstPixels, (short)mainBackgroundPixel);

		for (int i = 0; i < frames.length; i++) {
			Plane thisFrame = frames[i];
			short[] pixels = i == mainFrameIx ? mainFramePixels : thisFrame.getPixels();
			float m = 1, c = 0;
			if (i != mainFrameIx) {
				Histogram hist = Histogram.newFromPixels (pixels);
				int backgroundPixel = hist.GetPercentilePixel (backgroundPercentile);
				int foregroundPixel = hist.GetPercentilePixel (foregroundPercentile);
				int range = foregroundPixel - backgroundPixel;
				// Maps this frame's background and foreground onto the reference levels. Example:
				// reference 20 and 200, this frame 10 and 100: range 90, m = 180/90 = 2, c = 20 -
				// 2*10 = 0, so sample 55 becomes 110. A zero range keeps m=1, c=0.
				if (range != 0) {
					// foregroundPixel * m + c = mainForegroundPixel
					// backgroundPixel * m + c = mainBackgroundPixel
					m = (float)(mainForegroundPixel - mainBackgroundPixel) / range;
					c = mainBackgroundPixel - m * backgroundPixel;
				}
			} else {
				m = 1;
				c = 0;
			}

			Rectangle srcRect = rois[i];

			// Frames are drawn in array order, so later frames overwrite earlier ones where they
			// overlap; the source stride passed is the full frame width, not the ROI width.
			copyAndScale (dstPixels, bounding,
						  pixels, srcRect,
						  positions[i].x, positions[i].y, frames[i].getWidth(),
						  m, c);
		}

		return new Plane (dstPixels, bounding.width, bounding.height,
		  frames[mainFrameIx].getName());
	}

	static private void copyAndScale (short[] dst, Rectangle bounds,
									  short[] src, Rectangle srcRect,
									  int dstx, int dsty, int srcRowOffset,
									  double m, double c)
	{
		assert dst.length == bounds.width * bounds.height;

		int dstW = bounds.width;
		int srcW = srcRect.width;

		// The index is relative to the bounding origin: with bounds at (-10,0), width 100 and
		// position (5,3), dstIx = 3*100 + 15 = 315.
		int dstIx =  (dsty - bounds.y) * dstW + dstx - bounds.x;
		int srcIx = srcRect.y * srcRowOffset + srcRect.x;

		assert dstIx >= 0 && srcIx >= 0;

		for (int y = 0; y < srcRect.height; y++) {
			System.arraycopy (src, srcIx, dst, dstIx, srcW);
			// Rows are copied first and then rescaled in place. Scaled values are truncated toward
			// zero and clamped to 0..255, while identity-mapped rows keep their original range.
			if (m != 1 || c != 0) {
				for (int x = dstIx; x < dstIx + srcW; x++) {
					int v = (int)(dst[x] * m + c);
					if (v > 255) v = 255;
					if (v < 0) v = 0;
					dst[x] = (short)v;
				}
			}
			dstIx +=  dstW;
			srcIx +=  srcRowOffset;
		}
	}

	@Override
	public String toString ()
	{
		return getClass().getName() + " name: <" + getName() + ">" +
			"[width=" + getWidth() +
				", height=" + getHeight() + "]";
	}


	protected void findMinMax ()
	{
		// Util.findMinMax is read as minimum at index 0 and maximum at index 1.
		int minmax[] = Util.findMinMax (getPixels());
		min = minmax[0];
		max = minmax[1];
	}


	// The lazily calculated range of pixel values.
	private transient Integer
		min,
		max;

	// Lazily calculated.  We don't necessarily want to do this all the
	// time if we don't need it.
	private Histogram
		mHistogram;

	private JWlzRectangularImage
		mWlzImage = null;

	/**
	 * Cache of the Woolz samples; null means getPixels must read them again.
	 */
	private short[]
		mPixels;

	public Histogram getHistogram ()
	{
		// 256 bins over 0..255, built from the cached pixels on first call and discarded by any
		// setPixels.
		if (mHistogram == null)
			mHistogram = new Histogram (getPixels(), 0, 255, 256);
		return mHistogram;
	}

}
