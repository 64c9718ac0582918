package dortatia.ui.tool;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * A JComponent that renders itself via a AffineTransform. 
 * Adds support for zooming, scaling, etc.
 * 
 */
public abstract class TransformedComponent extends JComponent {
	private static final String CLASS_NAME = TransformedComponent.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Current transform applied when painting.
	 */
	protected AffineTransform affineTransform = AffineTransform.getScaleInstance(1.0, 1.0);
	
	Dimension contentSize = null;
	
	/**
	 * A Default Stroke that we can reset after a Paint.
	 */
	private Stroke defaultStroke = new BasicStroke();
	
	/**
	 * Constructor.
	 */
	public TransformedComponent() {
		setScale(1.0);
		// setScale(1.0) matches the initial transform and returns early, so the preferred size is
		// computed here. This runs before subclass fields are initialized, so a subclass may
		// return null at this point, which is tolerated.
		recalculatePreferredSize();
	}
	
	/**
	 * Update the PreferredSize on the component based on the content and
	 * affine transform.  Should ba called where the underlying content is 
	 * modified in a way that changes its size.
	 */
	public void recalculatePreferredSize() {
		logger.entering(CLASS_NAME, "recalculatePreferredSize");
		Dimension dim = getUntransformedPreferredSize();
		// A null size leaves the preferred size as it was.
		if (dim == null) return;
		Rectangle r = new Rectangle(0, 0, dim.width, dim.height);
		// Only the size of the transformed bounds is kept, not their origin. For 200x100 content
		// at scale 2.0 this gives 400x200.
		r = affineTransform.createTransformedShape(r).getBounds();
		spareDimension.setSize(r.width, r.height); 
		setPreferredSize(spareDimension);
		repaint();
	}
	
	public void translateViewIntoPositveQuadrant() {
		// Expects a non-null untransformed size here, unlike recalculatePreferredSize.
		Dimension d = getUntransformedPreferredSize();
		Rectangle r = new Rectangle(0, 0, d.width, d.height);
		r = affineTransform.createTransformedShape(r).getBounds();
		if ((r.x != 0) || (r.y != 0)) {
			// Pre-concatenating applies this translation after the current transform, so the offset
			// is in device coordinates and moves the bounds to the origin.
			affineTransform.preConcatenate(AffineTransform.getTranslateInstance(-r.x, -r.y));
		}
		recalculatePreferredSize();
	}
	
	/**
	 * Set the scale for the component. 
	 * @param scale New scale.
	 */
	public void setScale(double scale) {
		logger.entering(CLASS_NAME, "setScale", scale);
		setAffineTransform(AffineTransform.getScaleInstance(scale, scale));
	}
	
	/**
	 * Get the scale of the component.
	 * @return scale.
	 */
	public double getScale() { 
		logger.entering(CLASS_NAME, "getScale");
		// Only the X scale is read. It equals the zoom when the transform is a uniform scale as
		// set by setScale; rotation or shear change its meaning.
		return affineTransform.getScaleX();
	}
	
	/**
	 * Width of the transformy component.
	 * @return width after transformation.
	 */
	public int getTransformedWidth() {
		// Content width visible in the view. The +1 covers the pixel lost by truncation: 401
		// pixels at scale 2.0 gives 200 + 1 = 201. Expects a nonzero scale.
		return (int)(getWidth() / getScale()) + 1;
	}
	
	/**
	 * Height of the transformy component.
	 * @return height after transformation.
	 */
	public int getTransformedHeight() {
		return (int)(getHeight() / getScale()) + 1;
	}
	
	/**
	 * A transformed variant of the paintComponent(Graphics)
	 * method. Defaults to just calling super (paintComponent) 
	 * , this one more or less being a very specific event 
	 * handler for the case where the Component transformed itself 
	 * transparently, and is out of scale with the underlying Graphics.
	 * @param g Graphics to paint.
	 */
	protected void paintTransformedComponent(Graphics2D g) {
		logger.entering(CLASS_NAME, "paintTransformedComponent", g);
		// Called with the component transform already applied to g.
		super.paintComponent(g);
	}
	
	/**
	 * Implementers should provide an untransformed size for 
	 * the underlying content so we can work out the PreferredSize
	 * of the component based on the scaling.
	 * @return Dimension of the untransformed content.
	 */
	public abstract Dimension getUntransformedPreferredSize();
	
