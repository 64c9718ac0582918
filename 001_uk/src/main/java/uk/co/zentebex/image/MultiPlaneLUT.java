/*
 * Holds one colour lookup table per image plane and turns the planes' sample values into opaque
 * ARGB pixels. doLookupAll sums the looked-up RGB of each enabled plane for every pixel, scales
 * the sum by brightness divided by the square root of the enabled plane count (by 1 in
 * brightfield), adds a brightfield offset and clamps each channel to 0..255. When only one plane
 * is enabled, a faster path uses a prescaled table; when none is, the result is opaque black.
 * getKaryBackground applies the same mixing to one uniform sample per plane.
 */
package uk.co.zentebex.image;

import java.awt.Color;
import java.util.ArrayList;
import java.util.logging.Logger;

public class MultiPlaneLUT extends ArrayList<PlaneLUT> {
	private static final String CLASS_NAME = MultiPlaneLUT.class.getName();	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public Color getKaryBackground(float brightness, boolean backgroundHi) {
		final int [] bgpixel = new int[this.size()];
		// backgroundHi sets every plane's sample to 0xff and also switches lookup to brightfield
		// mixing.
		for (int i=0; i<this.size(); i++) bgpixel[i] = backgroundHi ? 0xff : 0;
		return new Color(lookup(bgpixel, brightness, backgroundHi));
	}
	
    /**
     * sample may not be longer than the list; entry i is looked up in table i, and disabled planes
     * add nothing.
     */
    private int lookup(int[] sample, double brighten, boolean brightfield) {
        int r = 0;
        int g = 0;
        int b = 0;
        int numPlanes = 0;
        for (int i = 0; i < sample.length; i++)
        {
        	PlaneLUT planeLUT = this.get(i);
        	if (planeLUT.isEnabled()) {
                int pixel = planeLUT.lookup(sample[i]);
                r += (pixel & 0x00ff0000) >> 16;
                g += (pixel & 0x0000ff00) >> 8;
                b += pixel & 0x000000ff;
        		numPlanes++;
	            }
        }
        
		// In brightfield, brightness below 1 lifts every channel toward white: brighten 0.8 gives
		// c = 51, so a summed red of 100 becomes 51 + 80 = 131. Brightness above 1 makes c
		// negative and darkens.
		int c = brightfield ? (int) (0xFF * (1 - brighten)) : 0;
		// Outside brightfield, three enabled planes each giving red 200 sum to 600, and with
		// brighten 1 the result is 600 / 1.732 = 346, clipped to 255.
		float scale = brightfield ? 1f : multiplePlaneCompensation();
		float scaledBrightness = (float) brighten / scale;

        r = c + (int)(scaledBrightness * r);
        g = c + (int)(scaledBrightness * g);
        b = c + (int)(scaledBrightness * b);
        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;
        if (r < 0) r = 0;
        if (g < 0) g = 0;
        if (b < 0) b = 0;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }	
	
