/*
 * Marks an overlap with a brush stroke. The stroked shape becomes an Area, is traced into a
 * polyline and is wrapped as a JWlzPolygon. It is then applied through the handle as a JKEState
 * transformer calling repCutOverlap, under the overlap command name. The brush width is loaded
 * from its own ApplicationSettings entry and written back after each completion.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.BrushTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.util.DSCursor;
import uk.co.zentebex.util.GraphicsUtilities;
import uk.co.zentebex.util.Polyline;

@SuppressWarnings("serial")
public class MetaphaseOverlapTool extends BrushTool implements ShapeToolCompletion
{
    private static final String CLASS_NAME = MetaphaseOverlapTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final ResourceBundle strings = ResourceBundle.getBundle("Strings");

    String commandString = strings.getString("action.overlap.name");

    KaryHandle karyHandle;

    public MetaphaseOverlapTool(KaryHandle karyHandle)
    {
        this.karyHandle = karyHandle;
        setCursor(DSCursor.paintbrush.cursor());
        // Starts from the stored overlap width, kept apart from the erase and join widths.
        setBrushWidth(ApplicationSettings.getOverlapBrushSize());
        setCompletion(this);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        logger.info("overlap tool done");

        if (shapeTool.getShape() != null)
        {
            Shape shape = shapeTool.getShape();
            // The Area gives the stroke's filled outline, which becomes the polygon passed to
            // repCutOverlap.
            Area area = new Area(shape);
            Polyline poly = GraphicsUtilities.polyFromArea(area, 1.0);
            final JWlzPolygon wlzPoly = new JWlzPolygon(poly);
            
            if (karyHandle != null)
            {
                karyHandle.apply(
                        new KTransformer() {
                            public JKEState doTransKEState(JKEState kes)
                            {
                                logger.info("call repCutOverlap..");
                                // Passes true, whereas the click-based auto overlap tool passes
                                // false. That tool also ends any overlap in progress first; this
                                // one calls repCutOverlap directly.
                                kes = kes.repCutOverlap(wlzPoly, true);
                                logger.info("OK");
                                return kes;
                                
                            }
                        },
                        commandString
                );
            }         
        }
        
        // Runs even with a null shape, so the width in use at the end of every completion is
        // stored.
        ApplicationSettings.setOverlapBrushSize(getBrushWidth());
    }
}
