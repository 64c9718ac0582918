package dortatia.ui.tool;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A simple wrapper around a given MouseListener. Takes the mouse position and makes sure
 * that it is in untransformed coordinates on passing it on to the wrapped
 * MouseListener.
 * 
 */
class TransformedMouseListener implements MouseListener {
	
	/**
	 * Underlying MouseListener provided in the constructor.
	 */
	MouseListener rawMouseListener = null;
	
	public TransformedMouseListener(MouseListener l) {
		// The assert only runs with assertions enabled; otherwise the null check in each handler
		// turns a null listener into a no-op.
		assert (l != null);
		rawMouseListener = l;
	}
	
	/**
	 * Get (the) raw MouseListener. Really only useful for the addremoveListner
	 * already in TransformedComponent so we can support addingremoving listeners.
	 */
	MouseListener getRawMouseListener() { return rawMouseListener; }
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent ev) {
		// Events whose source is not a TransformedComponent are not passed on at all.
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			// The listener sees content coordinates; the event is converted back afterwards so
			// later listeners of the same event see device coordinates.
			rawMouseListener.mouseClicked(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			rawMouseListener.mouseEntered(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			rawMouseListener.mouseExited(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			rawMouseListener.mousePressed(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent ev) {
		Object comp = ev.getSource();
		if (comp instanceof TransformedComponent && rawMouseListener != null) {
			((TransformedComponent)comp).inverseTransformMouseEvent(ev);
			rawMouseListener.mouseReleased(ev);
			((TransformedComponent)comp).transformMouseEvent(ev);
		}
	}
}
