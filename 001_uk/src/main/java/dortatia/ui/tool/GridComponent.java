/*
 * Transparent component that paints lines at fixed x and y pitches over its whole width and
 * height, using the transformed painting path of its parent class. It reports no preferred size of
 * its own.
 */
package dortatia.ui.tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

class GridComponent extends TransformedComponent {
	Color color;
	int xPitch, yPitch;

	GridComponent(Color color, int xPitch, int yPitch) {
		this.color = color;
		this.xPitch = xPitch;
		this.yPitch = yPitch;
		this.setOpaque(false);
	}

	@Override
	public Dimension getUntransformedPreferredSize() {
		return null;
	}

	@Override
	protected void paintTransformedComponent(Graphics2D g) {
		super.paintTransformedComponent(g);
		
		g.setColor(color);
		int width = this.getWidth();
		int height = this.getHeight();
		// Both pitches must be positive, since with zero the loops never advance. Each vertical
		// line is drawn again for every row and each horizontal line again for every column.
		for( int y = 0; y < height; y += yPitch )
			for( int x = 0; x < width; x += xPitch ) {
				g.drawLine(x, 0, x, height);
				g.drawLine(0, y, width, y);
			}
	}
}
