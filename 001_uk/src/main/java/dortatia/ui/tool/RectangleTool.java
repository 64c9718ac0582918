/*
 * Drags out an integer rectangle from the press point. A press starts a zero-size rectangle, and
 * each drag and the release resize it before the release ends it. Shift makes a square, and Alt
 * spans the size on both sides of the anchor.
 */
package dortatia.ui.tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class RectangleTool extends ShapeTool {


	public RectangleTool() {
	}

	public RectangleTool(ShapeToolCompletion completion) {
		super(completion);
	}

	Rectangle rect;

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if( start(e.getPoint()) ) {
			rect = new Rectangle( getStartPoint() );
			update(rect);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		mouseDraggedOrReleased(e);
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		mouseDraggedOrReleased(e);
		end(e.getPoint());
	}
	
	void mouseDraggedOrReleased(MouseEvent e) {
		if( isInProgress() ) {
			Point anchor = getStartPoint();
			int x = e.getX();
			int y = e.getY();
			// Example: anchor (10,10) and pointer (4,30) give sw -1, w 6 and h 20. With Shift both
			// sizes become 6 and the far corner is (4,16). With Alt alone the frame runs from
			// (4,-10) to (16,30).
			int sw = x < anchor.x ? -1 : 1;
			int sh = y < anchor.y ? -1 : 1;
			int w = Math.abs(x - anchor.x);
			int h = Math.abs(y - anchor.y);
			if( e.isShiftDown() )
				w = h = Math.min(w, h);
			if( e.isAltDown() )
				rect.setFrameFromCenter(anchor.x, anchor.y,
						anchor.x+w, anchor.y+h);
			else
				rect.setFrameFromDiagonal(anchor.x, anchor.y,
					anchor.x+w*sw, anchor.y+h*sh);
			
			update(rect);
		}

	}

}
