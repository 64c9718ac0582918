package dortatia.ui.tool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class RotateTool extends TransformTool {
	public RotateTool() {
	}

	public RotateTool(ShapeToolCompletion completion) {
		super(completion);

	}

	Point2D centre = null;

	public Point2D getCentre() {
		return centre;
	}

	private double angle;

	public double getAngle() {
		return angle;
	}

	/**
	 * A null shape returns after clearing the shape, leaving any earlier centre in place.
	 */
	public void setShapeToRotate(Shape shape, Point2D centre) {
		setShapeToTransform(shape);

		if (shape == null) {
			return;
		}

		// If a 'centre' point of rotation is provided,
		// set 'this.centre' to the given point.
		// otherwise, the centre of the shape's bounds is used when dragging
		if (centre != null) {
			this.centre = centre;
		}
	}

	@Override
	public void setShapeToTransform(Shape shape) {
		super.setShapeToTransform(shape);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if (start(e.getPoint())) {

			// set the affine transform to identity
			getAffineTransform().setToIdentity();

			update(getUntransformedShape());
		}
	}

	public void mouseDraggedOrReleased(MouseEvent e)
	{
		if (isInProgress() && getShape() != null) {
			// default rotation centre is the centre of the shape's bounds
			if (centre == null) {
				Shape shape = getShape();
				centre = new Point2D.Double(shape.getBounds().getCenterX(), shape.getBounds().getCenterY());
			}
			// atan2 takes (dx, dy), so both angles are measured from the y axis. Their difference
			// is still the turn from the start direction to the pointer. Example: centre (0,0),
			// start (10,0), pointer (0,10) give PI/2, and that rotation maps (10,0) onto (0,10).
			double angle1 = Math.atan2(getStartPoint().getX() - centre.getX(), getStartPoint().getY() - centre.getY());
			double angle2 = Math.atan2(e.getX() - centre.getX(), e.getY() - centre.getY());
			angle = angle1 - angle2;

			// Rotates about the centre and redraws the untransformed shape through it, so the
			// rotation never accumulates between events.
			getAffineTransform().setToRotation(angle, centre.getX(), centre.getY());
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
		mouseDraggedOrReleased(e);
		if (isInProgress())
			end(e.getPoint());
		// The centre is cleared on release, so the next rotation picks a new one unless Enter or
		// setShapeToRotate sets it.
		centre = null;
		repaint();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// Enter pins the rotation centre at the last pointer position.
			centre = getLastSeenPoint();
			repaint();
		}
	}

	/*
	 * This draws a cross for the centre of the rotation
	 */
	private int rotationCentreSize = 10;

	@Override
	public void draw(Graphics2D g2d) {
		// super draws tranformationshape
		super.draw(g2d);

		// draw rotation centre
		if (centre != null) {
			g2d.setColor(Color.BLACK);
			g2d.drawLine((int) centre.getX() - rotationCentreSize, (int) centre.getY(),
					(int) centre.getX() + rotationCentreSize, (int) centre.getY());
			g2d.drawLine((int) centre.getX(), (int) centre.getY() - rotationCentreSize, (int) centre.getX(),
					(int) centre.getY() + rotationCentreSize);
		}
	}
}
