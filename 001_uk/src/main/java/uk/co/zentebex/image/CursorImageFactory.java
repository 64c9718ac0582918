package uk.co.zentebex.image;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.util.HashMap;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.EInteractionMode;
import uk.co.zentebex.util.PrivateProperties;

/**
 * Factory for generating and allocating cursor icons of a given size.
 */
public class CursorImageFactory {

    /**
     * Logger name is the fully qualified class name.
     */
    private static final String CLASS_NAME = CursorImageFactory.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Alpha given to the filled circle, out of 255, so the circle shows partly see-through.
     */
    private static final int    opacity     = 192;
    /**
     * Shared by all callers and keyed by radius and colour. The image size is not part of the key,
     * so the first size built for a key is the one reused.
     */
    private static HashMap<CursorKey, Image> cachedImages = new HashMap<CursorKey, Image>();

    // TODO determine how these colours are set.
    private static final Color  defaultCircleColor = Color.green;
    /**
     * Read once when the class loads. Changing the property later has no effect until restart.
     */
    private static final Color  jointoolCircleColor = PrivateProperties.getColorProperty("jointool.brush.colour", defaultCircleColor);
    private static final Color  overlaptoolCircleColor = PrivateProperties.getColorProperty("overlaptool.brush.colour", defaultCircleColor);

    /** Return the correct circular cursor for the given radius and interaction mode. */
    public static Cursor getCursor(int radius, EInteractionMode mode) {

        // Work out the best diameter the Toolkit can supply for the Cursor.
        Dimension cursorSize
            = Toolkit.getDefaultToolkit().getBestCursorSize(radius*2, radius*2);

        // Try to make sure it isn't too small.
        if (cursorSize.width  < 16) cursorSize.width  = 16;
        // The Toolkit may report 0x0 when custom cursors are unsupported. This keeps the image at
        // least 16 pixels each way.
        if (cursorSize.height < 16) cursorSize.height = 16;

        // If the best size allocated by the OS is less than the diameter requested by the user,
        // just scale to the OS size.
        if (cursorSize.width < radius*2 || cursorSize.height < radius*2) {
            // Shrinks the circle to fit. For example, a request of radius 20 with a best size of
            // 32x32 gives radius 16.
            radius = cursorSize.width / 2;
        }

        Color circleColor = defaultCircleColor;
        // Modes other than join and overlap use the default colour.
        if (mode == EInteractionMode.join) {
            circleColor = jointoolCircleColor;
        } else if (mode == EInteractionMode.overlap) {
            circleColor = overlaptoolCircleColor;
        }

        // Create a unique key for the given circle properties.
        CursorKey cursorKey = new CursorKey(radius, circleColor);

        // Look for cached cursor graphic that can be used.
        Image img = cachedImages.get(cursorKey);

        // If no cached graphic exists then create one.
        if (img == null) {
            // The image is square, so only the width is passed as the side length.
            img = createCursorImage(radius, cursorSize.width, circleColor);
            cachedImages.put(cursorKey, img);
        }

        // The hot spot is the circle centre, so clicks land where the circle is centred.
        return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(radius,radius), "circle");
    }

    // Create another cursor symbol to be used.
    private static Image createCursorImage(int radius, int cursorSize, Color circleColor) {
        // Logged only when a new image is built, because cached keys skip this call.
        logger.info(String.format("radius = %d, cursorSize = %d, circleColor = %s",
                radius, cursorSize, circleColor));

        int i, j;
        int   pix[];
        int   curWidth  = cursorSize;
        int   curHeight = cursorSize;
        pix = new int[curWidth * curHeight];
        for (i = 0; i < curHeight; i++) {
            for (j = 0; j < curWidth; j++) {
                // With MemoryImageSource's default ARGB model, the zero top byte makes these
                // pixels fully transparent. Only the circle is visible.
                pix[i * curWidth + j] = 0xffffff; // White
            }
        }

        int a, b;
        int centreX, centreY;
        Color fillColour
                = new Color(circleColor.getRed(), circleColor.getGreen(), circleColor.getBlue(),
                opacity);

        centreX = centreY = radius;
        for (a = -radius; a <= radius; a++) {
            // Half-height of the circle's column at horizontal offset a. For example, radius 10
            // and a = 6 gives b = 8.
            b = (int) Math.sqrt(radius * radius - a * a);
            for (i = -b; i < b; i++) {
                // Fills rows centreY-b to centreY+b-1 in column centreX+a. This needs 2*radius <=
                // cursorSize, which getCursor ensures.
                pix[(centreY + i) * curWidth + (centreX + a)] = fillColour.getRGB();
            }
        }

        // Pixels are not copied here, so pix must not be changed after this point.
        ImageProducer ip = new MemoryImageSource(curWidth, curHeight, pix, 0, curWidth);
        return Toolkit.getDefaultToolkit().createImage(ip);
    }

    /** Unique key for circle cursors based on the radius and fill color. */
    private static class CursorKey {
        public CursorKey(int newRadius, Color newColor) { radius = newRadius; color = newColor; }
        private int radius;
        private Color color;
        public int getRadius(){ return radius; }
        public Color getColor(){ return color; }
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CursorKey)) return false;
            CursorKey otherKey = (CursorKey)other;
            // Colour equality includes alpha, so colours with different transparency give
            // different keys.
            return radius==otherKey.getRadius() && color.equals((otherKey.getColor()));
        }
        @Override
        public int hashCode() {
            // Agrees with equals: equal radius and colour give equal hash codes.
            return 31 * radius + (color == null ? 0 : color.hashCode());
        }
    }
}
