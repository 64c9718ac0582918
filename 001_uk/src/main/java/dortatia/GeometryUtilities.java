package dortatia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/** Utilities and related to the java.awt.geom and geometry in general
 *
 */
public class GeometryUtilities {

    /** Creates and AffineTransform that maps from one rectangle to other rectangle.
     * In other words it scales and translates the source rectangle to match the
     * destination rectangle. The result of mapping will be that the upper left corner
     * of <code>src</code> lands on the upper left corner of <code>dst</code> and
     * the lower right corner of <code>src</code> lands on the lower right corner
     * of <code>dst</code>.
     *
     * @param src The source rectangle.
     * @param dst The destination rectangle.
     * @param at Pass an AffineTransform to be reused, or <code>null</code> to create
     * a new one. A passed transform is overwritten completely.
     * @return the mapping transform
     */
    public static AffineTransform createMappingTransform(
            Rectangle2D src, Rectangle2D dst, AffineTransform at) {
        if (at == null) {
            at = new AffineTransform();
        }
        // Concatenation applies right to left: a point is first moved by the negated src origin,
        // then scaled, then moved to the dst origin. For src (10,10,20,20) and dst (0,0,40,40),
        // the point (30,30) becomes (20,20), then (40,40). A src of zero width or height gives an
        // infinite scale.
        at.setToTranslation(dst.getX(), dst.getY());
        at.scale(dst.getWidth() / src.getWidth(), dst.getHeight() / src.getHeight());
        at.translate(-src.getX(), -src.getY());
        return at;
    }

    /** Creates a new Rectangle identical to the source rectangle but
     * scaled uniformly so that it fits in the target one without
     * being cut off.
     * The new rectangle is centered in the target and completely contained
     * in it. In other words scale Rectangle to fit in the other one without being clipped
     * @param src The source rectangle to be scaled
     * @param target Rectangle in which src will fit
     */
    public static Rectangle2D scaleRectToRect(
            Rectangle2D src, Rectangle2D target) {
        return scaleRectToRect(src, target, null);
    }

    /** Creates a new Rectangle identical to the source rectangle but
     * scaled uniformly so that it fits in the target one without
     * being cut off.
     * The new rectangle is centered in the target and completely contained
     * in it. In other words scale Rectangle to fit in the other one without being clipped
     * @param src The source rectangle to be scaled
     * @param target Rectangle in which src will fit
     * @param dst Pass an Rectangle to be reused or null for a new one.
     */
    public static Rectangle2D scaleRectToRect(
            Rectangle2D src, Rectangle2D target, Rectangle2D dst) {
        double scaleX = target.getWidth() / src.getWidth();
        double scaleY = target.getHeight() / src.getHeight();
        // The smaller scale magnitude keeps both sides inside target, and its sign is kept. A
        // 200x100 src in a 100x100 target takes 0.5 and becomes 100x50, placed 25 below the
        // target's top.
        double scale = Math.abs(scaleX) < Math.abs(scaleY) ? scaleX : scaleY;
        double x = target.getCenterX() - (src.getWidth() * scale) / 2;
        double y = target.getCenterY() - (src.getHeight() * scale) / 2;
        if (dst == null) {
            dst = new Rectangle2D.Double();
        }
        // target is fully read before dst is written, so dst may be the target itself, as
        // scaleImageToFit passes.
        dst.setRect(x, y, src.getWidth() * scale, src.getHeight() * scale);
        return dst;
    }

    /** Draws an image to fit a new size
     *
     * @param srcImage the image to draw
     * @param size the size of the resulting image
     * @param preserveAspectRation whether the image keeps its aspect ratio, centered on a white background
     * @return the new image, or null if srcImage or size is null
     */
    public static BufferedImage scaleImageToFit(
            BufferedImage srcImage, Dimension size, boolean preserveAspectRation) {
        if (srcImage == null || size == null) {
            return null;
        }
        Rectangle srcRect = new Rectangle(0, 0, srcImage.getWidth(), srcImage.getHeight());
        Rectangle dstRect = new Rectangle(0, 0, size.width, size.height);
        if (preserveAspectRation) {
            // dstRect is both target and result. Being an int Rectangle, it stores the fitted area
            // with integer bounds.
            scaleRectToRect(srcRect, dstRect, dstRect);
        }
        BufferedImage dstImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dstImage.createGraphics();
        try {
            g.setColor(Color.WHITE);
            // The white fill shows in the margins left when the aspect ratio is preserved.
            g.fillRect(0, 0, size.width, size.height);
            g.drawImage(srcImage, dstRect.x, dstRect.y, dstRect.x + dstRect.width, dstRect.y + dstRect.height,
                    srcRect.x, srcRect.y, srcRect.width, srcRect.height, null);
        } finally {
            // Graphics resources are released even if drawing throws.
            g.dispose();
        }
        return dstImage;
    }
}
