/*
 * Loads an image file through ImageJ and turns each stack slice into a 16-bit Plane of a
 * MultiPlane. Alongside, it builds a list of ImageDescription entries, one per slice, holding a
 * name, a tint from the slice's lookup table, a 0–255 normalisation and an enabled flag.
 * Descriptions parsed from the image's Info property then replace those defaults line by line, and
 * a RenderImageDesc is built from the final list.
 */
package uk.co.zentebex.image;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.process.LUT;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.ApplicationSettings;

public class ImageFileHandler {

	private final static Logger logger = Logger.getLogger(ImageFileHandler.class.getName());
	
	/**
	 * Returns a two-element array: index 0 is a SourcedMultiPlane tying the planes to frameSource,
	 * and index 1 is the RenderImageDesc, so callers must cast by position.
	 */
	public static Object[] readMultiPlane(final FrameSource frameSource) throws IOException, FileNotFoundException,
			ImageReadException {
		try {
			MultiPlane multiPlane = new MultiPlane();
			frameSource.getPath().getFileName();

			List<ImageDescription> imageDescs = new ArrayList<ImageDescription>();

			Opener opener = new Opener();
			ImagePlus imp = opener.openImage(frameSource.getInputFile().toString());
			ImageStack imageStack = imp.getImageStack();
			LUT[] luts = imp.getLuts();

			// ImageJ numbers stack slices from 1, while the LUT array is 0-based, hence slice - 1
			// below.
			for (int slice = 1; slice <= imageStack.getSize(); slice++) {

				imageStack.getProcessor(slice);

				String planeName = imageStack.getSliceLabel(slice);
				if (planeName == null || planeName.isBlank()) {
					// Unlabelled slices get a generated name, e.g. the third slice becomes
					// Plane-3.
					planeName = "Plane-" + slice;
				}

				short[] pixels = (short[]) imageStack.getProcessor(slice).convertToShortProcessor(true).getPixels();

				multiPlane.add(new Plane(pixels, imp.getWidth(), imp.getHeight(), planeName));

				ImageDescription imageDesc = new ImageDescription(planeName);

				if (luts != null && slice - 1 < luts.length) {
					LUT lut = imp.getLuts()[slice - 1];
					int lutSize = lut.getMapSize();
					// The tint is the colour at the top entry of the lookup table, e.g. index 255
					// of a 256-entry map, the colour shown for the highest pixel value.
					int r = lut.getRed(lutSize - 1);
					int g = lut.getGreen(lutSize - 1);
					int b = lut.getBlue(lutSize - 1);

					imageDesc.setTint(r, g, b);
				}

				imageDesc.setNorm(0, 255);
				imageDesc.setEnabled(true);
				imageDescs.add(imageDesc);
			}

			// see if there is more detailed info in the file
			String infoProp = (String) imp.getProperty("Info");
			logger.log(Level.SEVERE, "infoProp: {0}", infoProp);
			if (infoProp != null) {
				String infoPropLines[] = infoProp.split("\n");
				// Line i of the Info text replaces the default description of plane i. A line that
				// yields null or throws TiffParseException leaves that plane's default in place.
				for (int planeIndex = 0; planeIndex < infoPropLines.length; planeIndex++) {
					String infoPropLine = infoPropLines[planeIndex];

					infoPropLine = infoPropLine.replaceFirst("ImageDescription:", "").trim();

					try {
						ImageDescription id = ImageDescription.createFromString(infoPropLine);
						if (id != null) {
							imageDescs.set(planeIndex, id);
							logger.log(Level.SEVERE, "got SC3 params: {0}", id.toString());
						}
					} catch (TiffParseException tpe) {
						logger.log(Level.SEVERE, "FAILED to parse SmartCaptue3 infoProp: {0}", infoProp);
					}
				}
			}

			// create a new RenderImageDesc for this MultiPlane
			int imageSense = (ApplicationSettings.getImageSense() == 1) ? 2 : 1;

			RenderImageDesc renderImageDesc = RenderImageDesc.create(imageDescs, imageDescs.size(), imageSense,
					imageSense);

			return new Object[] { new SourcedMultiPlane(multiPlane, frameSource), renderImageDesc };
		} catch (Throwable t) {
			ImageReadException ire = new ImageReadException("Failed to load image: " + frameSource.getPath());
			ire.initCause(t);
			throw ire;
		}
	}

}
