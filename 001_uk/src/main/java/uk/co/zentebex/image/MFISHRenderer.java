package uk.co.zentebex.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.logging.Logger;

import uk.co.zentebex.kelib.JWlzRectangularImage;
import uk.co.zentebex.mfish.MFISHConfig;

/**
 * Turns an M-FISH class-encoded image into ARGB pixels through an indexed colour table, optionally
 * modulated by the counterstain plane so that banding stays visible.
 */
public class MFISHRenderer {
	private static final String CLASS_NAME = MFISHRenderer.class.getName();	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	private IndexColorModel mColorModel;

	/**
	 * Builds the fallback 256-entry table. Entries start as a repeating 4x4x4 grid using two bits
	 * each of red, green and blue, at levels 0, 84, 168 and 252. Index 0 then becomes black, the
	 * following indices get hand-picked colours given as percentages, and 255 becomes dark grey.
	 */
	private static IndexColorModel getDefaultColorModel() { // TODO establish actual color scheme
	    final byte [] rtab = new byte[256];
	    final byte [] gtab = new byte[256];
	    final byte [] btab = new byte[256];
	    int i;
	    for (i=0;i<256;i++)
	    {
	        rtab[i] = (byte)((i % 4) * 84);
	        gtab[i] = (byte)(((i/4) % 4) * 84);
	        btab[i] = (byte)(((i/16) % 4) * 84);
	    }
	
	    int cidx=0;
	    rtab[cidx]= 0;   gtab[cidx]=  0;  btab[cidx]= 0;
	    //
	    // Core colours 1 - 12.
	    //
	    // High saturation, high intensity colours.
	    //
	    // High contrast so that they stand out on a grey background
	    //
	    rtab[++cidx]= 64;   gtab[cidx]=  67;  btab[cidx]= 0;
	    rtab[++cidx]= 0;   gtab[cidx]=  67;  btab[cidx]= 6;
	    rtab[++cidx]= 0;   gtab[cidx]=  59;  btab[cidx]= 67;
	    rtab[++cidx]= 11;  gtab[cidx]=  0;  btab[cidx]= 67;
	    rtab[++cidx]= 67;  gtab[cidx]=  0;  btab[cidx]= 53;
	    rtab[++cidx]= 67;  gtab[cidx]=  17;  btab[cidx]= 0;
	    //
	    // Lighter shades of previous colours.
	    //
	    // Mid saturation, high intensity to match the above.
	    //
	    rtab[++cidx]= 81;   gtab[cidx]=  100;  btab[cidx]= 33;
	    rtab[++cidx]= 33;   gtab[cidx]=  100;  btab[cidx]= 56;
	    rtab[++cidx]= 33;   gtab[cidx]=  76;  btab[cidx]= 100;
	    rtab[++cidx]= 61;   gtab[cidx]=  33;  btab[cidx]= 100;
	    rtab[++cidx]= 100;  gtab[cidx]=  33;  btab[cidx]= 70;
	    rtab[++cidx]= 100;  gtab[cidx]=  67;  btab[cidx]= 33;
	
	    //
	    // Next set of colours 13 - 24.
	    //   Shades halfway between the first 12 colours.
	    //
	    rtab[++cidx]= 31;   gtab[cidx]=  67;  btab[cidx]= 0;
	    rtab[++cidx]= 0;   gtab[cidx]=  67;  btab[cidx]= 39;
	    rtab[++cidx]= 0;   gtab[cidx]=  26;  btab[cidx]= 67;
	    rtab[++cidx]= 44;   gtab[cidx]=  0;  btab[cidx]= 67;
	    rtab[++cidx]= 67;   gtab[cidx]=  0;  btab[cidx]= 20;
	    rtab[++cidx]= 67;   gtab[cidx]=  50;  btab[cidx]= 0;
	
	    rtab[++cidx]= 48;   gtab[cidx]=  100;  btab[cidx]= 33;
	    rtab[++cidx]= 33;   gtab[cidx]=  100;  btab[cidx]= 89;
	    rtab[++cidx]= 33;   gtab[cidx]=  42;  btab[cidx]= 100;
	    rtab[++cidx]= 94;   gtab[cidx]=  33;  btab[cidx]= 100;
	    rtab[++cidx]= 100;  gtab[cidx]=  33;  btab[cidx]= 37;
	    rtab[++cidx]= 100;  gtab[cidx]=  100;  btab[cidx]= 33;
	    //
	    // scale up to the range 0-255
	    //
	    for (i=0; i<=24; i++)
	    {
	        // The values above are percentages: 100 * 2.55 = 255, and 67 * 2.55 = 170.85,
	        // truncated to 170. Results over 127 wrap negative as a Java byte, but IndexColorModel
	        // reads table bytes as unsigned.
	        rtab[i]=(byte)(rtab[i]*2.55);
	        gtab[i]=(byte)(gtab[i]*2.55);
	        btab[i]=(byte)(btab[i]*2.55);
	    }
	    //
	    // And add a dark grey at the top
	    //
	    rtab[255]=80;
	    gtab[255]=80;
	    btab[255]=80;
	
	    return new IndexColorModel(8, 256, rtab, gtab, btab);
	}

