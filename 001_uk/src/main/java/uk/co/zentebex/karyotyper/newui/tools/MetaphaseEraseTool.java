/*
 * Erases with a brush stroke. The stroked shape becomes an Area, is traced into a polyline and is
 * wrapped as a JWlzPolygon. It is then applied through the handle as a JKEState transformer that
 * calls repCutCluster, under the erase command name. The brush width is loaded from
 * ApplicationSettings and saved back after each completion, so the next erase tool starts with the
 * last width used.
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
public class MetaphaseEraseTool extends BrushTool implements ShapeToolCompletion
{
    private static final String CLASS_NAME = MetaphaseEraseTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final ResourceBundle strings = ResourceBundle.getBundle("Strings");

    String commandString = strings.getString("action.erase.name");

    KaryHandle karyHandle;

    public MetaphaseEraseTool(KaryHandle karyHandle)
    {
        this.karyHandle = karyHandle;
        setCursor(DSCursor.paintbrush.cursor());
        // Starts from the stored erase width rather than from a fixed default.
        setBrushWidth(ApplicationSettings.getEraseBrushSize());
        setCompletion(this);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        if (shapeTool.getShape() != null)
        {
            Shape shape = shapeTool.getShape();
            // Turning the stroke into an Area gives its filled outline, which polyFromArea then
            // turns into vertices.
            Area area = new Area(shape);
            Polyline poly = GraphicsUtilities.polyFromArea(area, 1.0);
            final JWlzPolygon wlzPoly = new JWlzPolygon(poly);
            
            if (karyHandle != null)
            {
                karyHandle.apply(
                        new KTransformer() {
                            public JKEState doTransKEState(JKEState kes)
                            {
                                logger.info("call repEraseObjects..");
                                // Uses repCutCluster, the same call the freehand and polygon cut
                                // tools make, but here the brush outline serves as the polygon.
                                kes = kes.repCutCluster(wlzPoly);
                                logger.info("OK");
                                return kes;
                                
                        }
                        },
                        commandString
                );
            }         
        }
        
        // Runs even when no shape was produced, so the brush width is stored after every
        // completion.
        ApplicationSettings.setEraseBrushSize(getBrushWidth());
    }
}