	/**
	 * Returns a copy of the affine transform currently being used by this 
	 * component.
	 */
	public AffineTransform getAffineTransform() {
		logger.entering(CLASS_NAME, "getAffineTransform");
		// Changing the returned copy has no effect; use setAffineTransform so the preferred size
		// is recalculated.
		return new AffineTransform(affineTransform); 
	}
	
	/**
	 * Set the affine transform being used by this component to render 
	 * at a different scale or whatever. Does a bit of extra work to 
	 * ensure we can always calculate the reverse transform for items moving 
	 * in the transformed coordinate system back into the untransformed.
	 * @param affineTransform New AffineTransform to apply to the component.
	 */
	public void setAffineTransform(AffineTransform affineTransform) {
		logger.entering(CLASS_NAME, "setAffineTransform");
		// ensures we can always create an inverted transform later...
		try {
			// A non-invertible transform is only logged and is still applied below;
			// inverseTransform then returns points unchanged.
			affineTransform.createInverse();
		} catch (NoninvertibleTransformException e) {
			logger.log(Level.SEVERE, "affine=" + affineTransform.toString(), e);
			e.printStackTrace();
		}
		// Equal transforms return here, skipping the size recalculation and repaint.
		if (affineTransform.equals(this.affineTransform)) {
			return; // ignore duplicate transforms
		}
		// Copies the values into the existing object, so later changes to the caller's transform
		// have no effect here.
		this.affineTransform.setTransform(affineTransform);
		recalculatePreferredSize();
	}
	
	/**
	 * Applies the AffineTransform to the parent component's 
	 * Graphics2D context before rendering.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		logger.entering(CLASS_NAME, "paintComponent", g);
		Graphics2D g2 = (Graphics2D)g;
		// Restored in finally so the Graphics is left with its original transform even when
		// subclass painting throws.
		AffineTransform savedTransform = g2.getTransform();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_SPEED);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Appended to the existing Graphics transform, so subclass painting works in content
			// coordinates.
			g2.transform(affineTransform);
			paintTransformedComponent(g2);
			// Puts back the default stroke after subclass painting; this only runs when painting
			// returns normally.
			g2.setStroke(defaultStroke);
		} finally {
			g2.setTransform(savedTransform);
		}
	}
	
	/**
	 * Makes a repaint request on this object, which should have the
	 * effect of causing paintComponent to be called again.
	 */
	@Override
	public void repaint(int x, int y, int width, int height) {
		logger.entering(CLASS_NAME, "repaint");
		// The region is taken in content coordinates and mapped to device coordinates: at scale
		// 2.0, (10,10,5,5) becomes (20,20,10,10).
		spareRect.setBounds(x, y, width, height);
		spareRect = affineTransform.createTransformedShape(spareRect).getBounds();
		super.repaint(spareRect.x, spareRect.y, spareRect.width, spareRect.height);
	}
	
	/**
	 * Makes a repaint request on this object, which should have the
	 * effect of causing paintComponent to be called again.
	 */
	@Override
	public void repaint(Rectangle r) {
		logger.entering(CLASS_NAME, "repaint");
		repaint(r.x, r.y, r.width, r.height);
	}
	
	/**
	 * Add a MouseListener to this component. We wrap it in a custom 
	 * implementation that will properly transform the MouseEvent 
	 * position to untransformed coordinates so that it is possible to 
	 * perform hit tests against them and get the right location. 
	 */
	@Override
	public synchronized void addMouseListener(MouseListener l) {
		logger.entering(CLASS_NAME, "addMouseListener", l);
		// Each call adds a new wrapper, so adding one listener twice registers two wrappers;
		// removeMouseListener removes every matching one.
		super.addMouseListener(new TransformedMouseListener(l));
	}
	
