/*
 * Contract for anything that can be painted on a Graphics2D, hit-tested, transformed, selected,
 * locked and clipped; extending Serializable lets implementations meet UndoStack's type bound.
 */
package dortatia.ui.tool;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

public interface Drawable extends Serializable {
  void draw(Graphics2D g);
  Shape getShape();
  void transform(AffineTransform at);
  Rectangle2D getBounds();
  boolean contains(Point2D p);
  boolean intersects(Rectangle2D r);
  void selectByRectangle(Rectangle2D r, boolean addToSelection);
  boolean isSelected();
  void setSelected(Boolean selected);
  boolean isLocked();
  void setLocked(Boolean locked);
  void setClip(Shape clip);
  Shape getClip();
}
