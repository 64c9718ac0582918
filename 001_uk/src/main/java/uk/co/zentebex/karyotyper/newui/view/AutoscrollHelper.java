/*
 * Scrolls the JViewport that encloses a component while a drag hovers near the edges of its
 * JScrollPane. Each autoscroll call compares the current pointer position on screen with the
 * scroll pane's screen origin, offset by autoscrollInsets. When the pointer is inside an edge
 * band, it moves the view position by scrollUnits, clamped to the view bounds. It logs a trace of
 * each call at info level.
 */
package uk.co.zentebex.karyotyper.newui.view;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class AutoscrollHelper implements Autoscroll {

	@SuppressWarnings("unused")
	private static final String CLASS_NAME =
			AutoscrollHelper.class.getName();
	@SuppressWarnings("unused")
	private static final Logger LOG = 
			Logger.getLogger(CLASS_NAME);

	/**
	 * The margin inside the scrollPane at which autoscroll is triggered.
	 */
	Insets autoscrollInsets = new Insets(50, 60, 30, 30);
	/**
	 * The number of pixels to scroll by.
	 */
	Dimension scrollUnits;

	public Dimension getScrollUnits() {
		return scrollUnits;
	}

	/**
	 * Setting null makes the next autoscroll call compute the default step again from the viewport
	 * size.
	 */
	public void setScrollUnits(Dimension scrollUnits) {
		this.scrollUnits = scrollUnits;
	}

	/**
	 * These insets only set the trigger bands inside autoscroll; getAutoscrollInsets does not
	 * return them.
	 */
	public void setAutoscrollInsets(Insets insets) {
		this.autoscrollInsets = insets;
	}

	JComponent component;

	public AutoscrollHelper(JComponent component) {
		this.component = component;
	}

	@Override
	public void autoscroll(Point cursorLocn) {
		// With no component there is nothing to scroll, so the call does nothing.
		if(component == null)
			return;
		JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class,
				component);
		JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class,
				component);
		// The component must sit inside both a viewport and a scroll pane, otherwise no scrolling
		// happens.
		if ((viewport != null) && (scrollPane != null)) {
			// The step is computed once and then kept even if the viewport is resized; a 400x300
			// viewport gives 20x15.
			if(scrollUnits == null) {
				// default to 1/20 of the displayed window
				scrollUnits = new Dimension(viewport.getWidth() / 20, viewport.getHeight() / 20);
			}
			// The scroll pane origin is converted to screen coordinates so it can be compared with
			// the pointer location.
			final Point scrollPaneScreenLocation = new Point(0,0);
			SwingUtilities.convertPointToScreen(scrollPaneScreenLocation, scrollPane);
			// Decisions use the live pointer location rather than cursorLocn, which is only
			// logged.
			final Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("autoscroll(%d,%d)  scrollPaneScreenLocation=%d,%d mouseLoc=%d,%d\n", 
					cursorLocn.x, cursorLocn.y, 
					scrollPaneScreenLocation.x, scrollPaneScreenLocation.y,
					mouseLoc.x, mouseLoc.y));
			final Point vpPosition = viewport.getViewPosition();
			final Rectangle viewPortVisible = viewport.getViewRect();
			final Dimension viewSize = viewport.getViewSize();
			sb.append(String.format("viewPortVisible=[%d,%d,%d,%d]\n", 
					viewPortVisible.x, viewPortVisible.y,
					viewPortVisible.width, viewPortVisible.height));
			boolean isScrollRequired = false;
			// x-axis
			if (mouseLoc.x < (scrollPaneScreenLocation.x + autoscrollInsets.left)) {
				sb.append("Scroll right\n");
				vpPosition.x =
						Math.max(0, vpPosition.x - scrollUnits.width);
				isScrollRequired = true;
			} else if (mouseLoc.x > (scrollPaneScreenLocation.x + viewPortVisible.width - autoscrollInsets.right)) {
				sb.append("Scroll left\n");
				// The clamp keeps the view inside the content, e.g. view width 1000, visible 400,
				// position 590, step 20 gives min(600, 610) = 600.
				vpPosition.x = Math.min(viewSize.width - viewPortVisible.width, vpPosition.x + scrollUnits.width);
				isScrollRequired = true;
			}

			// y-axis
			if (mouseLoc.y < (scrollPaneScreenLocation.y + autoscrollInsets.top)) {
				sb.append("Scroll up\n");
				// The clamp stops at 0 so the position never goes negative.
				vpPosition.y =
						Math.max(0, vpPosition.y - scrollUnits.height);
				isScrollRequired = true;
			} else if (mouseLoc.y > (scrollPaneScreenLocation.y + viewPortVisible.height - autoscrollInsets.bottom)) {
				sb.append("Scroll down\n");
				vpPosition.y =
						Math.min(viewSize.height - viewPortVisible.height, vpPosition.y + scrollUnits.height);
				isScrollRequired = true;
			}
			
			assert(vpPosition.x >= 0);
			assert(vpPosition.x <= viewSize.width - viewPortVisible.width);
			assert(vpPosition.y >= 0);
			assert(vpPosition.y <= viewSize.height - viewPortVisible.height);
			
			sb.append(String.format("scrolling=%s\n", isScrollRequired));
			if (isScrollRequired) {
				viewport.setViewPosition(vpPosition);
			}
			LOG.info(sb.toString());
		}
	}

	Insets maxInsets = null;
	@Override
	public Insets getAutoscrollInsets() {
		// Returning maximum insets marks every point of the component as inside the autoscroll
		// band, leaving autoscroll to apply its own edge test.
		if (maxInsets == null) {
			maxInsets = new Insets(Integer.MAX_VALUE,
					Integer.MAX_VALUE,
					Integer.MAX_VALUE,
					Integer.MAX_VALUE);
		}
		return maxInsets;
	}

}
