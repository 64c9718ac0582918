package uk.co.zentebex.swing;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;

public class DSDesktopPane extends JDesktopPane {

	public DSDesktopPane() {
		super();
		setDesktopManager(new ImprovedDesktopManager());
	}

	/**
	 * Stops internal frames from being dragged above the top edge of the desktop.
	 */
	private static class ImprovedDesktopManager extends DefaultDesktopManager
	{
		@Override
		public void dragFrame(JComponent f, int x, int y)
		{
			// Only the top edge is clamped; x may still go negative, so frames can leave the
			// sides.
			if (y < 0)
				y = 0;
			super.dragFrame(f, x, y);
		}
	}
}
