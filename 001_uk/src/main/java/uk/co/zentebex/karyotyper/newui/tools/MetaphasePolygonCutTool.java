/*
 * Cuts a cluster along a polyline drawn point by point. On completion, a Path2D shape is converted
 * into a JWlzPolygon and applied through the handle as a JKEState transformer calling
 * repCutCluster, named by the poly-cut command string. A shape of any other type, a null shape or
 * a null handle changes nothing.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PolyLineTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.util.DSCursor;

@SuppressWarnings("serial")
public class MetaphasePolygonCutTool extends PolyLineTool implements ShapeToolCompletion
{
    private static final String CLASS_NAME = MetaphasePolygonCutTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final ResourceBundle strings = ResourceBundle.getBundle("Strings");

    /**
     * Final and read once at construction; a missing key makes construction throw
     * MissingResourceException.
     */
    final String commandString = strings.getString("action.poly-cut.name");

    KaryHandle karyHandle;

    public MetaphasePolygonCutTool(KaryHandle karyHandle)
    {
        super();
        // The entry is logged under the method name MetaphaseCutTool rather than this class's
        // name.
        logger.entering(CLASS_NAME, "MetaphaseCutTool", karyHandle);
        this.karyHandle = karyHandle;
        setCursor(DSCursor.scissors.cursor());
        setCompletion(this);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        logger.entering(CLASS_NAME, "done", shapeTool);
        if (shapeTool.getShape() != null)
        {
            Shape shape = shapeTool.getShape();

            // Only a Path2D can be passed to this JWlzPolygon constructor, so any other shape type
            // is skipped without a message.
            if (shape instanceof Path2D)
            {
                final JWlzPolygon wlzPoly = new JWlzPolygon((Path2D)shape);

                if (karyHandle != null)
                {
                    karyHandle.apply(
                            new KTransformer() {
                                public JKEState doTransKEState(JKEState kes)
                                {
                                    // The same call the freehand cut tool makes; only the way the
                                    // line is drawn differs.
                                    kes = kes.repCutCluster(wlzPoly);

                                    return kes;

                                }
                            },
                            commandString
                    );
                }
            }
        }
    }
}
