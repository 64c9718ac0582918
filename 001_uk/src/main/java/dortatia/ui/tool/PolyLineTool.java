/*
 * Builds a polyline one click at a time. The first press starts it, each later press fixes a
 * vertex, and moving the pointer shows a rubber-band segment from the last vertex to the pointer.
 * A double click ends the line at that point, and Enter closes it back to the start. strokeArea
 * returns its argument unchanged.
 */
package dortatia.ui.tool;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

public class PolyLineTool extends ShapeTool {

	public PolyLineTool() {
	}

	public PolyLineTool(ShapeToolCompletion completion) {
		super(completion);
	}

	Path2D previousPath = null; // polyline excluding last segment
	Path2D currentPath = null; // polyline including last segment
	
	Stroke stroke = new BasicStroke(1f/100, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		int x = e.getX();
		int y = e.getY();
		if( !isInProgress() ) {
			if( start(e.getPoint()) ) {
				previousPath = new Path2D.Double();
				previousPath.moveTo(x, y);
				currentPath = new Path2D.Double();
				currentPath.moveTo(x, y);
				update(strokeArea(currentPath));
			}
		} else {
			currentPath.lineTo(x, y);
			previousPath.lineTo(x, y);
			update(strokeArea(currentPath));
			// The second press of a double click has already added its vertex above. Consuming the
			// event lets code that checks isConsumed skip this double click.
			if( e.getClickCount() == 2 && !e.isConsumed()) {
				e.consume();
				end(e.getPoint());
			}
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e);
		if( isInProgress() ) {
			// The preview is rebuilt from the fixed vertices plus one segment to the pointer, so
			// each move replaces the rubber-band segment instead of adding another.
			currentPath.reset();
			currentPath.append(previousPath, false);
			currentPath.lineTo( e.getX(), e.getY() );
			update(strokeArea(currentPath));
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		if( isInProgress() && e.getKeyCode() == KeyEvent.VK_ENTER) {
			currentPath.closePath();
			update(currentPath);
			end(getStartPoint());
		}
	}

	private Shape strokeArea(Shape untransformedShape) {
		return untransformedShape; // stroking is disabled
	}
}
