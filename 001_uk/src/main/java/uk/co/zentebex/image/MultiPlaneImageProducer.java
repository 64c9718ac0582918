package uk.co.zentebex.image;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

/**
 * An ImageProducer that presents colour data in a set of image {@link Plane}s by applying
 * a set of colour filters and combining the results to set of RGB pixels on demand.
 * 
 * <p>
 * Despite being an ImageProducer, colour data is not fixed, but dependent
 * on the state of the set of filters; the pixels are recalculated whenever they are sent.
 * 
 */
@Deprecated
public class MultiPlaneImageProducer implements ImageProducer {
	private static final String CLASS_NAME = MultiPlaneImageProducer.class.getName();	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private MultiPlane multiPlane;
	private ColorModel colorModel;
	private Hashtable properties;
	private Rectangle srcRect;
	private MultiPlaneLUT multiPlaneLUT;
	
    /**
     * Creates an ImageProducer that projects the set of pixels in the {@link Plane}s of <em>multiPlane</em>
     * onto the screen resolution. The size of the displayed image corresponds to the size of each plane.
     * 
     * <p>
     * The builtin default colour model is RGB.
     * 
     * @param multiPlane a set of {@link Plane}s
     * @param multiPlaneLUT a set of colour filters for each plane 
     */
	public MultiPlaneImageProducer(MultiPlane multiPlane, MultiPlaneLUT multiPlaneLUT, float brightness, boolean isAutobright, boolean isBightfield) {
		this.multiPlane = multiPlane;
		this.colorModel = ColorModel.getRGBdefault();
		if (null == multiPlaneLUT) throw new IllegalArgumentException("MultiPlaneImageSource requires a valid MultiPlaneLUT");
		this.multiPlaneLUT = multiPlaneLUT;
		// properties and srcRect are always null at this point, so both always get fresh defaults.
		// srcRect covers the whole plane.
		if (properties == null) {
			properties = new Hashtable();
		}
		this.properties = properties;
		if (null == srcRect) srcRect = new Rectangle(0,0,multiPlane.getWidth(), multiPlane.getHeight());
		this.srcRect = srcRect;
		// One buffer holds the whole image. Every send recomputes all of it, even when only a
		// sub-rectangle is delivered.
		pixels = new int[multiPlane.getWidth() * multiPlane.getHeight()];
		this.mBrightness = brightness;
		this.mAutoBright = isAutobright;
		this.mBrightField = isBightfield;
		mPiperFactor = 1.0;
		mPiperFactorValid = false;
	}


	
	
	private short[][] getPixelBuffersArray() {
		
		short[][] pixelBuffers = new short[multiPlane.size()][];
		for (int p = 0; p < multiPlane.size(); p++) {
			Plane plane = multiPlane.get(p);
			pixelBuffers[p] = plane.getPixels();
		}
	
		return pixelBuffers;
	}

	/**
	 * Returns the largest summed channel over all pixels, in units of one full-scale plane, plus
	 * one. Two enabled planes at full scale with red tint 255 give totRed = 2 * 255 * 255 =
	 * 130050; divided by 255 that is 510, plus one is 511. The +1 keeps the result at 1 or more,
	 * so dividing by the factor later never divides by zero.
	 */
	private int calcPiperMax() {
    	long startTime = System.currentTimeMillis();
        
		// find out how much to scale the total brightness, in order to avoid clipping when wiping out unwanted planes
		// (this is called 'Piper normalisation')
		int maxRed = 0, maxGreen = 0, maxBlue = 0;
		int size = multiPlane.getHeight() * multiPlane.getWidth();
		int depth = multiPlane.size();
		
		short[][] pixelBuffers = getPixelBuffersArray();
		
		for (int i = 0; i < size; i++) {
			int totRed = 0, totGreen = 0, totBlue = 0;
			for (int p = 0; p < depth; p++) {
				// Assumes the LUT list has an entry for every plane.
				PlaneLUT planeLUT = multiPlaneLUT.get(p);
				if (planeLUT.isEnabled()) {
					int normMin = planeLUT.getNormalisationMin();
					int normMax = planeLUT.getNormalisationMax();
					Color planeTint = planeLUT.getBrightColor();
					
					int pix = pixelBuffers[p][i]; // iterate over every pixel in every plane so it has to be SPEEDY
                    // Maps samples linearly from [normMin, normMax) onto 0-255 and clamps values
                    // outside it. With min 100 and max 300, sample 200 gives 127.
                    if (pix < normMin)
                        pix = 0;
                    else if (pix >= normMax)
                        pix = 255;
                    else
                        pix = (255 * (pix - normMin)) / (normMax - normMin);
                    totRed += planeTint.getRed() * pix;
                    totGreen += planeTint.getGreen() * pix;
                    totBlue += planeTint.getBlue() * (pix & 0xff);
				}
			}
	        if (totRed > maxRed) maxRed = totRed;                
	        if (totGreen > maxGreen) maxGreen = totGreen;                
	        if (totBlue > maxBlue) maxBlue = totBlue;                
		}
		int max = maxRed;
		if (maxGreen > max) max = maxGreen;
		if (maxBlue > max) max = maxBlue;
		max /= 255;
		max++;
    	long elapsedTime = System.currentTimeMillis() - startTime;
		return max;

	}
	
