/*
 * Keeps the metaphase view zoomed and scrolled onto the current selection each time the KaryHandle
 * notifies it. The update method reads the metaphase image and the selection bounds from the
 * handle's state. It pads the selection and clips it to the image, then picks a zoom that fits the
 * padded selection into the visible area, capped at 4. It applies that zoom with setScale and maps
 * the rectangle through the new transform into component pixels. Last, it asks the enclosing
 * JViewport to scroll to that point. If the selection or the visible area is missing, it only
 * repaints.
 */
package uk.co.zentebex.karyotyper.newui.view;

import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JViewport;

import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;

public class MetaphaseSelectionView extends MetaphaseView implements Observer
{
    private static final String CLASS_NAME
                              = MetaphaseSelectionView.class.getName();
    private static final Logger logger
                              = Logger.getLogger(CLASS_NAME);

    /**
     * Construct a new MetaphaseSelectionView object
     *
     * @param karyHandle the handle to the KaryState which will feed this view
     */
    public MetaphaseSelectionView(KaryHandle karyHandle)
    {
        super(karyHandle);

        if (karyHandle != null)
            karyHandle.addObserver(this);
    }

    /**
     * This method is called whenever the MetaphaseSelectionView's KaryHandle
     * is notified.
     *
     * @param o   The object being observed
     * @param arg A system defined object
     */
    public void update(Observable o,
                       Object     arg)
    {
        logger.entering(CLASS_NAME,
                        "update",
                        o);
        
        // Each missing link (handle, state, KE state) ends the update with no repaint.
        if (karyHandle == null )
            return;
        
        if (karyHandle.getState() == null )
            return;

        if ( karyHandle.getState().getKEState() == null )
            return;

        KaryState state = karyHandle.getState();

        RenderImage renderImage = state.getMetaphaseImage();
        if ( renderImage == null )
            return;
        Rectangle imageBounds  = new Rectangle (0,
                                                0,
                                                renderImage.getWidth(),
                                                renderImage.getHeight());
        Rectangle selectionBounds = state.getKEState().getMetaSelectionBounds();
        if ( selectionBounds == null )
        {
            // With no selection the zoom and scroll stay as they are, and the view only redraws.
            repaint();
            return;
        }                
        // We'll allow a 10th of the larger side of the rectangle as panning margin
        int slop = Math.max(selectionBounds.width,
                            selectionBounds.height)
                        / 10;
        // The rectangle grows by slop on every side. For example, 200x100 gives slop 20 and a
        // 240x140 rectangle.
        selectionBounds.grow(slop,
                              slop);
        // Clipping to the image keeps the margin from reaching past the image edges.
        selectionBounds  = selectionBounds.intersection(imageBounds);
        Rectangle visRect = getVisibleRect();

        // An empty visible rectangle means the component has no size yet, so dividing by it would
        // give a zero scale.
        if ( visRect.isEmpty() )
        {
            // Undisplayed
            repaint();
            return;
        }
        double   scaleX    = visRect.getWidth() / selectionBounds.getWidth();
        double   scaleY    = visRect.getHeight() / selectionBounds.getHeight();
        // The smaller ratio is used so that both sides fit. For example, a 480x420 viewport on
        // 240x140 gives scaleX 2 and scaleY 3, so the scale is 2.
        double   scale     = Math.abs(scaleX) < Math.abs(scaleY)
                               ? scaleX
                               : scaleY;
        assert   scale > 0.0;
        // A tiny selection would zoom in without limit. For example, 20x20 grows to 24x24, and
        // 480/24 gives 20, which becomes 4.
        if ( scale > 4.0 )
            scale = 4.0;
        // Subtracting half the visible width in image units puts the centre of the selection in
        // the middle of the viewport.
        double   x         = selectionBounds.getCenterX()
                               - (visRect.getWidth() / scale) / 2.0;
        double   y         = selectionBounds.getCenterY()
                               - (visRect.getHeight() / scale) / 2.0;
        selectionBounds.setRect(x,
                                 y,
                                 visRect.getWidth() * scale,
                                 visRect.getHeight() * scale);
        setScale(scale);
        AffineTransform aft
            = getAffineTransform();

        // After setScale, the transform maps image coordinates to component pixels, and the
        // top-left of the result becomes the scroll position.
        selectionBounds
            = aft.createTransformedShape(selectionBounds)
                  .getBounds();
        Container cont = getParent();
        if ( cont instanceof JViewport )
        {
            JViewport vp = (JViewport) cont;
            Point p = new Point(selectionBounds.x, selectionBounds.y);
            // Up to five tries are made. The position is read back and compared each time, with a
            // 100 ms sleep on the calling thread between failures.
            for ( int i = 1 ; i <= 5 ; i++ )
            {
                vp.setViewPosition(p);
                Point q = vp.getViewPosition();
                if ( p.equals(q) )
                    break;
                
                logger.severe(String.format(">> setViewPosition try %d failed p=%s q=%s",
                                           i,
                                           p,
                                           q));
                try
                {
                   logger.log(Level.WARNING,
                                 String.format(">> setViewPosition attempt %d failed p=%s q=%s",
                                               i,
                                               p,
                                               q));
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
        else
        {
            logger.severe("NOT TransformPane!!!!");
        }
        // Revalidating after the scale change lets the enclosing scroll pane take up the new
        // preferred size.
        revalidate();
        repaint();
        return;
    }
}