	/**
	 * The first call fixes the model. Any mfconfig passed to later calls is ignored, so one
	 * renderer always keeps one colour scheme.
	 */
	private IndexColorModel getColourModel(final MFISHConfig mfconfig) {
		if (mColorModel==null)
		{
			mColorModel = mfconfig != null ? mfconfig.getColorModel() : getDefaultColorModel();
		}
		return mColorModel;
	}

	/**
	 * @param resultImage a BufferedImage matching resources required for result, if null or incompatible with resources then a new image will be created
	 */
	public BufferedImage render(final JWlzRectangularImage mFISHEncodedImage, RenderImage renderImage, final MFISHConfig mfconfig, boolean preserveBanding, BufferedImage resultImage) {
		// The encoded image, the counterstain pixels and the result all share w x h and are
		// indexed row-major as y * w + x. A supplied resultImage is reused only if it has that
		// size and is TYPE_INT_ARGB.
		int w = mFISHEncodedImage.getWidth();
		int h = mFISHEncodedImage.getHeight();
		byte [] bytes = new byte[h * w];
		mFISHEncodedImage.GetPixels(bytes);
		IndexColorModel cm = getColourModel(mfconfig);
		if (resultImage == null || resultImage.getWidth() != w || resultImage.getHeight() != h || resultImage.getType() != BufferedImage.TYPE_INT_ARGB)
		{
			resultImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		// TODO more efficient approach write pixel data to Raster buffer
		// TODO consider is BufferedImage ESSENTIAL or could image be produced using an ImageProducer, so avoiding copying data and allocating another buffer?
		
		int counterStainIndex = renderImage.getRenderDesc().getCounterstainPlane();
		Plane counterstainPlane = renderImage.getPlane(counterStainIndex);
		// The 1st and 99th percentiles bound the counterstain stretch, so a few extreme pixels do
		// not set the scale.
		int min = counterstainPlane.getHistogram().GetPercentilePixel(1.0);
		int max = counterstainPlane.getHistogram().GetPercentilePixel(99.0);
		
		short [] counterStainPixels = counterstainPlane.getPixels(); 
		
		for (int x = 0; x < w; x++)
		{
			for (int y = 0; y < h; y++)
			{
				// Java bytes are signed; the mask maps -1 to 255 so the top table entries can be
				// reached.
				int pixel = bytes[y * w + x] & 0xff; // convert to +ve band colour number
				int mFISHPixelColorEncoding = cm.getRGB(pixel); // a colour scheme defines colours for up to 255 (+ve) colour band encodings, with special purpose encodings stored off the end of table
				
				// optionally preserve counterstain banding 
				if (preserveBanding) {
					int counterStainPixelIntensity = counterStainPixels[y * w + x];
					// allow user brightness adjustment to see dull areas of tissue
					counterStainPixelIntensity *= renderImage.getRenderDesc().getBrightness();
					mFISHPixelColorEncoding = scaleColor(mFISHPixelColorEncoding, counterStainPixelIntensity, min, max);
				}
				
				resultImage.setRGB(x, y, mFISHPixelColorEncoding);
			}
		}
		return resultImage;
	}
	
	/**
	 * Multiplies each channel by (intensity - min) / (max - min), or by 1 when max equals min, and
	 * forces alpha to opaque. With min 100, max 300 and intensity 200 the factor is 0.5, so red 200
	 * becomes 100. Intensity 500 gives 2.0, and red clips at 255. An intensity of exactly 0, or
	 * below min when max exceeds min, gives black.
	 */
	private int scaleColor(int rgb, int intensity, int min, int max) {
		int r = (rgb & 0x00ff0000) >> 16;
		int g = (rgb & 0x0000ff00) >> 8;
		int b = (rgb & 0x000000ff);
		
		double scale = intensity == 0 ? 0: max == min ? 1 : Math.max(0, (double) (intensity - min) / (max - min));
		
		r = (int) (r * scale);
		if (r > 255) r = 255;
		g = (int) (g * scale);
		if (g > 255) g = 255;
		b = (int) (b * scale);
		if (b > 255) b = 255;

		return 0xff << 24 | r << 16 | g << 8 | b;
	}

	public Color LookupColorByClass(int i, MFISHConfig mfconfig) {
        ColorModel cm = getColourModel(mfconfig);
    	return new Color(cm.getRed(i), cm.getGreen(i), cm.getBlue(i));
	}

}
