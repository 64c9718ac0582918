/*
 * Drags a shape by a pure translation: a press that starts the tool resets the transform to
 * identity, each drag or release sets it to the mouse offset from the start point, and release
 * then ends the tool.
 */
package dortatia.ui.tool;

import java.awt.event.MouseEvent;

public class TranslateTool extends TransformTool {
	public TranslateTool() {
		super();
	}
	
	public TranslateTool(ShapeToolCompletion completion) {
		super(completion);
	}
	
	/**
	 * Mouse Pressed starts the transform bit of this tool.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if (start(e.getPoint())) {
			getAffineTransform().setToIdentity();
			update(getUntransformedShape());
		}
	}
	
	public void mouseDraggedOrReleased(MouseEvent e) {
		if (isInProgress()) {
			// For example, start (10,10) and mouse (25,5) give dx 15, dy -5.
			double dx = e.getX() - getStartPoint().x;
			double dy = e.getY() - getStartPoint().y;
			// This replaces the transform rather than adding to it, so each event measures from
			// the start point.
			getAffineTransform().setToTranslation(dx, dy);
			update(getAffineTransform().createTransformedShape(getUntransformedShape()));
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
		// The shape is updated to the release point before end is called.
		mouseDraggedOrReleased(e);
		if (isInProgress()) {
			end(e.getPoint());
		}
	}
}
