/*
 * Rotates one object. mousePressed selects the object under the pointer and hands its upright
 * boundary to RotateTool as the shape to preview. mouseDragged records that a drag happened.
 * Completion applies repRotateSelected with the tool's angle after a drag, or with pi after a
 * plain click. A press that hits nothing never reaches the superclass, so no rotation is tracked.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.RotateTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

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
 * Rotates the selected karyotype object by dragging around it.
 */
public class KaryotypeRotateTool extends RotateTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypeRotateTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	// The current karyotype handle
	KaryHandle karyHandle;

	String commandString;

	/**
	 * Reset on every press and set by any drag; shapeToolCompleted uses it to choose between the
	 * tool's angle and a half turn.
	 */
	private transient boolean wasDragged = false;

	
	public KaryotypeRotateTool(KaryHandle karyHandle, String commandString) {
		this.karyHandle = karyHandle;
		this.commandString = STString.getString("action." + commandString + ".name");
		setCursor(DSCursor.rotate.cursor());
		setCompletion(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		logger.entering(CLASS_NAME, "mousePressed", e);

		wasDragged = false;
		int objIndex = KaryotypeUtilities.doKaryPointSelect(karyHandle, e.getPoint(), false);
		if (objIndex >= 0) {
			KaryState state = karyHandle.getState();
			JKEState keState = state.getKEState();
			Rectangle karyRect = keState.getNthImageKaryLoc(objIndex);
			Shape chosenShape = keState.getNthUprightBoundary(objIndex).toPath2D();
			// The upright boundary is moved by the x and y of the object's image location
			// rectangle, so the rotating outline sits over the object in the view.
			chosenShape = new Area(chosenShape);
			AffineTransform at =
					AffineTransform.getTranslateInstance(karyRect.getX(), karyRect.getY());
			setShapeToTransform(at.createTransformedShape(chosenShape));
			super.mousePressed(e);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		wasDragged = true;
		super.mouseDragged(e);
	}

	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		// A click without a drag rotates the object upside down.
		final float angle = wasDragged ? (float) ((RotateTool)shapeTool).getAngle() : (float) Math.PI;
		// Angles within 0.01 either way are dropped; for example, a drag giving 0.005 applies
		// nothing, while a click's pi always passes.
		if(Math.abs(angle) <= 0.01f) {
			return; // there's no point in rotating just a little bit
		}
		if(karyHandle != null) {
			karyHandle.apply(new KTransformer() {
				public JKEState doTransKEState(JKEState keState) {
					return keState.repRotateSelected(angle);
				}
			}, commandString);
		}
	}
}
