/*
 * Serializable bundle holding the drawing's root group, the next automatic label index, the stroke
 * width and the colour used while drawing.
 */
package dortatia.ui.tool;

import java.awt.Color;
import java.io.Serializable;

class DrawingState implements Serializable {
	private static final long serialVersionUID = -7667532847208466459L;


	DrawingRoot drawing;

	int nextAutoLabelIndex;
	
	float strokeWidth = 4.0f;
	
	Color drawInProgressColor = Color.RED;
};
