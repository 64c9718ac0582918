package uk.co.zentebex.karyotyper.newui.view;

import java.util.Observable;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.state.KaryHandle;

/**
 * A KaryotypeView scaled to show the whole karyotype in its viewport, which has no scroll bars.
 * It scales again when the viewport is resized and when the layout changes.
 */
public class KaryotypeOverview extends KaryotypeView
{
    private static final String CLASS_NAME
                              = KaryotypeOverview.class.getName();
    private static final Logger logger
                              = Logger.getLogger(CLASS_NAME);

    /**
     * Create a KaryotypeOverview from this karyotype handle
     *
     * @param karyHandle the handle to the KaryState which will feed this view
     */
    public KaryotypeOverview(KaryHandle karyHandle) {
        super(karyHandle);
        MetaphaseOverview.scaleToFitOnResize(this);
    }

    /**
     * Scale the karyotype to fit the viewport, keeping its proportions.
     */
    public void rescale() {
        logger.entering(CLASS_NAME, "rescale");
        MetaphaseOverview.scaleToFit(this);
    }

    @Override
    public void update(Observable o,
                       Object arg) {
        super.update(o, arg);
        rescale();
    }
}
