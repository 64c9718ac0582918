package dortatia.ui.tool;

import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class ScaleTool extends TransformTool {

	
	public ScaleTool() {
	}

	public ScaleTool(ShapeToolCompletion completion) {
		super(completion);
	}
	
	Point2D centre = null;
	
    public Point2D getCentre(){
        return centre;
    }
    
    private double scale;
    public double getScale(){
        return scale;
    }
	
	/**
	 * The centre from setShapeToTransform is replaced only when one is given. It must run after
	 * that call, which resets the centre.
	 */
	public void setShapeToScale(Shape shape, Point2D centre) {
        setShapeToTransform(shape);
    
        if(shape == null){
            return;
        }
        
        //If a 'centre' point of scaling is provided,
        // set 'this.centre' to the given point.
        //otherwise, centre is at centre of the shape's bounds
        if(centre != null){
            this.centre = centre;
        }
    }
	
	//extended to set centre
	@Override
	public void setShapeToTransform(Shape shape){
		super.setShapeToTransform(shape);
		if(shape != null)
			centre = new Point2D.Double(shape.getBounds().getCenterX(), shape.getBounds().getCenterY());
	}
	
	
	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		if( start(e.getPoint()) ) {
			
            //set the affine transform to identity
            getAffineTransform().setToIdentity();
            
            update(getUntransformedShape());
		}
	}
	
	public void mouseDraggedOrReleased(MouseEvent e)
    {
        if (isInProgress()) 
        {           
            // The factor is the ratio of pointer to press distance from the centre. Example:
            // centre (50,50), press x 70, pointer x 90 give 40/20 = 2.
            // An axis on which the press is level with the centre keeps a factor of 1.
            double scaleX = getStartPoint().getX() == centre.getX() ? 1 : (e.getX() - centre.getX())/(getStartPoint().getX() - centre.getX());
            double scaleY = getStartPoint().getY() == centre.getY() ? 1 : (e.getY() - centre.getY())/(getStartPoint().getY() - centre.getY());
            
            
            //If shift is down uniform scaling applies
            if(e.isShiftDown()){
                // Shift applies the factor with the larger magnitude to both axes.
                if(Math.abs(scaleX) > Math.abs(scaleY))
                {
                    scaleY = scaleX;
                }
                else
                {
                    scaleX = scaleY;
                }
            }
            
            // The single factor reported by getScale: the one of larger magnitude, as Shift uses.
            scale = Math.abs(scaleX) > Math.abs(scaleY) ? scaleX : scaleY;
            AffineTransform at = getAffineTransform();
            // Translate, scale and translate back scale about the centre, so the centre point
            // stays fixed.
            at.setToTranslation(centre.getX() , centre.getY());
            at.scale(scaleX, scaleY);
            at.translate(-centre.getX(), -centre.getY());
            update(at.createTransformedShape(getUntransformedShape()));
        }
      
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        super.mouseDragged(e);
        mouseDraggedOrReleased(e);
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);
        mouseDraggedOrReleased(e);
        if( isInProgress() )
        end(e.getPoint());
    } 
	
}