	/**
	 * Return the MouseListeners of this component, unwrapping any
	 * TransformedMouseListener we had previously added in addMouseListener.
	 * @return Array of MouseListeners.
	 */
	@Override
	public synchronized MouseListener[] getMouseListeners() {
		logger.entering(CLASS_NAME, "getMouseListeners");
		Vector<MouseListener> vec = new Vector<MouseListener>();
		MouseListener[] mls = super.getMouseListeners();
		// Unwraps so callers get back the listeners they passed in, not the wrappers.
		for (MouseListener ml : mls) {
			if (ml instanceof TransformedMouseListener) {
				TransformedMouseListener tml = (TransformedMouseListener)ml;
				vec.add(tml.getRawMouseListener());
			} else {
				vec.add(ml);
			}
		}
		mls = super.getMouseListeners();
		return vec.toArray(new MouseListener[0]);
	}
	
	/**
	 * Remove a MouseListener from this component. Also goes through
	 * and removes any TransformedMouseListener we had previously added in
	 * addMouseListener so we can clean up it.
	 */
	@Override
	public synchronized void removeMouseListener(MouseListener l) {
		logger.entering(CLASS_NAME, "removeMouseListener", l);
		MouseListener[] mls = super.getMouseListeners();
		for (MouseListener ml : mls) {
			if (ml instanceof TransformedMouseListener) {
				TransformedMouseListener tml = (TransformedMouseListener)ml;
				// Wrappers are matched by identity with l.
				if (tml.getRawMouseListener() == l) {
					super.removeMouseListener(tml);
				}
			} else {
				// Entries that are not wrappers are handled by passing l itself to super.
				super.removeMouseListener(l);
			}
		}
	}
	
	/**
	 * Add a MouseMotionListener to this component. We wrap it in a custom 
	 * implementation that will properly transform the MouseEvent 
	 * position to untransformed coordinates so that it is possible to 
	 * perform hit tests against them and get the right location. 
	 */
	@Override
	public synchronized void addMouseMotionListener(MouseMotionListener l) {
		logger.entering(CLASS_NAME, "addMouseMotionListener", l);
		// Wrapped like mouse listeners, so the stored list holds wrappers.
		super.addMouseMotionListener(new TransformedMouseMotionListener(l));
	}
	
	/**
	 * Return the MouseMotionListeners of this component, unwrapping any
	 * TransformedMouseMotionListener we had previously added in
	 * addMouseMotionListener.
	 * @return Array of MouseMotionListeners.
	 */
	@Override
	public synchronized MouseMotionListener[] getMouseMotionListeners() {
		logger.entering(CLASS_NAME, "getMouseMotionListeners");
		Vector<MouseMotionListener> vec = new Vector<MouseMotionListener>();
		for (MouseMotionListener ml : super.getMouseMotionListeners()) {
			if (ml instanceof TransformedMouseMotionListener) {
				TransformedMouseMotionListener tml = (TransformedMouseMotionListener)ml;
				vec.add(tml.getRawMouseMotionListener());
			} else {
				vec.add(ml);
			}
		}
		return vec.toArray(new MouseMotionListener[0]);
	}
	
	/**
	 * Remove a MouseMotionListener from this component.
	 * @param l MouseMotionListener to remove.
	 */
	@Override
	public synchronized void removeMouseMotionListener(MouseMotionListener l) {
		logger.entering(CLASS_NAME, "removeMouseMotionListener", l);
		MouseMotionListener[] mls = super.getMouseMotionListeners();
		for (MouseMotionListener ml : mls) {
			if (ml instanceof TransformedMouseMotionListener) {
				TransformedMouseMotionListener tml = (TransformedMouseMotionListener)ml;
				if (tml.getRawMouseMotionListener() == l) {
					super.removeMouseMotionListener(tml);
				}
			} else {
				super.removeMouseMotionListener(l);
			}
		}
	}
	
	/**
	 * Add a MouseWheelListener to this component.
	 * @param l MouseWheelListener to add.
	 */
	@Override
	public synchronized void addMouseWheelListener(MouseWheelListener l) {
		logger.entering(CLASS_NAME, "addMouseWheelListener", l);
		// Wrapped so the wheel listener also receives content coordinates.
		super.addMouseWheelListener(new TransformedMouseWheelListener(l));
	}
	
