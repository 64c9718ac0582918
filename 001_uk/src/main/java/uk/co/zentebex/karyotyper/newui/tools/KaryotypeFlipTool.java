package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PointTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Cursor;
import java.awt.Point;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.newui.KaryotypeUtilities;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.DSCursor;

/**
 * Flip objects by rotating them through half a turn.
 */
public class KaryotypeFlipTool extends PointTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypeFlipTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private KaryHandle karyHandle;
	private String commandString;


	/**
	 * Constructs a tool for flipping karyotype objects in a karyotype.
	 * @param karyHandle the selection of objects to flip.
	 * @param cursor flipping cursor
	 */
	public KaryotypeFlipTool(KaryHandle karyHandle, String commandString, Cursor cursor) {
		this.karyHandle = karyHandle;
		// Stored raw. The localised name is looked up at each completion.
		this.commandString = commandString;
		setCursor(cursor);
		setCompletion(this);
	}

	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		logger.entering(CLASS_NAME, "done", shapeTool);

		if(shapeTool.getShape() != null) {
			// Only the top-left of the point shape's bounds is used as the click location.
			final Point p = shapeTool.getShape().getBounds().getLocation();
			// Replaces the selection with the clicked object. The rotation then applies to
			// whatever is selected after this call.
			KaryotypeUtilities.doKaryPointSelect(karyHandle, p, false);

			KTransformer transformer = new KTransformer() {
				@Override
				public JKEState doTransKEState(JKEState keState) {
					// Rotate by PI to turn the object upside down.
					return keState.repRotateSelected((float)Math.PI);
				}
			};

			// The name is looked up from "action.<command>.name" each time the tool completes.
			karyHandle.apply(transformer, STString.getString("action." + commandString + ".name"));
		}
	}
}