	/**
	 * The factor stays cached until invalidatePiper() is called. Call it after changing plane
	 * pixels, enablement, tints or normalisation, or auto-brightness keeps using the old factor.
	 */
	private double getPiperFactor() {
		if (mPiperFactorValid) return mPiperFactor;
		mPiperFactor = calcPiperMax() / 255.0;
		mPiperFactorValid = true;
		return mPiperFactor;
	}
	
	public void invalidatePiper() {
		mPiperFactorValid = false;
	}
	


	/*
	 * Override these methods to implement an ImageProducer.
	 */
	public synchronized void addConsumer(ImageConsumer ic) {
		// A consumer that is already registered is ignored. A new one receives dimensions, the
		// whole image and a frame-done signal; any exception is reported to it as IMAGEERROR
		// instead.
		if (theConsumers.contains(ic))
			return;
		theConsumers.add(ic);
		try {
			initConsumer(ic);
			sendPixels(ic, 0, 0, multiPlane.getWidth(), multiPlane.getHeight());
			// The consumer may have removed itself while taking pixels, so only current consumers
			// get the completion signal.
			if (isConsumer(ic))
				ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
		} catch (Exception e) {
			if (isConsumer(ic))
				ic.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}

	/**
	 * Returns true if <code>ic</code> is consuming this
	 * <code>ImageProducer</code>.
	 */
	public synchronized boolean isConsumer(ImageConsumer ic) {
		return theConsumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		theConsumers.remove(ic);
	}

	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
	}

	/**
	 * Pixels always go out as one rectangle per setPixels call, in the order the hints promise, so
	 * there is nothing to resend.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	/**
	 * Force redelivery of all the pixels in the WHOLE MultiPlane.
	 */
	public void newPixels() {
		newPixels(0, 0, multiPlane.getWidth(), multiPlane.getHeight(), true);
	}

	/**
	 * Signal the arrival of some more pixels, notifying each consumer of a completed frame.
	 */
	public synchronized void newPixels(int x, int y, int w, int h) {
		newPixels(x, y, w, h, true);
	}

	/**
	 * Signal the arrival of some more pixels.
	 * <p>
	 * The area is clipped to the bounds of the MultiPlane and sent to every consumer.
	 * <p>
	 * If <code>framenotify</code> is true, then each ImageConsumer is notified
	 * of a single frame completion.
	 * 
	 * @param x the X coordinate of the upper-left corner of the area of pixels 
	 * to be set. 
	 * @param y the Y coordinate of the upper-left corner of the area of pixels
	 * to be set.
	 * 
	 * @param w the width of the area of pixels. 
	 * @param h the height of the area of pixels. 
	 * @param framenotify See the method description above. 
	 */
	public synchronized void newPixels(int x, int y, int w, int h, boolean framenotify) {
		// Clips the area to the image. On a 100-wide image, x -10 with w 50 becomes x 0 with w 40.
		// An area that clips to nothing still sends frame completion when framenotify is true.
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (x + w > multiPlane.getWidth()) {
			w = multiPlane.getWidth() - x;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h > multiPlane.getHeight()) {
			h = multiPlane.getHeight() - y;
		}
		if ((w <= 0 || h <= 0) && !framenotify)
			return;
		for (ImageConsumer ic : new ArrayList<ImageConsumer>(theConsumers)) {
			try {
				if ((w > 0) && (h > 0))
					sendPixels(ic, x, y, w, h);
				if (framenotify && isConsumer(ic))
					ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
			} catch (Exception e) {
				if (isConsumer(ic))
					ic.imageComplete(ImageConsumer.IMAGEERROR);
			}
		}
	}

	// ========================================================================

	private void initConsumer(ImageConsumer ic) {
		if (isConsumer(ic)) {
			ic.setDimensions(multiPlane.getWidth(), multiPlane.getHeight());
			ic.setProperties(properties);
			ic.setColorModel(colorModel);
			ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES);
		}
	}

	private void sendPixels(ImageConsumer ic, int x, int y, int w, int h) {
		int width = multiPlane.getWidth();
		int height = multiPlane.getHeight();

		double brighten = mBrightness;
        if (mAutoBright)
        {
            // With a factor of 511 / 255, about 2.0, the brightness is halved, so the summed
            // planes stay near full scale instead of clipping.
            brighten /= getPiperFactor();
        }


		short[][] pixelBuffers = getPixelBuffersArray();
		
		try {
			// An Error is logged and rethrown. An Exception is logged and rethrown wrapped, so
			// no pixels are sent and the caller reports IMAGEERROR to the consumer.
			multiPlaneLUT.doLookupAll(pixels, width * height, pixelBuffers, (float) brighten, mBrightField);
		} catch (Error e) {
			logger.severe("sendPixels error: " + e);
			throw e;
		} catch (Exception e) {
			logger.severe("sendPixels exception: " + e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// The offset and scansize pick the requested rectangle out of the full-image buffer.
		ic.setPixels(x, y, w, h, colorModel, pixels, y * width + x, width);
	}

	// ========================================================================

	private List<ImageConsumer> theConsumers = new ArrayList<ImageConsumer>();

	private transient int[] pixels;

	private double mBrightness;
	private boolean mAutoBright;
	private boolean mBrightField;
	private transient double mPiperFactor;
	private transient boolean mPiperFactorValid;
}
