package dortatia.ui.tool;

/**
 * Provides the interface for shape/shape tool completion.
 * 
 */
public interface ShapeToolCompletion {
  /**
   * Called when the shape tool is done with a shape.
   * 
   * @param tool the ShapeTool that completed a new Shape.
   */
  public void shapeToolCompleted(ShapeTool tool);
}
