/*
 * Top-level group of drawables that never reports itself as selected and passes a rectangle
 * selection on to each child, so only the children take part in selection.
 */
package dortatia.ui.tool;

import java.awt.geom.Rectangle2D;

public class DrawingRoot extends DrawableGroup {

	@Override
	public boolean isSelected() {
		return false;
	}


	@Override
	public void selectByRectangle(Rectangle2D r, boolean addToSelection) {
		for( Drawable item : this )
			item.selectByRectangle(r, addToSelection);		
	}

	private static final long serialVersionUID = -5152048829454047164L;

}
