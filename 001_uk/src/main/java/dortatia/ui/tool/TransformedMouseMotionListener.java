package dortatia.ui.tool;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * A simple wrapper around a given MouseMotionListener. Takes the mouse position and makes sure
 * that it is in untransformed coordinates on passing it on to the wrapped
 * MouseMotionListener.
 * 
 */
class TransformedMouseMotionListener implements MouseMotionListener {
	
	/**
	 * Underlying MouseMotionListener provided in the constructor.
	 */
	MouseMotionListener rawMouseMotionListener;
	
	public TransformedMouseMotionListener(MouseMotionListener l) {
		// The assert only applies when assertions are enabled; each handler also checks for null.
		assert (l != null);
		rawMouseMotionListener = l;
	}
	
	/**
	 * Get (the) raw MouseMotionListener. Really only useful for the addremove
	 * already in TransformedComponent so we can support adding/removing listeners.
	 * @return MouseMotionLister (original, provided in constructor).
	 */
	MouseMotionListener getRawMouseMotionListener() { return rawMouseMotionListener; }

	/* *
     * {@inheritDoc}
     * Need to patch the point in MouseEvent such that its got the offset and scale
     * properly taken into account...
     */
	public void mouseDragged(MouseEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseMotionListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			// Converted around the call so the listener gets content coordinates and the event is
			// restored for others. Events from other sources are dropped.
			rawMouseMotionListener.mouseDragged(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseMotionListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			rawMouseMotionListener.mouseMoved(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
}
