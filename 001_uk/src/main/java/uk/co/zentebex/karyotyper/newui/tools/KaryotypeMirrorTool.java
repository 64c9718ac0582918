/*
 * Mirrors an object on click. The location of the completed point shape's bounds selects the
 * object under it, replacing any earlier selection. The state is then transformed with
 * repHorizontalFlip, under the command label resolved at apply time.
 */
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
 * Mirror objects horizontally.
 */
public class KaryotypeMirrorTool extends PointTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypeMirrorTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private KaryHandle karyHandle;
	private String commandString;

	/**
	 * Constructs a tool for mirroring karyotype objects in a karyotype.
	 * @param karyHandle the selection of objects to mirror.
	 * @param cursor mirroring cursor
	 */
	public KaryotypeMirrorTool(KaryHandle karyHandle, String commandString, Cursor cursor) {
		this.karyHandle = karyHandle;
		// Unlike the cut tools, this stores the raw command key and resolves it to a label only
		// when apply runs.
		this.commandString = commandString;
		setCursor(DSCursor.leftrightarrow.cursor());
		setCompletion(this);
	}

	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		logger.entering(CLASS_NAME, "done", shapeTool);

		if(shapeTool.getShape() != null) {
			final Point p = shapeTool.getShape().getBounds().getLocation();
			// The selection is made before the transform, because repHorizontalFlip acts on
			// whatever is selected after this call.
			KaryotypeUtilities.doKaryPointSelect(karyHandle, p, false);

			KTransformer transformer = new KTransformer() {
				@Override
				public JKEState doTransKEState(JKEState keState) {
					return keState.repHorizontalFlip();
				}
			};

			// karyHandle is used here without a null check, so the tool needs a non-null handle.
			karyHandle.apply(transformer, STString.getString("action." + commandString + ".name"));
		}
	}
}
