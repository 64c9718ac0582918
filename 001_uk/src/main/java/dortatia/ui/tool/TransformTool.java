package dortatia.ui.tool;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Allows all the shapes managed by this tool to be transformed.
 */
public class TransformTool extends ShapeTool {
  
  /** Shape to be transformed by the transform tool */
  private Shape shapeToTransform = null;
  
  /** Transform that is applied to shapes to transform them */
  private AffineTransform affineTransform = AffineTransform.getTranslateInstance(0.0, 0.0);
  
  /**
   * Default tool
   */
  public TransformTool() {
    
  }

  /**
   * @param completion object to inform when a shape is completed
   */
  public TransformTool(ShapeToolCompletion completion) {
    super(completion);
  }
  
  /**
   * Sets the shape to be transformed.
   * 
   * @param shape to transform
   */
  public void setShapeToTransform(Shape shape) {
    this.shapeToTransform = shape;
  }
  
  /**
   * Returns the raw shape that was provided to this tool for transformation.
   * 
   * @return Shape that was set for transformation, or null if none is set
   */
  public Shape getUntransformedShape() {
    return shapeToTransform;
  }
  
  /**
   * Returns the transform that was used this tool to transform the shape.
   * N.B.  This transform is for utility purposes, the raw shape is available
   * by calling getUntransformedShape()
   * 
   * @return Transform that was used to transform the shape
   */
  public AffineTransform getAffineTransform() {
    // Returns the field itself, not a copy, so changes made by the caller alter this tool's
    // transform.
    return this.affineTransform;
  }

  /**
   * Clears the shape to transform and calls super.
   * 
   * @param endPoint the point where the primitive will be stopped at
   * @see dortatia.ui.tool.ShapeTool#end(java.awt.Point)
   */
  @Override
  protected void end(Point endPoint) {
    // The shape is cleared before super.end, so a completion called from there already sees
    // getUntransformedShape return null.
    setShapeToTransform(null);
    super.end(endPoint);
  }
}
