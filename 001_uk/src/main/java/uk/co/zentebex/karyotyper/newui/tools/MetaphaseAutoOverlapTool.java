/*
 * Turns a single click on the metaphase view into an automatic overlap cut. The point tool reports
 * the click as a shape. shapeToolCompleted takes the corner of its bounds, wraps it in a one-point
 * JWlzPolygon and passes the handle a JKEState transformer. That transformer first ends any
 * overlap already in progress and then calls repCutOverlap with the point. The command string from
 * the Strings bundle goes with each transformer as the action name.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PointTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.util.DSCursor;

@SuppressWarnings("serial")
public class MetaphaseAutoOverlapTool extends PointTool implements ShapeToolCompletion
{
    private static final String CLASS_NAME = MetaphaseAutoOverlapTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final ResourceBundle strings = ResourceBundle.getBundle("Strings");

    /**
     * Read when the tool is constructed; if the key is missing from the bundle, construction
     * throws MissingResourceException.
     */
    String commandString = strings.getString("action.autooverlap.name");

    KaryHandle karyHandle;

    public MetaphaseAutoOverlapTool(KaryHandle karyHandle)
    {
        this.karyHandle = karyHandle;
        setCursor(DSCursor.autoknife.cursor());
        // The tool is its own completion listener, so shapeToolCompleted runs each time a point
        // gesture finishes.
        setCompletion(this);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        logger.info("auto overlap tool done");

        if (shapeTool.getShape() != null)
        {
            Shape shape = shapeTool.getShape();
            Rectangle b = shape.getBounds();
            // A point gesture is expected to have zero size. The check runs only when assertions
            // are enabled; otherwise the bounds corner is used whatever the size.
            assert(b.width == 0 && b.height == 0);

            float fx = b.x;
            float fy = b.y;
            // A polygon with one vertex at the clicked point. It is final so the anonymous
            // transformer can capture it.
            final JWlzPolygon wlzPoly = new JWlzPolygon(1);
            wlzPoly.SetPoint(0, fx, fy);
            
            if (karyHandle != null)
            {
                karyHandle.apply(
                        new KTransformer() {
                            public JKEState doTransKEState(JKEState kes)
                            {
                            	// An unfinished overlap is closed first, so repCutOverlap starts
                            	// from a state with nothing pending. Each rep call returns the
                            	// state that the next step works on.
                            	if (kes.getOverlapInProgress()) {
                            		logger.info("call repEndCutOverlap..");
                            		kes = kes.repEndCutOverlap();
                            	}
                            	logger.info("call repCutOverlap..");
                            	// Passes false here, whereas the brush-based overlap tool passes
                            	// true.
                            	kes = kes.repCutOverlap(wlzPoly, false);
                                
                                return kes;
                                
                            }
                        },
                        commandString
                );
            }         
        }
    }
}
