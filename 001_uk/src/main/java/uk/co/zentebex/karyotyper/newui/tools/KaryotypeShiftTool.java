/*
 * Moves one object vertically. mousePressed selects the hit object and gives its boundary to
 * TranslateTool. Each drag and release event is then rewritten by constrainMouseEvent before the
 * superclass sees it: this cancels the horizontal offset and limits the vertical one, taking the
 * object's existing micro-move into account. On completion, the Y part of the translation becomes
 * a repMicroMoveSelected call. objIndex is set on the press and read by every later event in the
 * gesture.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;
import dortatia.ui.tool.TranslateTool;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.newui.KaryotypeUtilities;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.DSCursor;

/**
 * Allows automatic shifts to be adjusted vertically.
 * The difference between this and Translate is that Shift Tool constrains
 * drags to the vertical.
 */
public class KaryotypeShiftTool extends TranslateTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypeShiftTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	// The current karyotype handle
	private KaryHandle karyHandle;
	private String commandString;

	// The index of the currently adjusted karyotype object.
	private int objIndex = -1;

	/**
	 * Bound on the object's combined vertical offset: existing micro-move plus the current drag,
	 * in either direction.
	 */
	private static final int MAX_Y_SHIFT = 100;


	public KaryotypeShiftTool(KaryHandle karyHandle, String commandString) {
		this.karyHandle = karyHandle;
		this.commandString = STString.getString("action." + commandString + ".name");
		setCursor(DSCursor.updownarrow.cursor());
		setCompletion(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		logger.entering(CLASS_NAME, "mousePressed", e);

		objIndex = KaryotypeUtilities.doKaryPointSelect(karyHandle, e.getPoint(), false);
		if (objIndex >= 0) {
			KaryState state = karyHandle.getState();
			JKEState keState = state.getKEState();
			Rectangle karyRect = keState.getNthImageKaryLoc(objIndex);

			Shape chosenShape =
					keState.getNthUprightBoundary(objIndex).toPath2D();
			chosenShape = new Area(chosenShape);
			AffineTransform at =
					AffineTransform.getTranslateInstance(karyRect.getX(), karyRect.getY());
			setShapeToTransform(at.createTransformedShape(chosenShape));
		}
		// The press reaches TranslateTool even on a miss; objIndex then stays negative, so later
		// events pass through unconstrained.
		super.mousePressed(e);
	}

	private void constrainMouseEvent(MouseEvent e) {
		if (objIndex < 0 ||
				karyHandle == null ||
				karyHandle.getState() == null ||
				karyHandle.getState().getKEState() == null) {
			return; // Nothing to constrain
		}
		KaryState state = karyHandle.getState();
		JKEState keState = state.getKEState();

		// For existing micro-move m and drag offset dy, the event's y offset ends as dy while
		// |dy+m| is at most 100, and is otherwise clipped so that m plus the offset is 100 or
		// -100; for example, m=20 and dy=90 give y=110, reduced to 10, so the event moves only 80.
		int x = e.getPoint().x - this.getStartPoint().x;
		int y = e.getPoint().y - this.getStartPoint().y;
		y += keState.getNthObjectMicroMoveY(objIndex);

		if (y > MAX_Y_SHIFT) {
			y -= MAX_Y_SHIFT;
		} else if (y < -MAX_Y_SHIFT) {
			y += MAX_Y_SHIFT;
		} else {
			y = 0;
		}
		// translatePoint mutates the event in place, so the superclass sees the constrained
		// position with x back at the start point.
		e.translatePoint(-x, -y);
	}

	public void mouseDragged(MouseEvent e) {
		constrainMouseEvent(e);
		super.mouseDragged(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		constrainMouseEvent(e);
		super.mouseReleased(e);
	}

	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		if(shapeTool.getShape() != null) {
			AffineTransform at = ((TranslateTool)shapeTool).getAffineTransform();
			// The translation's Y is truncated to an int and passed with zero x, so the completed
			// move is only ever vertical.
			final int shiftY = (int)at.getTranslateY();
			if(karyHandle != null) {
				karyHandle.apply(new KTransformer() {
					public JKEState doTransKEState(JKEState keState) {
						return keState.repMicroMoveSelected(0, shiftY);
					}
				}, commandString);
			}
		}
	}
}
