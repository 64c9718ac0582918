/*
 * Handles mouse input for a karyotype view in one of two modes, chosen on each press. A press on a
 * segmented object switches to DRAG: the object is selected if needed, and once the pointer moves
 * far enough the view's TransferHandler exports it as a copy drag. A press anywhere else falls
 * back to the inherited rectangle tool, and when that rectangle completes, its bounds become an
 * area selection. The operation, pressedLoc and dragStarted fields carry state from mousePressed
 * into the later drag and release handlers, so those handlers depend on a press having come first.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.RectangleTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;
import dortatia.ui.tool.TransformedComponent;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import uk.co.zentebex.karyotyper.newui.KaryotypeUtilities;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.DSCursor;

/**
 * Selects karyotype objects with a rectangle, or drags a hit object out of the view.
 */
public class KaryotypeDragClassifyTool extends RectangleTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypeDragClassifyTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	enum Operation {SELECT, DRAG}
	// Is the current user operation drag or select?
	Operation operation = Operation.SELECT;

	// The current karyotype handle
	KaryHandle karyHandle;
	
	// The point the mouse was initially pressed -- used for calculating when a drag has started.
	private Point pressedLoc;
	private boolean dragStarted = false;
	
	/**
	 * Minimum distance from the press point before a DRAG press starts exporting; for example,
	 * moving 6 right and 8 down gives 10, which is no longer below the limit.
	 */
	private final int DRAG_SENSITIVITY = 10;

	public KaryotypeDragClassifyTool(KaryHandle karyHandle) {
		this.karyHandle = karyHandle;
		// The tool is its own completion listener, so a finished rectangle comes back to
		// shapeToolCompleted.
		this.setCompletion(this);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		logger.entering(CLASS_NAME, "mousePressed", e);
		
		pressedLoc = e.getPoint();
		dragStarted = false;

		// With no handle, state or engine state, nothing else happens: operation keeps its
		// previous value and the superclass never sees the press.
		if(karyHandle != null && karyHandle.getState() != null 
				&& karyHandle.getState().getKEState() != null) {
			KaryState state = karyHandle.getState();
			JKEState keState= state.getKEState();
			int numSegObjects = keState.getNumSegObjects();
			int objIndex = keState.getHitKaryObject(e.getPoint(), false);

			if(objIndex >= 0 && objIndex < numSegObjects) {
				operation = Operation.DRAG;
				setCursor(DSCursor.grabber.cursor());
				boolean isAddToSelection = e.isShiftDown() || e.isControlDown();
				// An object that is already selected is left alone, so a multi-object selection
				// survives the start of a drag; with Shift or Ctrl held, the point select adds to
				// the selection.
				if (!keState.getNthIsSelected(objIndex) || isAddToSelection) {
					KaryotypeUtilities.doKaryPointSelect(karyHandle, e.getPoint(), isAddToSelection);
				}
			} else {
				operation = Operation.SELECT;
				setCursor(DSCursor.arrow.cursor());
				// Only this branch forwards the press, so rectangle tracking starts only when no
				// object was hit.
				super.mousePressed(e);
			}
		}
	}
	
	public void mouseDragged(MouseEvent e) {
		if (operation == Operation.SELECT) {
			super.mouseDragged(e);
		} else {
			Point currentPos = e.getPoint();
			int d = (int)Point2D.distance(currentPos.x, currentPos.y,
					pressedLoc.x, pressedLoc.y);
			// Once dragStarted is set, small movements no longer hold the export back, even if the
			// pointer comes back near the press point.
			if (d < DRAG_SENSITIVITY && !dragStarted) {
				return;
			}
			dragStarted = true;
			
	        Component comp = e.getComponent();
			if(!(comp instanceof JComponent)) {
				return;
			}
			JComponent jcomp = (JComponent)comp;
			TransferHandler transferHandler = jcomp.getTransferHandler();
	        
			if (e.getComponent()instanceof TransformedComponent) {
				((TransformedComponent) e.getComponent()).transformMouseEvent(e);
			}
			
			transferHandler.exportAsDrag(jcomp, e, TransferHandler.COPY);
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		// DRAG releases are not forwarded, which matches the press that was also kept from the
		// superclass.
		if (operation == Operation.SELECT) {
			super.mouseReleased(e);
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		logger.entering(CLASS_NAME, "mouseMoved", e);

		if (e.getButton() == 0) { // no buttons pressed
			if(karyHandle == null || karyHandle.getState() == null 
					|| karyHandle.getState().getKEState() == null) {
				return;
			}

			JKEState keState = karyHandle.getState().getKEState();
			int numSegObjects = keState.getNumSegObjects();
			int objIndex = keState.getHitKaryObject(e.getPoint(), false);

			if(objIndex >= 0 && objIndex < numSegObjects) {
				setCursor(DSCursor.grabber.cursor());
			} else {
				setCursor(DSCursor.arrow.cursor());
			}
		}

		super.mouseMoved(e);
	}
	
	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		if (operation == Operation.SELECT) {
			if(shapeTool.getShape() != null) {
				Rectangle r = shapeTool.getShape().getBounds();
				// A click without movement gives an empty rectangle; for example, (40,50,0,0)
				// becomes (40,50,1,1), so the area select still covers the click point.
				if(r.isEmpty()) {
					r = new Rectangle(r.x, r.y,
							r.width == 0 ? 1 : r.width,
							r.height == 0 ? 1 : r.height);
				}
				KaryotypeUtilities.doKaryAreaSelect(karyHandle, r, false);
			}
		}
	}
}
