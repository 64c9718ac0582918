/*
 * Drags out an ellipse from the press point. A press starts a zero-size ellipse, each drag resizes
 * it, and a release resizes it once more before ending. Shift forces a circle, and Alt grows the
 * ellipse outward with the press point as its centre.
 */
package dortatia.ui.tool;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;

public class Ellipse2DTool extends ShapeTool {

	public Ellipse2DTool() {
	}

	public Ellipse2DTool(ShapeToolCompletion completion) {
		super(completion);
	}

	Ellipse2D ellipse;

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if( start(e.getPoint()) ) {
			ellipse = new Ellipse2D.Double(getStartPoint().getX(), getStartPoint().getY(), 0,0);
			update(ellipse);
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
			// The signs keep the drag direction, so the frame can extend left of or above the
			// anchor. Example: anchor (50,50) and pointer (30,80) give w 20 and h 30, and the far
			// corner is (30,80); with Shift both become 20 and the corner is (30,70).
			int sw = x < anchor.x ? -1 : 1;
			int sh = y < anchor.y ? -1 : 1;
			int w = Math.abs(x - anchor.x);
			int h = Math.abs(y - anchor.y);
			if( e.isShiftDown() )
				w = h = Math.min(w, h);
			// From the centre the frame spans w and h on each side of the anchor, so the signs are
			// not needed and the width is 2w.
			if( e.isAltDown() )
				ellipse.setFrameFromCenter(anchor.x, anchor.y,
						anchor.x+w, anchor.y+h);
			else
				ellipse.setFrameFromDiagonal(anchor.x, anchor.y,
					anchor.x+w*sw, anchor.y+h*sh);
			
			update(ellipse);
		}

	}

}
