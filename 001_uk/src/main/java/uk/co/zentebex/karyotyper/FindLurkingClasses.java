/*
 * Logs, at INFO through java.util.logging, how many instances each of a fixed set of editor, state
 * and image classes reports through its static allocation counter, then logs the free heap. show()
 * calls System.gc() first. That call is only a request, so the counts are whatever each class's
 * counter holds when it is read.
 */
package uk.co.zentebex.karyotyper;

import java.util.logging.Logger;

import uk.co.zentebex.image.ImageLayout;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.karyotyper.imagepalette.ImageControlPanel;
import uk.co.zentebex.karyotyper.imagepalette.ImageDataView;
import uk.co.zentebex.karyotyper.imagepalette.ImagePalette;
import uk.co.zentebex.karyotyper.imagepalette.PlaneHistogram;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.karyotyper.state.KaryXMLDOM;
import uk.co.zentebex.kelib.JKEState;

/**
 * Logs the counts of still allocated instances of various classes.
 */
public class FindLurkingClasses {

	private final static String CLASS_NAME = FindLurkingClasses.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * The constructor holds no state; the class is used through the static show().
	 */
	public FindLurkingClasses() {
		super() ;
	}

	public static void show() {
		System.gc() ;
		showLurkers() ;
	}

	/**
	 * A class's line is logged only when its count is above zero, so a quiet log means every
	 * counter read zero. Each counter is called twice, and the printed value can differ from the
	 * one tested if allocation happens in between.
	 */
	private static void showLurkers () {
		logger.info("-------");
		logger.info("Counts of class instances");
		
		// KaryotypeEditor's count is logged under the label "KaryDocument", so search the log for
		// that text rather than the class name.
		if (KaryotypeEditor.NumAllocated() > 0)
			logger.info("KaryDocument: " + KaryotypeEditor.NumAllocated()) ;

		if (KaryHandle.NumAllocated() > 0)
			logger.info("KaryHandle: " + KaryHandle.NumAllocated()) ;

		if (KaryState.NumAllocated() > 0)
			logger.info("KaryState: " + KaryState.NumAllocated()) ;

		if (KaryXMLDOM.NumAllocated() > 0)
			logger.info("KaryXMLDOM: " + KaryXMLDOM.NumAllocated()) ;
		
		if (RenderImage.NumAllocated() > 0)
			logger.info("RenderImage: " + RenderImage.NumAllocated());

		if (RenderImage.RenderImageMemoCache.NumAllocated() > 0)
			logger.info("RenderImage.RenderImageMemoCache: " + RenderImage.RenderImageMemoCache.NumAllocated());

		if (ImagePalette.NumAllocated() > 0)
			logger.info("ImagePalette: " + ImagePalette.NumAllocated());
		
		if (ImageControlPanel.NumAllocated() > 0)
			logger.info("ImageControlPanel: " + ImageControlPanel.NumAllocated());
		
		if (PlaneHistogram.NumAllocated() > 0)
			logger.info("PlaneHistogram: " + PlaneHistogram.NumAllocated());

		if (ImageDataView.NumAllocated() > 0)
			logger.info("ImageDataView: " + ImageDataView.NumAllocated());
		
		if(JKEState.numAllocated() > 0)
			logger.info("JKEState: " + JKEState.numAllocated());
		
		if(ImageLayout.NumAllocated() > 0)
			logger.info("ImageLayout: " + ImageLayout.NumAllocated());
		
		// Integer division truncates the byte count to whole KiB, so 1,500,000 free bytes logs
		// "1464K". freeMemory covers only the heap currently allocated by the runtime.
		logger.info("freeMemory: " + (Runtime.getRuntime().freeMemory() / 1024) + "K");
        logger.info("-------");
	}
}
