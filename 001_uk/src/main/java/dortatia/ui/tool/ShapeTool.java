package dortatia.ui.tool;

import dortatia.ui.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Handles rubber banding of shapes to any number of components.
 * These are the basic tools for showing shapes on a JComponent for selection of some kind. For
 * example, setting up a tool to paint shapes would be fairly easy, you could setup something like the following:
 * JFrame frame; // done previously
 * ...
 * ShapeTool tool = new ShapeTool() // create a tool
 * ShapeTool.attatchToolToComponent(tool, frame.getContentPane()); // add it to the content pane
 * ...
 * // Code that catches shapes and keeps them
 * ...
 * Area currentShapes = new Area();
 * ...
 * public void paint(Graphics g) {
 *   Graphics2D g2d = (Graphics2d)g;
 *    Shape pendingShape = tool.getShape(); // this will be null if no shape is being drawn
 *    if (pendingShape != null) {
 *      g2d.draw(pendingShape);
 *    }
 *  g2d.draw(currentShapes); 
 * }
 * ...
 * // shape tool calls this when it is done the current shape
 * public void shapeToolCompleted(ShapeTool shapeTool) {
 *   Shape shape = shapeTool.getShape();
 *   currentShapes.add(new Area(shape));
 * }
 *
 */
public class ShapeTool implements MouseListener, MouseMotionListener, MouseWheelListener,
    KeyListener {

  /** Name of this class for logging */
  private static final String CLASS_NAME = ShapeTool.class.getName();

  /** Logger for this class for logging */
  static final Logger logger = Logger.getLogger(CLASS_NAME);

  /** The currently attatched JComponents */
  private Set<JComponent> components = new HashSet<JComponent>(); // components this tool is attached to

  /** Clipping area for the shape being edited by this tool */
  private Area clipArea = null;

  /** Shape before the clip area is added if a clip area is defined */
  private Shape unclippedShape = null;

  /** Shape after the clip area is applied to it, if a clip area is defined */
  private Shape clippedShape = null;

  /** Previous bounds used */
  private Rectangle previousBounds = null;

  /** Flag indicating whether the shape tool will keep the start point within the clip region */
  private boolean startInClip = false;

  /** Flag indicating whether the shape will be kept within the clip region */
  private boolean containedByClip = false;

  /** Cursor for this tool */
  private Cursor toolCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  /** Cursor to restore when tool cursor isn't desired */
  private Cursor savedCursor = null;

  /** object to inform when the shape is complete */
  private ShapeToolCompletion completion = null;

  /** Flag indicating whether the shape is being edited */
  private boolean inProgress = false;

  /** Point where the shape started */
  private Point startPoint = null;

  /** Point where the shape ended */
  private Point endPoint = null;

  /** Last point seen */
  private Point lastSeenPoint = null;

  /** Key used to trigger escape events */
  static final KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

  /** Key used to trigger return/enter events */
  static final KeyStroke returnKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

  /** How much to grow the repaint region before repainting the component */
  private int repaintMargin = 2;

  /** Color to use when drawing edges */
  private Color strokeColor = Color.RED;

  /** Color to use when filling edges */
  private Color fillColor = new Color(255, 100, 100, 70);

  /** What stroke to draw with */
  private Stroke stroke = new BasicStroke(1.0f);

  /** Identity transform */
  private static AffineTransform identityTransform = AffineTransform.getTranslateInstance(0, 0); // = AffineTransform(1, 0, 0, 1, 0, 0);

  /**
   * Default tool
   */
  public ShapeTool() {

  }

  /**
   * 
   * A shape tool that informs the ShapeToolCompletion object when its done with a shape.
   * 
   * @param completion object to inform when a shape is completed
   */
  public ShapeTool(ShapeToolCompletion completion) {
    this.completion = completion;
  }

  /**
   * Sets the ShapeToolCompletion object that is informed when this ShapeTool is done with a shape.
   * 
   * @param completion object to inform when this ShapeTool is done with a shape
   */
  public void setCompletion(ShapeToolCompletion completion) {
    this.completion = completion;
  }

  /**
   * Gets the ShapeToolCompletion object that is informed when this ShapeTool is done
   * with a shape.
   * 
   * @return object to inform when this ShapeTool is done with a shape.
   */
  public ShapeToolCompletion getCompletion() {
    return this.completion;
  }

  /**
   * Returns the color this tool uses to stroke its primitive.
   * 
   * @return the color this tool paints with when drawing a shape
   */
  public Color getStrokeColor() {
    return strokeColor;
  }

  /**
   * Sets the paint color of this tools primitive.
   * 
   * @param strokeColor the new color to use to stroke the current primitive
   */
  public void setStrokeColor(Color strokeColor) {
    this.strokeColor = strokeColor;
  }

  /**
   * Returns the color this tool uses to fill its primitive.
   * 
   * @return the color this tool paints with when filling in a shape
   */
  public Color getFillColor() {
    return fillColor;
  }

  /**
   * Sets the fill color of this tools primitive.
   * 
   * @param fillColor new color to use to fill the current primitive
   */
  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  /**
   * Returns the Stroke this tool uses to draw.
   * 
   * @return the Stroke this tool uses to draw lines
   */
  public Stroke getStroke() {
    return stroke;
  }

  /**
   * Sets the Stroke this tool uses to draw lines.
   * 
   * @param stroke the new Stroke to use
   */
  public void setStroke(Stroke stroke) {
    this.stroke = stroke;
  }

  /**
   * Set to true if shape tool should keep the starting point within the clip region.
   * 
   * @param startInClip if true the shape tool will keep the starting point within the clip region
   */
  public void setStartInClip(boolean startInClip) {
    this.startInClip = startInClip;
  }

  /**
   * Returns true if shape tool will keep the starting point within the clip region
   * 
   * @return true if shape tool will keep the starting point within the clip region
   */
  public boolean isStartInClip() {
    return startInClip;
  }

  /**
   * Set to true if everything drawn is to be contained in the clip region
   * 
   * @param containedByClip if true everything drawn is to be contained within the clip region
   */
  public void setContainedByClip(boolean containedByClip) {
    this.containedByClip = containedByClip;
  }

  /**
   * Returns true if everything drawn must be in the clip region
   * 
   * @return true if everything drawn must be in the clip region
   */
  public boolean isContainedByClip() {
    return containedByClip;
  }

  /**
   * Sets the cursor that this tool uses when the mouse is within the clip area.
   * 
   * @param cursor sets the cursor that this tool displays when the mouse is within the clip area
   */
  public void setCursor(Cursor cursor) {
    toolCursor = cursor;
  }

  /**
   * Gets the cursor that this tool uses when the mouse is within the clip area.
   * 
   * @return cursor that is set when mouse is within the clip area
   */
  public Cursor getCursor() {
    return toolCursor;
  }

  /**
   * Attatch the tool to the component, if the component is already attatched to some other tool then we will
   * pull it out of that one automatically.
   * 
   * @param tool ShapeTool to attatch to component
   * @param component component that will be attatched to the tool
   */
  public static synchronized void attatchToolToComponent(ShapeTool tool, JComponent component) {
    // This runs when the tool is not yet attached to this component, or when either argument is
    // null. A null tool with a non-null component only detaches whatever ShapeTool the component
    // has.
    if (tool == null || component == null || !tool.components.contains(component)) {
      if (component != null) {
        MouseListener mls[] = component.getMouseListeners();

        // unsubscribe from previous
        for (MouseListener ml : mls) {
          // Tools are found through mouse listeners because acquireComponent always registers one.
          // Releasing removes the mouse, motion and key listeners together.
          if (ml instanceof ShapeTool) {
            ((ShapeTool) ml).releaseComponent(component);
          }
        }

        // make sure
        mls = component.getMouseListeners();
        // After the release loop no ShapeTool should remain among the listeners, and one found
        // here is only logged.
        for (MouseListener ml : mls) {
          if (ml instanceof ShapeTool) {
            logger.severe("found tool that should not be there!");
          }
        }
      }

      // Attaching after the removal leaves a component with at most one ShapeTool set up by this
      // method.
      if (tool != null) {
        tool.acquireComponent(component);
      }
    }
  }

  /**
   * Returns the first shape tool attached to the given component
   * 
   * @param component component to get ShapeTool from
   * @return a ShapeTool from the JComponent, or null if none found
   */
  public static ShapeTool getShapeToolFromComponent(JComponent component) {
    // find previous tool
    if (component != null) {
      // Returns the first ShapeTool in listener order, or null for a null component or when none
      // is found.
      MouseListener[] mls = component.getMouseListeners();
      for (MouseListener ml : mls) {
        if (ml instanceof ShapeTool) {
          return (ShapeTool) ml;
        }
      }
    }

    return null;
  }

  /**
   * Attatches this shape tool to the component; does nothing if the component is null.
   * 
   * @param component component to add this tool to as a listener
   */
  protected synchronized void acquireComponent(JComponent component) {
    if (component == null) {
      return;
    }

    component.addMouseListener(this);
    component.addMouseMotionListener(this);
    component.addKeyListener(this);
    // Key events reach a component only if it can take focus. Without this, Escape would never
    // reach keyPressed.
    component.setFocusable(true);
    components.add(component);
  }

  /**
   * Removes the tool from the component.
   * 
   * @param component component that this tool will be removed from
   */
  protected synchronized void releaseComponent(JComponent component) {
    if (component == null) {
      return;
    }

    // clean up old component
    component.removeMouseListener(this);
    component.removeMouseMotionListener(this);
    component.removeKeyListener(this);

    // remove if present
    components.remove(component);
  }

  /**
   * Gets the components associated with this tool.
   * 
   * @return array of all components this shape tool is tracking
   */
  public JComponent[] getComponents() {
    // Returns a copy of the set in no fixed order, and changing it does not attach or release
    // anything.
    return components.toArray(new JComponent[0]);
  }

  /**
   * Returns how much to grow the repaint region before repainting the component.
   * 
   * @return how much to grow the repaint region before repainting the component
   */
  public int getRepaintMargin() {
    return repaintMargin;
  }

  /**
   * Sets how much to grow the repaint region before repainting the component.
   * 
   * @param repaintMargin how much to grow the repaint region before repainting the component
   */
  public void setRepaintMargin(int repaintMargin) {
    this.repaintMargin = repaintMargin;
  }

  /**
   * Gets the current shape (could be null if no shape is selected)
   * 
   * @return the Shape being edited, it could be null if no shape is being edited
   */
  public Shape getShape() {
    return clippedShape;
  }

  /**
   * Gets the current shape, before the clip area was added.
   * 
   * @return the Shape being edited without a clip region applied to it
   */
  public Shape getUnclippedShape() {
    return unclippedShape;
  }

  /**
   * Sets the clip region to use when editing. Note that the area passed in should not be transformed. Clipping is done
   * in the coordinates of the component.
   * 
   * @param clipArea the Area that the Shape being edited is to be clipped to
   */
  public void setClip(Area clipArea) {
    this.clipArea = clipArea;

    // update
    update(this.unclippedShape);
  }

  /**
   * Gets the clip Area ... if it is not null the shape will be clipped to this area.
   * 
   * @return the Area all shape manipulations must be contained within
   */
  public Area getClip() {
    return clipArea;
  }

  /**
   * Updates the repaint region for all the components managed by this manager.
   * 
   * @param newShape the next shape that is being managed by this ShapeTool
   */
  protected void update(Shape newShape) {
    this.unclippedShape = newShape;
    this.clippedShape = newShape;
    // Without a clip, or with no shape, the clipped and unclipped shapes are the same object.
    if (clipArea != null && newShape != null) {
      Area area = new Area(unclippedShape);
      area.intersect(clipArea);
      clippedShape = area;
    }

    // these currently do nothing -- concept of scaling is not yet used
    clippedShape = identityTransform.createTransformedShape(clippedShape);
    unclippedShape = identityTransform.createTransformedShape(unclippedShape);

    Rectangle repaintBounds = null;
    // Repainting the union of the old and new bounds erases the previous outline as well as
    // drawing the new one. For example, old (10,10,20,20) and new (25,25,10,10) give
    // (10,10,25,25), which a margin of 2 grows to (8,8,29,29).
    if (previousBounds != null && clippedShape != null) {
      repaintBounds = clippedShape.getBounds().union(previousBounds);
    } else if (clippedShape != null) {
      repaintBounds = clippedShape.getBounds();
    } else if (previousBounds != null) {
      repaintBounds = previousBounds;
    }

    if (repaintBounds != null) {
      // Growing the region makes sure stroke pixels drawn just outside the geometric bounds are
      // repainted too.
      repaintBounds.grow(repaintMargin, repaintMargin);
      for (JComponent component : components) {
        component.repaint(repaintBounds.x, repaintBounds.y, repaintBounds.width, repaintBounds.height);
      }
    }

    // These bounds are recorded after clipping. They are null once the shape is cleared, so the
    // next update repaints only the new shape.
    previousBounds = (clippedShape == null) ? null : clippedShape.getBounds();
  }

  /**
   * Called when the primitive is to be started.
   * 
   * @param startPoint the point where the primitive was started at
   * @return true if the primitive can be started, false if not
   */
  protected boolean start(Point startPoint) {
    // With startInClip set, a start outside the clip is refused, while a null clip accepts any
    // point.
    if (startInClip) {
      if (clipArea != null && !clipArea.contains(startPoint)) {
        return false;
      }
    }

    // A tool with no components has nowhere to draw, so nothing starts.
    if (components.isEmpty()) {
      return false; // if no component attatched nothing to do!
    }

    inProgress = true;
    this.startPoint = startPoint;
    // Clears the end point of the previous shape.
    this.endPoint = null;

    return true;
  }

  /**
   * Called when the primitive is to be ended.
   * 
   * @param endPoint the point where the primitive will be stopped at
   */
  protected void end(Point endPoint) {
    this.endPoint = endPoint;

    // The completion is told only about a shape in progress, so a second end does not notify
    // twice. It is called before update(null) so it can still read getShape.
    if (inProgress) {
      inProgress = false;
      if (this.completion != null) {
        this.completion.shapeToolCompleted(this);
      }
    }

    update(null);
  }

  /**
   * Called when the process of defining a shape must be stopped.
   */
  private void abort() {
    // The shape is dropped, not completed: with inProgress cleared first, end tells no completion.
    inProgress = false;
    update(null);
    end(null);
  }

  /**
   * Get the point where the primitive started being editted (before the clip was applied).
   * 
   * @return the Point where the process of defining a shape started
   */
  public Point getStartPoint() {
    // Returns a copy. start must have run first, because copying a null point throws
    // NullPointerException.
    return new Point(startPoint);
  }

  /**
   * Get the point where the primitive was last seen.
   * 
   * @return the last Point where the process of defining a shape was seen
   */
  public Point getLastSeenPoint() {
    // lastSeenPoint is null after the mouse exits, and copying it then throws
    // NullPointerException. lastSeenPoint() returns it without copying.
    return new Point(lastSeenPoint);
  }

  /**
   * Get the point where the primitive stopped being editted (before the clip was applied).
   * 
   * @return the Point where the process of defining a shape was stopped
   */
  public Point getEndPoint() {
    // endPoint is null while a shape is in progress and after an abort, and copying it then throws
    // NullPointerException.
    return new Point(endPoint);
  }

  /**
   * Queries if the primitive is in progress.
   * 
   * @return true if we are currently editing a shape, false if we aren't
   */
  public boolean isInProgress() {
    return inProgress;
  }

  /**
   * Draws shapes onto the given Graphics2D enviroment if appropriate.
   * 
   * @param g2d the Graphics2D context to draw graphics to
   */
  public void draw(Graphics2D g2d) {
    // draw self
    if (isInProgress() && getShape() != null) {

      Shape shape = getShape();

      // This leaves the color and stroke of g2d changed for the caller's later drawing.
      g2d.setColor(strokeColor);
      g2d.setStroke(stroke);
      g2d.draw(shape);

      // Open paths are only outlined. Closed paths and other shapes are also filled with the
      // translucent fill color, painted over the stroke.
      if (!(shape instanceof Path2D) || Utilities.isPathClosed((Path2D) shape)) {
        g2d.setColor(this.fillColor);
        g2d.fill(shape);
      }
    }
  }
  
  /****** User input callbacks ********/

  /**
   * Catches mouse clicks and records the last seen point.
   * Derived classes can invoke this for
   * default behavior but should provide and handle the logic for mouse click shape drawing.
   * 
   * @param e mouse click event to catch
   * @see MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    lastSeenPoint = e.getPoint();
  }

  /**
   * Catches mouse being entered into the component that we are following.
   * 
   * @param e mouse entered event to catch
   * @see MouseListener#mouseEntered(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseEntered(MouseEvent e) {
    lastSeenPoint = e.getPoint();
    // The component's own cursor is saved here and put back on exit or when the mouse leaves the
    // clip area.
    savedCursor = e.getComponent().getCursor();

    // take keyboard focus
    e.getComponent().requestFocusInWindow();
  }

  /**
   * Catches mouse exits of the component we are following.
   * 
   * @param e mouse event to catch
   * @see MouseListener#mouseExited(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseExited(MouseEvent e) {
    // Null marks the pointer as outside the component.
    lastSeenPoint = null;
    e.getComponent().setCursor(savedCursor);
  }

  /**
   * Catches mouse being pressed and records the last seen point.
   * 
   * @param e mouse event to catch
   * @see MouseListener#mousePressed(java.awt.event.MouseEvent)
   */
  @Override
  public void mousePressed(MouseEvent e) {
    lastSeenPoint = e.getPoint();
  }

  /**
   * Catches mouse being released and records the last seen point.
   * 
   * @param e mouse event to catch
   * @see MouseListener#mouseReleased(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    lastSeenPoint = e.getPoint();
  }

  /**
   * Catches mouse being dragged.  Derived classes can invoke this for default behavior but
   * should provide and handle the logic for mouse drag shape drawing.
   * 
   * @param e mouse event to catch
   * @see MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseDragged(MouseEvent e) {
    logger.entering(CLASS_NAME, "mouseDragged", e);
    lastSeenPoint = e.getPoint();
  }

  /**
   * Catches mouse being moved.  Derived classes can invoke this for default behavior.
   * 
   * @param e mouse event to catch
   * @see MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
   */
  @Override
  public void mouseMoved(MouseEvent e) {
    logger.entering(CLASS_NAME, "mouseMoved", e);
    lastSeenPoint = e.getPoint();
    // With no clip, the whole component counts as inside.
    boolean isInClipArea = (this.clipArea == null) || this.clipArea.contains(lastSeenPoint);
    Cursor newCursor = isInClipArea ? this.toolCursor : this.savedCursor;

    // Comparing references skips setCursor when the cursor object is unchanged.
    if (newCursor != e.getComponent().getCursor()) {
      e.getComponent().setCursor(newCursor);
    }
  }

  /**
   * Catches keys pressed and aborts the current shape on escape.  Derived classes can invoke this for default behavior.
   * 
   * @param e key event to catch
   * @see KeyListener#keyPressed(java.awt.event.KeyEvent)
   */
  @Override
  public void keyPressed(KeyEvent e) {
    if (isInProgress()) {
      // Only Escape aborts, and only while a shape is in progress. Other keys are left to
      // subclasses.
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        abort();
      }
    }
  }

  /**
   * Catches key released.  Derived classes can invoke this for default behavior.
   * 
   * @param e key event to catch
   */
  @Override
  public void keyReleased(KeyEvent e) {
  }

  /**
   * Catches key typed.  Derived classes can invoke this for default behavior.
   * 
   * @param e key event to catch
   */
  @Override
  public void keyTyped(KeyEvent e) {
  }

  /**
   * Returns the last location seen by the shape tool, or null if the last know location is not
   * over the component.
   * 
   * @return the Point of the last event seen or null if the cursor was outside of the component.
   */
  protected Point lastSeenPoint() {
    return lastSeenPoint;
  }
  
  /**
   * Catches mouse wheel being moved.  Derived classes can invoke this for default behavior.
   * 
   * @param mwme mouse wheel event to catch
   * @see MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
   */
  @Override
  public void mouseWheelMoved(MouseWheelEvent mwme) {
  }
  
  /**
   * Repaints every attached component in full.
   */
  void repaint() {
    for (JComponent component : components) {
      component.repaint();
    }
  }

  /**
   * Repaints the same region, in each component's own coordinates, on every attached component.
   */
  void repaint(int x, int y, int width, int height) {
    for (JComponent component : components) {
      component.repaint(x, y, width, height);
    }
  }
}
