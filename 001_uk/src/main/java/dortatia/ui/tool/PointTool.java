/*
 * Completes a shape on each press: it starts at the pointer, reports a zero-size rectangle there
 * and ends at once, so dragging and releasing add nothing.
 */
package dortatia.ui.tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class PointTool extends ShapeTool {

	public PointTool() {
	}

	public PointTool(ShapeToolCompletion completion) {
		super(completion);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		Point p = e.getPoint();
		start(p);
		update(new Rectangle(p.x, p.y, 0, 0));
		end(p);
	}
	
}
