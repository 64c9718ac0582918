/*
 * Erases with a brush stroke whose width comes from the application's erase brush size. When the
 * stroke completes, its shape is turned into an Area, then a polyline, then a JWlzPolygon. That
 * polygon is applied to the karyotype state through repTrim as one transformation, labelled with
 * the localised command name.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.BrushTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Shape;
import java.awt.geom.Area;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.util.DSCursor;
import uk.co.zentebex.util.GraphicsUtilities;
import uk.co.zentebex.util.Polyline;

/**
 * Erase tools delete a polygonal area of the cell image intersected with the 
 * selected karyotype objects. This is like the /trim operation.
 */
public class KaryotypeEraseTool extends BrushTool implements ShapeToolCompletion {

	private static final String CLASS_NAME = KaryotypeEraseTool.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	// The current karyotype handle
	KaryHandle karyHandle;

	String commandString;

	public KaryotypeEraseTool(KaryHandle karyHandle, String commandString) {
		logger.entering(CLASS_NAME, "KaryotypeEraseTool", karyHandle);

		this.karyHandle = karyHandle;
		// The command key is resolved once, through the resource key action.<command>.name, and
		// that label goes with every apply.
		this.commandString = STString.getString("action." + commandString + ".name");
		setCursor(DSCursor.paintbrush.cursor());
		setBrushWidth(ApplicationSettings.getEraseBrushSize());
		setCompletion(this);
	}

	@Override
	public void shapeToolCompleted(ShapeTool shapeTool) {
		logger.entering(CLASS_NAME, "done", shapeTool);

		if(shapeTool.getShape() != null) {
			Shape shape = shapeTool.getShape();
			// The brush outline is treated as a region via Area before being flattened into a
			// polyline that JWlzPolygon accepts.
			Polyline	poly = GraphicsUtilities.polyFromArea(new Area(shape), 1.0);
			final JWlzPolygon wlzPoly = new JWlzPolygon(poly);
			if(karyHandle != null) {
				// The polygon is built before apply, so the transformer only captures the finished
				// polygon; with a null handle the stroke is dropped.
				karyHandle.apply(new KTransformer() {
					public JKEState doTransKEState(JKEState keState) {
						return keState.repTrim(wlzPoly);
					}
				}, commandString);
			}
		}
	}
}
