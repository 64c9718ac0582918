/*
 * A text box: a rectangle that can be filled, outlined and marked as selected, with its text
 * word-wrapped inside it in an 18-point Serif font. Drawing lays out the text line by line with a
 * LineBreakMeasurer that is built once and then reused. Each line is aligned to the left or right
 * edge according to its direction, and drawing stops at the first line that would cross the
 * bottom. As with DrawableShape, transforms accumulate and getShape returns the transformed
 * rectangle, cached for hit tests.
 */
package dortatia.ui.tool;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.logging.Logger;

public class DrawableText implements Drawable {

  private static final long serialVersionUID = 3868009696836106765L;
  private static final String CLASS_NAME = DrawableText.class.getName();
  static final Logger logger = Logger.getLogger(CLASS_NAME);

  AffineTransform affineTransform = new AffineTransform();
  String text;
  Rectangle2D bounds;
  Shape clip = null;
  Color fillColor;
  Color strokeColor = Color.BLACK;
  Stroke stroke;
  boolean locked = false;
  boolean selected = false;
  /**
   * Static, so every instance shares one font family and size, filled once in the static block
   * below.
   */
  private static final Hashtable<TextAttribute, Object> textAttributes = new Hashtable<>();

    static {
        textAttributes.put(TextAttribute.FAMILY, "Serif");
        textAttributes.put(TextAttribute.SIZE, 18.0f); 
    };

    private transient Shape transformedShape = null;
  public DrawableText(String text, Rectangle2D bounds) {
    this.text = text;
    this.bounds = bounds;
  }

  /**
   * Built on the first draw that reaches text layout and reused afterwards, keeping that first
   * Graphics2D's FontRenderContext; being transient, it is rebuilt after deserialization.
   */
  private transient LineBreakMeasurer lineMeasurer;
  private transient int paragraphStart;
  private transient int paragraphEnd;
  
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
      if (fillColor != null) {
        g.setColor(fillColor);
        g.fill(this.bounds);
      }
      if (stroke != null) {
        g.setStroke(stroke);
      }
      if (strokeColor != null) {
        g.setColor(strokeColor);
        g.draw(this.bounds);
      }
      if (isSelected()) {
        g.setColor(Color.RED);
        g.draw(this.bounds);
      }
      // Blank text still has its box drawn, and returning here still runs the finally block.
      if (text == null || text.trim().isEmpty()) {
        return;
      }
      float formatWidth = (float) this.bounds.getWidth();
      float drawPosY = (float) this.bounds.getY();

      if (lineMeasurer == null) { 
        AttributedString attributedText = new AttributedString(text, textAttributes);
        AttributedCharacterIterator paragraph = attributedText.getIterator();
        paragraphStart = paragraph.getBeginIndex();
        paragraphEnd = paragraph.getEndIndex();
        FontRenderContext frc = g.getFontRenderContext();
        lineMeasurer = new LineBreakMeasurer(paragraph, frc);
      }
      // Rewinds to the first character, so every draw lays out the whole text again.
      lineMeasurer.setPosition(paragraphStart);
      while (lineMeasurer.getPosition() < paragraphEnd) {

        TextLayout layout = 
        lineMeasurer.nextLayout(formatWidth);

        // drawPosY moves from the top edge down to this line's baseline.
        drawPosY += layout.getAscent();
        float drawPosX;
 
        if (layout.isLeftToRight()) {
            drawPosX = (float) bounds.getX();
        } else {
            // Right-to-left lines end at the right edge: x 10, width 200 and advance 150 give 60.
            drawPosX = (float) bounds.getX() + formatWidth - layout.getAdvance();
        }

        // ensure the next line doesn't exceed the available space
        if (drawPosY + layout.getDescent() > (float) bounds.getHeight() + bounds.getY()) {
          return;
        }
        layout.draw(g, drawPosX, drawPosY);
        drawPosY += layout.getDescent() + layout.getLeading();
      }
      return;
    } finally {
      g.setTransform(savedTransform);
      g.setStroke(savedStroke);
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
        // The box is the shape rather than the glyphs, so a hit anywhere inside the rectangle
        // counts.
        transformedShape = affineTransform.createTransformedShape(bounds);
      }
    return transformedShape;
  }

  public Rectangle2D getBounds() {
    return getShape().getBounds2D();
  }

  public boolean contains(Point2D p) {
    return getShape().contains(p);
  }

  public boolean intersects(Rectangle2D r) {
    return getShape().intersects(r);
  }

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
   * Same pre-concatenation as DrawableShape: the new transform applies after earlier ones.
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

    /**
     * Unlike DrawableShape, the cached shape is kept here, since getShape does not use the clip.
     */
    @Override
    public void setClip(Shape clip) {
      this.clip = clip;
    }

    @Override
    public Shape getClip() {
      return this.clip;
    }
  
  }
