/*
 * Adds or removes a cross marker at a clicked point; ActionType fixes which one for each tool
 * instance. The constructor picks the matching cursor. On completion the corner of the click's
 * bounds is captured, and a KaryState transformer calling repAddCross or repRemoveCross is applied
 * through the handle. The matching command name from the Strings bundle goes with it.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PointTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Point;
import java.awt.Shape;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.util.DSCursor;

@SuppressWarnings("serial")
public class MetaphaseCrossTool extends PointTool implements ShapeToolCompletion
{
    /**
     * Fixed at construction; one instance never switches between adding and removing.
     */
    public enum ActionType {Add, Remove}

    private static final String CLASS_NAME = MetaphaseCrossTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    private final ResourceBundle strings = ResourceBundle.getBundle("Strings");

    /**
     * Both keys must exist in the Strings bundle even though an instance uses only one of them;
     * otherwise construction throws MissingResourceException.
     */
    String addCrossCommandName = strings.getString("action.addCross.name");
    String removeCrossCommandName = strings.getString("action.removeCross.name");

    KaryHandle karyHandle;
    ActionType actionType;

    public MetaphaseCrossTool(KaryHandle karyHandle, ActionType actionType)
    {
    	this.actionType = actionType;
        this.karyHandle = karyHandle;
        // Any value other than Add, including null, gets the remove cursor.
        setCursor(actionType == ActionType.Add ? DSCursor.addcross.cursor() : DSCursor.rmvcross.cursor());
        setCompletion(this);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        if (shapeTool.getShape() != null)
        {
            Shape shape = shapeTool.getShape();
            // Takes the top-left corner of the shape's bounds. The Point is final so either
            // transformer can capture it.
            final Point p = shape.getBounds().getLocation();

            if (karyHandle != null)
            {
            	// Anything but Add, null included, runs the remove branch, which matches the
            	// cursor chosen in the constructor.
            	if (ActionType.Add == actionType)
            	{
                    karyHandle.apply(
                            new KTransformer() {
                                // Overrides the KaryState hook, while the cut, join and overlap
                                // tools override the JKEState hook.
                                public KaryState doTransState(KaryState s)
                                {
                                   return s.repAddCross(p);
                                }
                            },
                            addCrossCommandName
                    );
                }
            	else
            	{
                    karyHandle.apply(
                            new KTransformer() {
                                public KaryState doTransState(KaryState s)
                                {
                                   return s.repRemoveCross(p);
                                }
                            },
                            removeCrossCommandName
                    );
                }
            }         
        }
    }
}
