/*
 * Freehand painting tool that turns mouse drags into a filled Area built from round-capped line
 * segments and shows a circular brush cursor of the current width. A press starts a stroke, each
 * drag and the release add the segment from the previous point to the current one, and the release
 * ends the stroke and begins an empty area. Moves, key presses and wheel turns rebuild a preview
 * of the stroke plus the cursor circle and pass it to update. draw paints the cursor on top of
 * what ShapeTool draws.
 */
package dortatia.ui.tool;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class BrushTool extends ShapeTool {
  private static final String CLASS_NAME = BrushTool.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);
  /**
   * Kept between 1 and 50 by setBrushWidth, which also rebuilds stroke to match.
   */
  float brushSize;
  Stroke stroke;
  Ellipse2D brushEllipse;
  Area brushArea;
  /**
   * Union of the stroked segments of the stroke in progress.
   */
  Area area;
  
  private Point prevPoint;
  private void init() {
    brushEllipse = new Ellipse2D.Double();
    setBrushWidth(5);
    area = new Area();
}
  
  public BrushTool() {
    super();
    init();
  }

  public BrushTool(ShapeToolCompletion completion) {
    super(completion);
    init();
  }
  
  /**
   * The frame's corner sits half the width from the centre, so the circle's diameter equals
   * brushSize: width 10 at (100,100) spans 95 to 105, the same as the stroke width.
   */
  void moveBrushTo(int x, int y) {
    brushEllipse.setFrameFromCenter(x, y, x + brushSize/2.0, y + brushSize/2.0);
    brushArea = new Area(brushEllipse);
  }

 
  /**
   * Out-of-range widths are clamped: 0 becomes 1 and 60 becomes 50.
   */
  public void setBrushWidth(float brushSize) {
    if (brushSize <= 0) {
        brushSize = 1;
    } else if (brushSize > 50) {
       brushSize = 50;
    }
    this.brushSize = brushSize;
    this.stroke = new BasicStroke(brushSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  }
  
  public float getBrushWidth() {
    return brushSize;
  }
  
  public void mousePressed(MouseEvent e) {
    super.mousePressed(e);
    moveBrushTo(e.getX(), e.getY());
    // prevPoint is set only when start accepts the press, and later segments begin from it.
    if (start(e.getPoint())) {
      prevPoint = getStartPoint();
    }

  }

  public void mouseDragged(MouseEvent e) {
    super.mouseDragged(e);
    mouseDraggedOrReleased(e);
  }

  public void mouseReleased(MouseEvent e) {
    super.mouseReleased(e);
    mouseDraggedOrReleased(e);
    end(e.getPoint());
    // start a new, empty stroke area
    area = new Area(); 
  }
  
  private Point currentPoint;
  
  /**
   * Adds the segment from prevPoint to currentPoint only while a stroke is in progress; otherwise
   * only currentPoint changes.
   */
  void mouseDraggedOrReleased(MouseEvent e) {
    currentPoint = e.getPoint();
    if (isInProgress()) {
      moveBrushTo(e.getX(), e.getY());
      Line2D.Double line = new Line2D.Double(prevPoint.getX(), prevPoint.getY(), currentPoint.getX(), currentPoint.getY());
      prevPoint = currentPoint;
      area.add(new Area(stroke.createStrokedShape(line)));
      update(area);
    }
  }

  public void mouseMoved(MouseEvent e) {
    super.mouseMoved(e);
    moveBrushTo(e.getX(), e.getY());
    Area preview = new Area();
    preview.add(area);
    preview.add(brushArea);
    update(preview);
  }

  public void mouseExited(MouseEvent e) {
    super.mouseExited(e);
    // With the cursor circle gone, draw skips it and only the stroke remains.
    brushArea = null;
    update(area);
  }
  
  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_PLUS) {
       setBrushWidth(this.brushSize + 1);
       e.consume();
    } else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_MINUS) {
      // Shrinks only when the result stays above 0, so a width of 1 stays 1 here.
      if (this.brushSize - 1 > 0) {
        setBrushWidth(this.brushSize - 1);
      }
      e.consume();
   }
    // The preview refresh runs for any key, not only the size keys.
    Point p = lastSeenPoint();
    if ( p != null) {
      moveBrushTo(p.x, p.y);
      Area preview = new Area();
      preview.add(area);
      preview.add(brushArea);
      update(preview);
    }
  }
  
  protected synchronized void acquireComponent(JComponent component)
  {
    super.acquireComponent(component);
    if (component != null) {
      component.addMouseWheelListener(this);
    }
  }
  
  protected synchronized void releaseComponent(JComponent component)
  {
      super.releaseComponent(component);
      component.removeMouseWheelListener(this);
  }
 
  public void mouseWheelMoved(MouseWheelEvent wheelEvent) {
    // Subtracting the rotation makes wheel-up (negative rotation) grow the brush: width 5 with
    // rotation 1 becomes 4, and setBrushWidth then clamps the result.
    this.brushSize -= wheelEvent.getWheelRotation();
    setBrushWidth(this.brushSize);
    Point p = wheelEvent.getPoint();
    if ( p != null) {
      moveBrushTo(p.x, p.y);
      Area preview = new Area();
      preview.add(area);
      preview.add(brushArea);
      update(preview);
    }
  }

  public void draw(Graphics2D g2d) {
    super.draw(g2d);
    // The cursor is clipped like the shapes, and the previous clip is restored afterwards.
    if (brushArea != null) {
      Shape oldClip = g2d.getClip();
      if (getClip() != null) {
        g2d.clip(getClip());
      }
      g2d.setColor(this.getFillColor());
      g2d.fill(brushArea);
      g2d.setColor(this.getStrokeColor());
      g2d.draw(this.brushArea);
      g2d.setClip(oldClip);
    }
  }
}
