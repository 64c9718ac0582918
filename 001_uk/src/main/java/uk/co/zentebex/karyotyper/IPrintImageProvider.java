package uk.co.zentebex.karyotyper;

import java.awt.image.BufferedImage;

/**
 * An interface to provide print images.
 */
public interface IPrintImageProvider {
	
	/**
	 * Get an image for printing.
	 * @param quality for the image.
	 * @return the image.
	 */
	BufferedImage getPrintImage(float quality);

}
