/*
 * Cuts along a polyline drawn with the inherited polyline tool. When the polyline completes, a
 * Path2D shape is converted into a JWlzPolygon and applied to the karyotype state with repTrim,
 * under the localised command label. Shapes of other types, or a null handle, leave the state
 * unchanged.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.PolyLineTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.util.DSCursor;

/**
 * Trims karyotype objects along a drawn polyline.
 */
public class KaryotypePolygonCutTool extends PolyLineTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypePolygonCutTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	// The current karyotype handle
	private KaryHandle karyHandle;

	private String commandString;

	public KaryotypePolygonCutTool(KaryHandle karyHandle, String commandString) {
		logger.entering(CLASS_NAME, "KaryotypePolygonCutTool", karyHandle);

		this.karyHandle = karyHandle;
		// Looks up action.<command>.name once; this text labels each later trim.
		this.commandString = STString.getString("action." + commandString + ".name");
		setCursor(DSCursor.scissors.cursor());
		setCompletion(this);
	}

	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		logger.entering(CLASS_NAME, "done", shapeTool);

		if(shapeTool.getShape() != null) {
			Shape shape = shapeTool.getShape();
			// A non-Path2D shape cannot be handed to the JWlzPolygon constructor, so it is
			// skipped.
			if (shape instanceof Path2D) {
				final JWlzPolygon wlzPoly = new JWlzPolygon((Path2D)shape);
				if(karyHandle != null) {
					karyHandle.apply(new KTransformer() {
						public JKEState doTransKEState(JKEState keState) {
							return keState.repTrim(wlzPoly);
						}
					}, commandString);
				}
			}
		}
	}
}
