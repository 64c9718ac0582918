/*
 * Loads ideogram images for one species and one ideogram type from bundled resources and caches
 * each one by chromosome id. getImage builds a resource path from the species name, the type name
 * and the id. It tries a .gif file first, then a .png file whose name has a "chr" prefix.
 */
package uk.co.zentebex.karyotyper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import uk.co.zentebex.util.AbstractPlatformUtils;

/**
 * Loads and caches the ideogram images of a species for one ideogram type.
 */
public class Ideograms {

	private final static String CLASS_NAME = Ideograms.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	Species species = null;
	String typename = null;
	/**
	 * The cache is keyed by chromosome id alone. Changing typename through setTypename does not
	 * clear it, so ids already cached keep returning the image loaded under the earlier type.
	 */
	private HashMap<String, Image> cachedImages;

	public Ideograms(Species species, String typename) {
		this.species = species;
		this.typename = typename;
		cachedImages = new HashMap<String, Image>();
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public static String getClassName() {
		return CLASS_NAME;
	}

	public static Logger getLogger() {
		return logger;
	}

	public Species getSpecies() {
		return species;
	}

	/**
	 * Returns the live map, so changes a caller makes here change what getImage returns.
	 */
	public HashMap<String, Image> getCachedImages() {
		return cachedImages;
	}

	public Image getImage(String chromID) {
		// The cast holds for entries added by getImage, because ImageIO.read returns a
		// BufferedImage.
		BufferedImage img = (BufferedImage) cachedImages.get(chromID);
		if (img != null) {
			return img;
		}

		try {
			URL url = AbstractPlatformUtils
					.getSmartTypeResource("species/" + species.getName()
							+ "/ideograms/" + typename + "/" + chromID + ".gif");
			// When no installed reader can decode the data, ImageIO.read returns null. That null
			// is cached and returned without trying the png form. A missing resource instead makes
			// read throw, which leads to the fallback below.
			img = ImageIO.read(url);
			cachedImages.put(chromID, img);
			return img;
		} catch (Exception e) {
			// fall back to the png form of the ideogram
			try {
				// For example, chromID "X" with type "G_Band" tries ".../G_Band/X.gif" first and
				// then ".../G_Band/chrX.png".
				URL url = AbstractPlatformUtils.getSmartTypeResource("species/"
						+ species.getName() + "/ideograms/" + typename + "/chr"
						+ chromID + ".png");
				img = ImageIO.read(url);
				cachedImages.put(chromID, img);
				return img;
			} catch (Exception ee) {
				// When both forms fail, nothing is cached, so the next call for the same id tries
				// loading again.
				logger.log(Level.SEVERE, "failed to load ideogram", ee);
				return null;
			}
		}
	}
}
