/*
 * Static helpers for walking Swing component trees and inspecting AWT paths.
 */
package dortatia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.LinkedList;
import java.util.List;

public class Utilities {
  /**
   * Depth-first walk that lists a component before its descendants; a null filter accepts
   * everything and a null root gives null.
   */
  public static List<Component> findComponent(Component component, ComponentFilter filter) {
    if (component == null) {
      return null;
    }
    LinkedList<Component> list = new LinkedList<>();
    if (filter == null || filter.accept(component)) {
      list.add(component);
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        list.addAll(findComponent(child, filter));
      }
    }
    return list;
  }
  /**
   * Receives segment coordinates for isPathClosed, which reads only the segment type.
   */
  static float[] scratch = new float[6];
  /**
   * True if any segment is SEG_CLOSE, not only the last one.
   */
  public static boolean isPathClosed(Path2D p) {
    PathIterator iter = p.getPathIterator(null);
    while (!iter.isDone()) {
      if (iter.currentSegment(scratch) == PathIterator.SEG_CLOSE) {
          return true;
      }
      iter.next();
    }
    return false;
  }
}
