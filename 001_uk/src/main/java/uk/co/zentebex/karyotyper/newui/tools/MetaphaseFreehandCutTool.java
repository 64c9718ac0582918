/*
 * Cuts a cluster along a freehand pencil line. On completion, a Path2D shape is turned into a
 * JWlzPolygon and applied through the handle as a JKEState transformer calling repCutCluster,
 * named by the free-cut command string. Any other shape type, a null shape or a null handle leaves
 * the state untouched.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PencilTool;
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
public class MetaphaseFreehandCutTool extends PencilTool implements ShapeToolCompletion
{
    private static final String CLASS_NAME = MetaphaseFreehandCutTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final ResourceBundle strings = ResourceBundle.getBundle("Strings");

    /**
     * Final and read once per instance, so the action name cannot change after construction.
     */
    final String commandString = strings.getString("action.free-cut.name");

    KaryHandle karyHandle;

    public MetaphaseFreehandCutTool(KaryHandle karyHandle)
    {
        super();
        // The entry is logged under the method name MetaphaseCutTool, which is not this class's
        // own name.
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
           
            // Only a Path2D can be handed to this JWlzPolygon constructor, so other shape types
            // are ignored without any log message.
            if (shape instanceof Path2D)
            {
                // Built before the handle check, and final so the transformer can capture it.
                final JWlzPolygon wlzPoly = new JWlzPolygon((Path2D)shape);

                if (karyHandle != null)
                {
                    karyHandle.apply(
                            new KTransformer() {
                                public JKEState doTransKEState(JKEState kes)
                                {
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