    /**
     * Used only when exactly one plane is enabled. The square-root compensation is then sqrt(1) =
     * 1, so applying brighten directly matches the general path.
     */
    private final void doLookupAllFastForOnePlane(
    		final int [] pixels, final int size,
    		int planeIx, final short [] pixelBuffer,
            float brighten, boolean brightfield)
    {
        assert size <= pixels.length;
        assert brighten >= 0f;
        
        PlaneLUT planeLut = this.get(planeIx);
        // The shift turns a sample into a table index; for example, a shift of 4 maps sample 4095
        // to entry 255.
        int normRangeBitShift = planeLut.normRangeBitShift();
        assert planeLut.isEnabled();
        final int [] lut = planeLut.lut();
        
        	{
	        	// create the brightness/brightfield adjusted lut
	        	final int [] lutCopy = new int[lut.length];
	
	        	// Folding brightness and the brightfield offset into a copied table costs 256
	        	// calculations instead of one per pixel.
	        	int c = brightfield ? (int) (0xFF * (1.0 - brighten)) : 0;
	        	for (int i = 0; i < 256; i++ ){
	        		int e = lut[i];

			        int r = c + (int)(brighten * ((e & 0x00ff0000) >> 16));
			        int g = c + (int)(brighten * ((e & 0x0000ff00) >> 8));
			        int b = c + (int)(brighten * (e & 0x000000ff));
			        if (r > 255) r = 255;
			        if (g > 255) g = 255;
			        if (b > 255) b = 255;
			        if (r < 0) r = 0;
			        if (g < 0) g = 0;
			        if (b < 0) b = 0;
			        lutCopy[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
	        	}
	        	
	        	// do the sample
	        	for (int i = 0; i < size; i++) {
	        		pixels[i] = lutCopy[(pixelBuffer[i] >> normRangeBitShift)];
	        	}
        	}
    	        
    } // end of doLookupAllFastForOnePlane
	

    /**
     * Fills the first size entries of pixels. pixelBuffers[p] must hold at least size samples and
     * must belong to list entry p, since the two are indexed together.
     */
    public final void doLookupAll(
    		final int [] pixels, final int size,
    		final short [] [] pixelBuffers,
            float brighten, boolean brightfield)
    {
        assert size <= pixels.length;
        assert brighten >= 0f;
        
        // do we have only one enabled plane?        
        int enabledPlanes = 0, onlyPlane = -1;
        for (int p=0; p<this.size(); p++) {
        	if (this.get(p).isEnabled()) {
        		enabledPlanes++; onlyPlane = p;
        	}
        }
                
        if (enabledPlanes == 1) { // optimise case for only one plane enabled
        	doLookupAllFastForOnePlane(pixels, size, onlyPlane, pixelBuffers[onlyPlane], brighten, brightfield);
        	return;
        }
        
        if (enabledPlanes == 0) {
        	// a weird case...
        	for (int i = 0; i < size; i++) {
        		pixels[i] = 0xFF000000; // opaque black
        	}
        	return;
        }
        
        final int depth = pixelBuffers.length;
        // obtain the luts (null if the plane is disabled)
        final int [][] planeLUTs = new int[this.size()][];
        final int [] normRangeBitShifts = new int[this.size()];
        for (int p = 0; p < this.size(); p++ )
        {
        	PlaneLUT planeLut = this.get(p);
        	normRangeBitShifts[p] = planeLut.normRangeBitShift();
        	if (planeLut.isEnabled()) planeLUTs[p] = planeLut.lut();
        	else planeLUTs[p] = null;
        }
        
        int numErrors = 0;

        // The offset and scale do not depend on the pixel, so they are computed once before the
        // loop.
        int c = brightfield ? (int) (0xFF * (1.0 - brighten)) : 0;
		final float scale = brightfield ? 1f : multiplePlaneCompensation();
		final float scaledBrightness = brighten / scale;
        
        // work out the rgb for each pixel
        for (int i = 0; i < size; i++) {
        	
            int r = 0;
            int g = 0;
            int b = 0;
        	// add the appropriately normalised and selected planes - convert gray level data value into an rgb value
        	for (int p = 0; p < depth; p++) {
        		final int [] lut = planeLUTs[p];
        		if (lut == null) continue;
        		final int sample = pixelBuffers[p][i];
        		final int shiftedSample = sample >> normRangeBitShifts[p];
        		int pixel;
        		// A negative sample, or one whose shifted index runs past the table, adds 0 to the
        		// sums. The first 20 such samples are logged one by one, the 21st logs a
        		// suppression notice, and later ones are silent.
        		if (sample<0 || shiftedSample >= lut.length) {
        			if (numErrors<20) {
        				logger.info("PlaneLUT.doLookupAll sample <"+sample+"> out of range");
        			} else if (numErrors == 20) {
        				logger.info("PlaneLUT.doLookupAll errors supressed");
        			}
        			pixel = 0;
                    numErrors++;
        		} else {
        			pixel = lut[shiftedSample];
        		}
                r += (pixel & 0x00ff0000) >> 16;
                g += (pixel & 0x0000ff00) >> 8;
                b += pixel & 0x000000ff;
        	}
    		
	        // The channels are summed before scaling, so a total can exceed 255 until the clamp
	        // below.
	        r = c + (int)(scaledBrightness * r);
	        g = c + (int)(scaledBrightness * g);
	        b = c + (int)(scaledBrightness * b);
    		
            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;
            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;
            
            // store final result
            pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
	} // end of doLookupAll

    
    /**
     * Recounts enabled planes on each call. doLookupAll returns before reaching this when the
     * count is zero.
     */
    private float multiplePlaneCompensation() {
        int enabledPlanes = 0;
        for (int p=0; p<this.size(); p++) {
        	if (this.get(p).isEnabled()) {
        		enabledPlanes++;
        	}
        }
		return (float) (Math.sqrt(enabledPlanes));
    }
	
    @Override
    public String toString() {
		StringBuilder buf = new StringBuilder();
    	// Entries are joined with a trailing ", ", so two tables print as "name [a, b, ]".
    	buf.append(getClass().getName() + " ["); 
    	for (PlaneLUT planeLUT : this) {
    		buf.append(planeLUT.toString() + ", ");
    	}
    	buf.append("]");
    	return buf.toString();
    }
    

}
