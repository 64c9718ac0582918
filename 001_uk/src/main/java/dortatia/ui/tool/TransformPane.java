package dortatia.ui.tool;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Controls a view that has been transformed.
 * 
 */
public class TransformPane extends JScrollPane {
  /**
   * Name of this class for logging purposes
   */
  private static final String CLASS_NAME = TransformPane.class.getName();

  /**
   * Logger for messaging purposes
   */
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  /**
   * JSpinner object that handles the zooming.
   */
  private JSpinner zoomSpinner;

  /**
   * Last spinner value, used to toggle between zoom in/out.
   */
  private int lastSpinnerValue = 0;
  
  /**
   * Empty by default.
   */
  public TransformPane() {
    // require modes on scroll bars -------------------------------------------
    setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    // With both scroll bars always shown, the lower-right corner that holds the zoom spinner is
    // always visible.
    setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    // add zoom spinner -------------------------------------------------------

    zoomSpinner = new JSpinner(new SpinnerNumberModel(0, Integer.MIN_VALUE,
        Integer.MAX_VALUE, 1));
    zoomSpinner.setValue(lastSpinnerValue);
    zoomSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent ev) {
        // check for a null component
        TransformedComponent transformedComponent = getTransformedComponent();
        if (transformedComponent == null) {
          return; // nothing to change
        }

        // keep view centre note that its in coordinates of the transformed system
        Point centre = getViewCentre();

        // calculate the direction change (note that only zoom +/- are considered)
        JSpinner spinner = (JSpinner) ev.getSource();
        // The centre is taken before the scale changes and restored after, so zooming keeps the
        // same component point in the middle of the view.
        int newSpinnerValue = (Integer) spinner.getValue();
        // Only the direction of change counts, whatever the step size: any decrease scales by
        // 0.707 and anything else by 1.414. From scale 1.0, two steps up give about 1.999, and one
        // up then one down gives about 0.9997, not exactly 1.0.
        Double scaleFactor = (newSpinnerValue < lastSpinnerValue) ? 0.707 : 1.414;
        lastSpinnerValue = newSpinnerValue;

        // each step scales by about the square root of two
        transformedComponent.setScale(transformedComponent.getScale() * scaleFactor);

        // center view
        centreView(centre);
      }
    });

    setCorner(JScrollPane.LOWER_RIGHT_CORNER, zoomSpinner);
  }

  /**
   * Constructs a TransformedPane with the given TransformedComponent as the view of this pane.
   * 
   * @param view TransformedComponent to set as the view
   */
  public TransformPane(TransformedComponent view) {
    this();

    setTransformedView(view);
  }

  /**
   * Defocuses the spinner from all components.
   */
  public void defocusSpinner() {
    zoomSpinner.setFocusable(false);
    for (Component component : zoomSpinner.getComponents()) {
      component.setFocusable(false);
    }
    for (Component component : zoomSpinner.getEditor().getComponents()) {
      component.setFocusable(false);
    }
  }

  /**
   * Not to be used, setTransformedView sets the view instead.
   * 
   * @param view does nothing
   * @throws Exception always thrown since this method is not used
   */
  public void setViewportView(TransformedComponent view) throws Exception {
    throw new Exception("Use setTransformedView instead of setViewportView");
  }

  /**
   * Sets the view of this TransformedPane to be the given TransformedComponent view.
   * 
   * @param view TransformedComponent to set as the view of this TransformedPane
   */
  public void setTransformedView(TransformedComponent view) {
    // super is required because this class's setViewportView overload for a TransformedComponent
    // always throws.
    super.setViewportView(view);
  }

  /**
   * Returns the TransformedComponent viewed by this pane
   * 
   * @return TransformedComponent being viewed by this pane, or null if no TransformedComponent is set
   */
  public TransformedComponent getTransformedComponent() {
    JViewport viewPort = getViewport();
    if (viewPort == null) {
      return null;
    }

    Component component = viewPort.getView();
    // A null view passes the cast and gives null. With assertions off, a view of another type
    // fails at the cast instead.
    assert component instanceof TransformedComponent;
    return (TransformedComponent) component;
  }

  /**
   * Gets the point that is at the centre of the view port, relative to the view port ... note that this is in coordinates
   * of the caller.
   * 
   * @return point that is the centre of the view port, or null if no TransformedComponent is set
   */
  public Point getViewCentre() {
    // check for a null component
    TransformedComponent transformedComponent = getTransformedComponent();
    if (transformedComponent == null) {
      return null;
    }

    // get centre point, in coordinates of the transformed in system
    JViewport vp = getViewport();
    Rectangle visRect = vp.getViewRect();
    Point viewPosition = vp.getViewPosition();
    // View position plus half the visible size is the centre in transformed coordinates, which is
    // then mapped back into the component's coordinates. For example, position (100,50) with a 400
    // by 300 visible area gives (300,200) before the inverse transform.
    viewPosition.x += visRect.width / 2;
    viewPosition.y += visRect.height / 2;
    transformedComponent.inverseTransform(viewPosition, viewPosition);

    return viewPosition;
  }

  /**
   * Centres this view on the given point, note that this is assumed to be in coordinates of the component
   * that this view is viewing.
   * 
   * @param p point to place at the centre of this view
   */
  public void centreView(Point p) {
    // check for a null component
    TransformedComponent transformedComponent = getTransformedComponent();
    if (transformedComponent == null) {
      return; // nothing to change
    }

    // in transformed system
    JViewport vp = getViewport();
    // Transforms p in place, so the caller's Point is changed.
    transformedComponent.transform(p, p);

    // center view
    Rectangle visRect = vp.getViewRect();
    // Subtracting half the visible size turns the centre into the top-left view position.
    p.x -= visRect.width / 2;
    p.y -= visRect.height / 2;
    vp.setViewPosition(p);
  }  
}