	/**
	 * Return the MouseWheelListeners of this component, unwrapping any
	 * TransformedMouseWheelListener we had previously added in
	 * addMouseWheelListener.
	 * @return Array of MouseWheelListeners.
	 */
	@Override
	public synchronized MouseWheelListener[] getMouseWheelListeners() {
		logger.entering(CLASS_NAME, "getMouseWheelListeners");
		Vector<MouseWheelListener> vec = new Vector<MouseWheelListener>();
		for (MouseWheelListener mwl : super.getMouseWheelListeners()) {
			if (mwl instanceof TransformedMouseWheelListener) {
				TransformedMouseWheelListener tmwl = (TransformedMouseWheelListener)mwl;
				vec.add(tmwl.getRawMouseWheelListener());
			} else {
				vec.add(mwl);
			}
		}
		return vec.toArray(new MouseWheelListener[0]);
	}
	
	/**
	 * Remove a MouseWheelListener from this component. Also goes through
	 * and removes any TransformedMouseWheelListener we had previously added in
	 * addMouseWheelListener so we can clean up it.
	 */
	@Override
	public synchronized void removeMouseWheelListener(MouseWheelListener l) {
		logger.entering(CLASS_NAME, "removeMouseWheelListener", l);
		MouseWheelListener[] mls = super.getMouseWheelListeners();
		for (MouseWheelListener mwl : mls) {
			if (mwl instanceof TransformedMouseWheelListener) {
				TransformedMouseWheelListener tmwl = (TransformedMouseWheelListener)mwl;
				if (tmwl.getRawMouseWheelListener() == l) {
					super.removeMouseWheelListener(tmwl);
				}
			} else {
				super.removeMouseWheelListener(l);
			}
		}
	}
	
	/**
	 * Transforms the specified ptSrc and places the transformed point in ptDst.
	 * @param ptSrc Source point.
	 * @param ptDst Possibly identical target point.
	 * @return The final transformed point.
	 */
	public Point2D transform(Point ptSrc, Point ptDst) {
        // Point holds ints, so the result in ptDst is rounded to whole pixels.
        return affineTransform.transform(ptSrc, ptDst);
	}
	
	/**
	 * Inverse transforms the specified ptSrc and places the transformed point in ptDst.
	 * @param ptSrc Source point.
	 * @param ptDst Possibly identical target point.
	 * @return The final transformed point.
	 */
	public Point2D inverseTransform(Point ptSrc, Point ptDst) {
		Point2D p = ptSrc;
		try {
			// On failure ptDst is untouched and ptSrc is returned as it was.
			p = affineTransform.inverseTransform(ptSrc, ptDst);
        } catch (NoninvertibleTransformException e) {
        	logger.log(Level.SEVERE, "non invertable affine transform", e);
			e.printStackTrace();
		}
		return p;
	}

	// some spares to avoid them being GC'ed too much...
	Point sparePoint1 = new Point();
	Point sparePoint2 = new Point();
	Dimension spareDimension = new Dimension();
	Rectangle spareRect = new Rectangle();
	
	/**
	 * Patch up an existing (untransformed) mouse motion event so that it
	 * is in the transformed coordinate that we think it should be in. So, if 
	 * this function returns (10,10), its in the coordinate system that we have 
	 * character box extents already in.
	 * @param ev Mouse Event to transform.
	 */
	public void inverseTransformMouseEvent(MouseEvent ev) {
		logger.entering(CLASS_NAME, "transformMouseEvent", ev);
		// Moves the event point from device into content coordinates. translatePoint takes a
		// delta: at scale 2.0 an event at (40,30) becomes (20,15) via translatePoint(-20,-15).
		// sparePoint1 is shared scratch, also used by transformMouseEvent.
		sparePoint1.setLocation(ev.getPoint());
		inverseTransform(sparePoint1, sparePoint1);
		ev.translatePoint(sparePoint1.x - ev.getX(), sparePoint1.y - ev.getY());
	}
	
	/**
	 * Patch up a mouse event previously passed through
	 * inverseTransformMouseEvent so that its point is back in the
	 * component's (untransformed) coordinates.
	 * @param ev Mouse Event to convert back to non-transformed.
	 */
	public void transformMouseEvent(MouseEvent ev) {
		logger.entering(CLASS_NAME, "inverseTransformMouseEvent", ev);
		// Undoes inverseTransformMouseEvent so the shared event is back in device coordinates;
		// both directions round to whole pixels.
		sparePoint1.setLocation(ev.getPoint());
		transform(sparePoint1, sparePoint1);
		ev.translatePoint(sparePoint1.x - ev.getX(), sparePoint1.y - ev.getY());
	}
}
