package uk.co.zentebex.karyotyper.newui.view;

import dortatia.ui.tool.TransformedComponent;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.util.logging.Logger;

import javax.swing.JViewport;

import uk.co.zentebex.karyotyper.state.KaryHandle;

/**
 * A MetaphaseView scaled to show the whole metaphase in its viewport, which has no scroll bars.
 * It scales again when the viewport is resized, and when rescale is called after the metaphase
 * image has changed size.
 */
public class MetaphaseOverview extends MetaphaseView
{
    private static final String CLASS_NAME
                              = MetaphaseOverview.class.getName();
    private static final Logger logger
                              = Logger.getLogger(CLASS_NAME);

    /**
     * Create a MetaphaseOverview from this karyotype handle
     *
     * @param karyHandle the handle to the KaryState which will feed this view
     */
    public MetaphaseOverview(KaryHandle karyHandle) {
        super(karyHandle);
        scaleToFitOnResize(this);
    }

    /**
     * Scale the metaphase to fit the viewport, keeping its proportions.
     */
    public void rescale() {
        logger.entering(CLASS_NAME, "rescale");
        scaleToFit(this);
    }

    /**
     * Scale a view to fit its viewport again whenever the viewport, or a pane around it, is
     * resized.
     */
    static void scaleToFitOnResize(final TransformedComponent view) {
        view.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
            @Override
            public void ancestorResized(HierarchyEvent e) {
                scaleToFit(view);
            }
        });
    }

    /**
     * Scale a view to fit its viewport, keeping its proportions. Nothing changes while the view
     * has no size or is not in a viewport that has one.
     */
    static void scaleToFit(TransformedComponent view) {
        Dimension size = view.getUntransformedPreferredSize();
        Container parent = view.getParent();
        if (size == null || size.width <= 0 || size.height <= 0 || !(parent instanceof JViewport)) {
            return;
        }
        Dimension extent = ((JViewport) parent).getExtentSize();
        if (extent.width <= 0 || extent.height <= 0) {
            return;
        }
        view.setScale(Math.min((double) extent.width / size.width, (double) extent.height / size.height));
        view.revalidate();
    }
}
