package dortatia.ui.tool;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * A simple wrapper around a given MouseWheelListener. Takes the mouse position and makes sure
 * that it is in untransformed coordinates on passing it on to the wrapped
 * MouseWheelListener.
 * 
 */
class TransformedMouseWheelListener implements MouseWheelListener {
	
	/**
	 * Underlying MouseWheelListener provided in the constructor.
	 */
	MouseWheelListener rawMouseWheelListener;
	
	public TransformedMouseWheelListener(MouseWheelListener l) {
		assert (l != null);
		rawMouseWheelListener = l;
	}

	/**
	 * Get (the) raw MouseWheelListener. Really only useful for the addremove
	 * already in TransformedComponent so we can support adding/removing listeners.
	 * @return MouseWheelListener (original, provided in constructor).
	 */
	MouseWheelListener getRawMouseWheelListener() { return rawMouseWheelListener; }
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
	 */
	public void mouseWheelMoved(MouseWheelEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseWheelListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			// MouseWheelEvent is a MouseEvent, so only the point is converted; wheel rotation
			// passes through unchanged. Events from other sources are dropped.
			rawMouseWheelListener.mouseWheelMoved(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
}
