/*
 * A single Shape with fill and stroke colours, an optional stroke, clip, lock and selection flag,
 * and an accumulated AffineTransform. The untransformed shape is kept and the transform is applied
 * at draw time. getShape returns the transformed shape that bounds and hit tests use, cached until
 * the shape, transform or clip changes.
 */
package dortatia.ui.tool;

import dortatia.ui.Utilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

public class DrawableShape implements Drawable {

  private static final long serialVersionUID = -4681393732181704237L;
  private static final String CLASS_NAME = DrawableShape.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  /**
   * Accumulates every transform() call, starting from identity.
   */
  AffineTransform affineTransform = new AffineTransform();
  Shape shape;
  Shape clip = null;
  Color fillColor;
  Color strokeColor = Color.BLACK;
  Stroke stroke;
  boolean locked = false;
  boolean selected = false;
    /**
     * Cached transformed shape.
     */
  private transient Shape transformedShape = null;

  public DrawableShape() {
  }
  
  public DrawableShape(Shape shape) {
    this.shape = shape;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  public Color getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(Color strokeColor) {
    this.strokeColor = strokeColor;
  }
  
  public void setShape(Shape shape) {
    this.shape = shape;
    transformedShape = null;
  }

  /**
   * Saves the transform, clip and stroke and restores them in finally; the colour it sets is left
   * on g. The clip is applied after the transform, so it is in the shape's own coordinates.
   */
  public void draw(Graphics2D g) {
    AffineTransform savedTransform = g.getTransform();
    Shape savedClip = g.getClip();
    Stroke savedStroke = g.getStroke();
    try {
          g.transform(affineTransform);
      // clip to the region
      if (getClip() != null) {
       g.clip(getClip());
      }
      // only closed paths are filled
      if (fillColor != null && (!(shape instanceof Path2D) || Utilities.isPathClosed((Path2D)shape))) {
        g.setColor(fillColor);
                g.fill(shape);
      }
      // When stroke is null, the outline uses whatever stroke g already has.
      if (stroke != null) {
        g.setStroke(stroke);
      }
      if (strokeColor != null) {
        g.setColor(strokeColor);
        g.draw(shape);
      }
      

      // The red selection outline is drawn over the normal outline with the same stroke.
      if (isSelected()) {
        g.setColor(Color.RED);
        g.draw(shape);
      }
    } finally {
      g.setTransform(savedTransform);
      g.setStroke(savedStroke);
        // Runs after the transform is restored, so the clip is back in the space it was saved in.
        if (getClip() != null) {
          g.setClip(savedClip);
        }

    }
  }
  
  public Shape getShape() {
      /**
       * Transforming the shape is expensive, so perform it once and store the transformed 
       * shape in a cached value.
       */
      if (transformedShape == null) {
          transformedShape = affineTransform.createTransformedShape(shape);
      }
    return transformedShape;
  }

  /**
   * Computed from the transformed shape, so it matches where draw paints.
   */
  public Rectangle2D getBounds() {
    return getShape().getBounds2D();
  }

  public boolean contains(Point2D p) {
    return getShape().contains(p);
  }

  public boolean intersects(Rectangle2D r) {
    return getShape().intersects(r);
  }

  /**
   * Selected when the transformed shape meets the rectangle, or when it is already selected and
   * addToSelection is true.
   */
  public void selectByRectangle(Rectangle2D r, boolean addToSelection) {
    setSelected(intersects(r) || (addToSelection && this.isSelected()));
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(Boolean selected) {
    this.selected = selected;
  }
  
  /**
   * preConcatenate applies the new transform after the existing one: with a stored translation of
   * 10 in x, a scale of 2 maps x = 1 to 11 and then to 22.
   */
  public void transform(AffineTransform at) {
    affineTransform.preConcatenate(at);
      /*
      Invalidate the transformed shape.
      */
      transformedShape = null;
  }
  
  public boolean isLocked() {
    return this.locked;
  }
  
  public void setLocked(Boolean locked) {
    this.locked = locked;
  }

    @Override
    public void setClip(Shape clip) {
      this.clip = clip;
      transformedShape = null;
    }

    @Override
    public Shape getClip() {
      return this.clip;
    }
  
  }
