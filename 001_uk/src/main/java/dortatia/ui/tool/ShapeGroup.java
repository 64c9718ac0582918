package dortatia.ui.tool;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Allows a group of shapes to be treated as a single shape but at the same time allows the shapes
 * in the group to be individually identified.
 */
public class ShapeGroup extends ArrayList<Shape> implements Shape {
  private static final long serialVersionUID = -4784859136647603510L;

  /**
   * A point is inside the group when any member contains it, so an empty group contains nothing.
   */
  @Override
  public boolean contains(Point2D p) {
    for (Shape shape : this) {
      if (shape.contains(p)) {
        return true;
      }
    }
    return false;
  }

  /**
   * This is true only when a single member contains the whole rectangle. A rectangle that two
   * members cover only between them gives false.
   */
  @Override
  public boolean contains(Rectangle2D r) {
    for (Shape shape : this) {
      if (shape.contains(r)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean contains(double x, double y) {
    for (Shape shape : this) {
      if (shape.contains(x, y)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean contains(double x, double y, double w, double h) {
    for (Shape shape : this) {
      if (shape.contains(x, y, w, h)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Rectangle getBounds() {
    // Bounds stay null until the first member, so the first member's bounds start the union rather
    // than the origin.
    Rectangle bounds = null;
    for (Shape shape : this) {
      if (bounds == null) {
        bounds = shape.getBounds();
      } else {
        bounds.add(shape.getBounds());
      }
    }
    // An empty group reports an empty rectangle at the origin.
    return (bounds == null) ? new Rectangle() : bounds;
  }

  @Override
  public Rectangle2D getBounds2D() {
    Rectangle2D bounds = null;
    for (Shape shape : this) {
      if (bounds == null) {
        bounds = shape.getBounds2D();
      } else {
        bounds.add(shape.getBounds2D());
      }
    }
    // An empty group leaves bounds null, and null is returned.
    return bounds;
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    // Members are merged into one Area, so overlapping members give a single outline and an empty
    // group gives an iterator with no segments. The union is rebuilt on every call.
    Area area = new Area();
    for (Shape shape : this) {
      area.add(new Area(shape));
    }
    return area.getPathIterator(at);
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    Area area = new Area();
    for (Shape shape : this) {
      area.add(new Area(shape));
    }
    return area.getPathIterator(at, flatness);
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    for (Shape shape : this) {
      if (shape.intersects(r)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean intersects(double x, double y, double w, double h) {
    for (Shape shape : this) {
      if (shape.intersects(x, y, w, h)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the subset of shapes in the group that contain the given Point
   * 
   * @param hitPoint the Point to test the group's composite shapes with
   * @return array of all shapes in the ShapeGroup that contain the given Point
   */
  public Shape[] getShapes(Point hitPoint) {
    // Members are returned in list order, and a shape added twice appears twice.
    ArrayList<Shape> result = new ArrayList<Shape>();
    for (Shape shape : this) {
      if (shape.contains(hitPoint)) {
        result.add(shape);
      }
    }

    return result.toArray(new Shape[0]);
  }

  /**
   * Returns the subset of shapes in the group that intersects with the given Rectangle.
   * 
   * @param hitRect the Rectangle to test the group's composite shapes with for intersection
   * @return array of all shapes in the ShapeGroup that intersects with the given Rectangle
   */
  public Shape[] getShapes(Rectangle hitRect) {
    ArrayList<Shape> result = new ArrayList<Shape>();
    for (Shape shape : this) {
      if (shape.intersects(hitRect)) {
        result.add(shape);
      }
    }

    return result.toArray(new Shape[0]);
  }
}
