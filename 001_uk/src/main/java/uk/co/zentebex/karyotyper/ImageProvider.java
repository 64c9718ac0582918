package uk.co.zentebex.karyotyper;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Abstraction of associating an image type with an image
 *
 */
public interface ImageProvider {
	/**
	 * paint this image into a Graphics object
	 * @param g graphics to paint into
	 * @param scale scale factor
	 */
	public void paintIntoGraphics(Graphics g, float scale);
	/**
	 * Size of the image at the given scale factor, the same factor passed to paintIntoGraphics.
	 */
	public Dimension getSize(float scale);
	
	/**
	 * @return this is an image of a karyotype
	 */
	public boolean isKaryotype();
	
	/**
	 * @return this is an image of a metaphase
	 */
	public boolean isMetaphase();
	
	/** get the name of this image, for use in annotations.
	 * This can be null if you don't want annotations on this image. For example, karyotype stripes.
	*/
	public String getAnnotationName();
}
