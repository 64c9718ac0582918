/*
 * Records a freehand path. A press starts the path at the pointer, each drag adds a straight
 * segment to the pointer, and a release either adds the last point and ends or cancels the stroke.
 * Enter closes the path and ends it. The static helpers describe a path as text and test whether
 * it contains a close segment.
 */
package dortatia.ui.tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.logging.Logger;

public class PencilTool extends ShapeTool {

	private static final String CLASS_NAME = "PencilTool";

	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	public PencilTool() {
	}

	public PencilTool(ShapeToolCompletion completion) {
		super(completion);
	}

	Path2D currentPath = null;

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if( start(e.getPoint()) ) {
			currentPath = new Path2D.Double();
			currentPath.moveTo(e.getX(), e.getY());
			update(currentPath);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
		if( isInProgress() ) {
			currentPath.lineTo(e.getX(), e.getY());
			update(currentPath);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		if( isInProgress() ) {
			// A single click released at the press pixel counts as no stroke, so null is passed to
			// both update and end instead of a one-point path.
			if( e.getClickCount() <= 1
					&& e.getX() == getStartPoint().x && e.getY() == getStartPoint().y ) {
				update(null);
				end(null);
			} else {
				currentPath.lineTo(e.getX(), e.getY());
				update(currentPath);
				end(e.getPoint());
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		super.mouseClicked(e);
		if( e.getClickCount() == 2 && !e.isConsumed() ) {
			logger.info("double click in PencilTool");
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		if( isInProgress() && e.getKeyCode() == KeyEvent.VK_ENTER) {
			currentPath.closePath();
			update(currentPath);
			// The path is ended at its start point because closePath joins the path back to where
			// it began.
			end(getStartPoint());
		}
	}

	/**
	 * Writes one line per segment with its coordinates in %g form, then flags taken from an Area
	 * built from the path, plus isPathClosed. Area treats an open path as implicitly closed, so
	 * the Area flags can describe a region even when isClosed is false.
	 */
	static String pathAsString(Path2D s) {

		StringBuffer sb = new StringBuffer();
		// Six doubles are enough for the largest segment, a cubic, which has three points.
		double cs[] = new double[6];
		for( PathIterator iter = s.getPathIterator(null);
				!iter.isDone(); iter.next() ) {
			int segType = iter.currentSegment(cs);
			switch(segType) {
			case PathIterator.SEG_MOVETO:
				sb.append(String.format("MOVETO %g %g\n", cs[0], cs[1]));
				break;
			case PathIterator.SEG_LINETO:
				sb.append(String.format("LINETO %g %g\n", cs[0], cs[1]));
				break;
			case PathIterator.SEG_QUADTO:
				sb.append(String.format("QUADTO %g %g %g %g\n",
						cs[0], cs[1], cs[2], cs[3]));
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append(String.format("CUBICTO %g %g %g %g %g %g\n",
						cs[0], cs[1], cs[2], cs[3], cs[4], cs[5]));
				break;
			case PathIterator.SEG_CLOSE:
				sb.append(String.format("CLOSE\n"));
				break;
			default:
				sb.append(String.format("UNDEF\n"));
				break;
			}
		}
		Area area = new Area(s);
		sb.append(String.format("isPolygonal = %s\n", area.isPolygonal()));
		sb.append(String.format("isSingular = %s\n", area.isSingular()));
		sb.append(String.format("isRectangular = %s\n", area.isRectangular()));
		sb.append(String.format("isClosed = %s\n", isPathClosed(s)));
		sb.append(String.format("isEmpty = %s\n", area.isEmpty()));
		
		return sb.toString();
	}

	static float scratch[] = new float[6];

	/**
	 * Returns true as soon as any segment is SEG_CLOSE, so a close anywhere in the path counts,
	 * not only at its end; the coordinates written into scratch are not used.
	 */
	static boolean isPathClosed(Path2D p) {
		for( PathIterator iter = p.getPathIterator(null);
				!iter.isDone(); iter.next() )
			if( iter.currentSegment(scratch) == PathIterator.SEG_CLOSE )
				return true;
		return false;
	}
}
