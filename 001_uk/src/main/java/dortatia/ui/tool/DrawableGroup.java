/*
 * Composite Drawable: an ArrayList of Drawables that answers the Drawable interface by delegating
 * to its items, so groups can nest. Drawing, transforming, selecting and locking go out to each
 * item. Hit tests, isSelected and isLocked report true if any item matches. The group's shape is
 * the Area union of its items' shapes, and its own clip is applied around the items' drawing.
 * Helper queries build new groups from the direct items that pass a filter.
 */
package dortatia.ui.tool;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.logging.Logger;

public class DrawableGroup extends ArrayList<Drawable> implements Drawable {

  private static final long serialVersionUID = -3471464210643836662L;
  
  private static final String CLASS_NAME = DrawableGroup.class.getName();
  static final Logger logger = Logger.getLogger(CLASS_NAME);
  
  Shape clip = null;
 
  /**
   * The group's clip narrows every item's drawing; the saved clip is put back only when a clip was
   * applied, since otherwise it is unchanged.
   */
  public void draw(Graphics2D g) {
    Shape savedClip = g.getClip();
    try { 
      if (getClip() != null) {
       g.clip(getClip());
      }
      for (Drawable item : this) {
        item.draw(g);
      }
    } finally {
        if (getClip() != null) {
          g.setClip(savedClip);
        }
    }
  }
  
  /**
   * Union of the items' bounds; an empty group returns null.
   */
  public Rectangle2D getBounds() {
    Rectangle2D bounds = null;
    for (Drawable item : this) {
      if (bounds == null) {
        bounds = item.getBounds();
        continue;
      }
      bounds.add(item.getBounds());
    }
    return bounds;
  }

  public void transform(AffineTransform affineTransform) {
    for (Drawable item : this) {
      item.transform(affineTransform);
    }
  }

  /**
   * The group counts as hit when any item meets the rectangle, or when it is already selected and
   * addToSelection is true. The result is set on every item, so a partly selected group ends up
   * fully selected or fully cleared.
   */
  public void selectByRectangle(Rectangle2D r, boolean addToSelection) {
    setSelected(intersects(r) || (addToSelection && this.isSelected()));
  }

  public boolean isSelected() {
    for (Drawable item : this) {
      if (item.isSelected()) {
        return true;
      }
    }
    return false;
  }

  public void setSelected(Boolean selected) {
    for (Drawable item : this) {
      item.setSelected(selected);
    }
  }
  
  public boolean contains(Point2D p) {
    for (Drawable item : this) {
      if (item.contains(p)) {
        return true;
      }
    }
    return false;
  }

  public boolean intersects(Rectangle2D r) {
    for (Drawable item : this) {
      if (item.intersects(r)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Checks direct items only; a nested group is included whole when any of its items is selected.
   */
  DrawableGroup getSelection() {
    DrawableGroup selection = new DrawableGroup();
    for (Drawable d : this) {
       if (d.isSelected()) {
         selection.add(d);
       }
    }
    return selection;
  }
  
    /**
     * Returns a new group of the direct items the filter accepts; it holds references to the same
     * item objects.
     */
    DrawableGroup filterGroup(DrawableFilter drawableFilter) {
        DrawableGroup result = new DrawableGroup();
        for (Drawable d : this) {
          if (drawableFilter.filter(d)) {
            result.add(d);
          }
        }
        return result;    
    }
    /**
     * Get the list of drawables that hit the point
     */
    DrawableGroup getHitBy(Point2D p) {
        return filterGroup(new DrawableFilter() {
            @Override
            public boolean filter(Drawable drawable) {
                return drawable.contains(p);
            }
        });
    }
    /**
     * Get the list of drawables that intersect the rectangle
     */
    DrawableGroup getHitBy(Rectangle2D r) {
        return filterGroup(new DrawableFilter() {
            @Override
            public boolean filter(Drawable drawable) {
                return drawable.intersects(r);
            }
        });    
    }

    @Override
    public boolean isLocked() {
        // if any items are locked, return true.
        for (Drawable item : this) {
      if (item.isLocked()) {
        return true;
      }
    }
    return false;    
  }

    @Override
    public void setLocked(Boolean locked) {
        // set all items to the locked state
        for (Drawable item : this) {
            item.setLocked(locked);
        }
    }
    /**
     * An empty group yields an empty Area, and overlapping items merge into one outline.
     */
    @Override
    public Shape getShape() {
        boolean useAreaAddition = true;
        Area area = null;
        // scan all the shapes in the group, and return 
        // their outline.
        if (useAreaAddition) {
            area = new Area();
            for (Drawable item : this) {
                area.add(new Area(item.getShape()));
            }
        } else {
            Path2D path = new Path2D.Double();
            for (Drawable item : this) {
                path.append(item.getShape(), false);
            }
            area = new Area(path);

        }
        return area;
    }
  
    @Override
    public void setClip(Shape clip) {
        this.clip = clip;
    }

    @Override
    public Shape getClip() {
      return this.clip;
    }
    
  /**
   * Looks at direct items only.
   */
  public boolean containsGroup() {
    for (Drawable item : this) {
      if (item instanceof DrawableGroup) {
        return true;
      }
    }
    return false;
  }
  }
