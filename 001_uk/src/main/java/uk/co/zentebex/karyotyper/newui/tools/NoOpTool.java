/*
 * A point tool that changes no state: it shows the no-op cursor and, after each completed click,
 * only beeps through the default AWT Toolkit.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PointTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Toolkit;

import uk.co.zentebex.util.DSCursor;

@SuppressWarnings("serial")
public class NoOpTool extends PointTool implements ShapeToolCompletion
{
    public NoOpTool()
    {
        setCursor(DSCursor.noop.cursor());
        setCompletion(this);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        Toolkit.getDefaultToolkit().beep();
    }
}
