/*
 * Paints a JAI Histogram as filled step outlines, one per band, on a log count scale, on a
 * transparent panel with a lowered bevel. setHistogram stores the data and repaints;
 * setOrientation only stores the choice, which takes effect on the next paint. paintComponent does
 * all the drawing: it works out the inner area, turns the drawing a quarter turn for vertical
 * plots, builds each band's path in histogram units, transforms it onto the inner area and fills
 * it half transparent.
 */
package dortatia.ui;

import dortatia.GeometryUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.media.jai.Histogram;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class HistogramPanel extends JPanel implements ComponentListener {

    private final static String CLASS_NAME = "dortatia.ui.HistogramPanel";
    public enum Orientation {Horizontal, Vertical}
    private final static Logger LOGGER = Logger.getLogger(CLASS_NAME);

    private static final long serialVersionUID = -8158738464034383169L;

    /**
     * Band colours are picked by band index modulo 3: band 0 red, 1 green, 2 blue, band 3 red
     * again.
     */
    Color[] rgbBandColors = new Color[] {Color.RED, Color.GREEN, Color.BLUE};

    public static void main(String[] args) {
        // Test
        int width = 400, height = 400;
        // Test image: a 400 x 400 grey image of shrinking filled circles plus two small discs,
        // counted into 256 bins over 0 to 256 with every pixel sampled and no region of interest.
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        int cx = width / 2;
        int cy = height / 2;
        for (int b = width / 2; b >= 0; b--) {
            g.setColor(new Color(b, 255, 255 - b, 200));
            g.fillOval(cx - b, cy - b, b * 2, b * 2);
        }
        g.setColor(Color.RED);
        g.fillOval(10,10, 20, 20);
        g.setColor(Color.BLUE);
        g.fillOval(20,10, 20, 20);
        Histogram histogram = new Histogram(256, 0.0, 256.0, image.getRaster().getNumBands());
        histogram.countPixels(image.getRaster(), null, 0, 0, 1, 1);
        HistogramPanel histogramPanel = new HistogramPanel();
        histogramPanel.setHistogram(histogram);
        histogramPanel.setPreferredSize(new Dimension(400, 200));
        histogramPanel.setBounds(6, 6, 400, 200);

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        contentPane.add(histogramPanel);
       JPanel imagePanel = new JPanel() {
           @Override
           protected void paintComponent(Graphics g) {
               super.paintComponent(g);
               g.drawImage(image, 0, 0, this);
               g.setColor(Color.RED);
               g.drawLine(10, 0, 1000, 1000);
           }
       };
       contentPane.add(imagePanel);
        imagePanel.setBounds(6, 57, 438, 215);
        imagePanel.setPreferredSize(new Dimension(438, 215));
        frame.setContentPane(contentPane);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Reset to identity and reused on every vertical paint; transient, so it is left out of
     * serialization.
     */
    transient AffineTransform verticalTransform = new AffineTransform();
    Orientation orientation = Orientation.Horizontal;
    Histogram histogram;
    private boolean useLinearGradientPaint = true;
    double displayRangeLow, displayRangeHigh;

    /**
     * Last gradient made by paintComponent; a resize sets it back to null.
     */
    private LinearGradientPaint lgp = null;

    /**
     * create histogram panel
     */
    public HistogramPanel() {
        setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        addComponentListener(this);
        setOpaque(false);
    }

    @Override
    public void componentHidden(ComponentEvent e) {

    }

    @Override
    public void componentMoved(ComponentEvent e) {

    }

    @Override
    public void componentResized(ComponentEvent e) {
        lgp = null;
    }

    @Override
    public void componentShown(ComponentEvent e) {

    }

    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    protected void paintComponent(Graphics g) {

        // A zero-size panel has no area to draw into, so painting stops early.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        final AffineTransform saveXform = g2.getTransform();
        final Composite saveComposite = g2.getComposite();
        GeneralPath histogramPath = null;
        try {
            Insets insets = getInsets();
            // Two extra pixels on each side keep the plot off the bevel border.
            insets.top += 2;
            insets.left += 2;
            insets.bottom += 2;
            insets.right += 2;
            int width = getWidth() - insets.left - insets.right;
            int height = getHeight() - insets.top - insets.bottom;
            if (orientation == Orientation.Vertical) {
                verticalTransform.setToIdentity();
                // Rotating a quarter turn and shifting by the drawing height (plus the insets that
                // the target rectangle below adds along the turned axis) makes the same horizontal
                // drawing code produce a vertical plot, so width and height are swapped below.
                verticalTransform.quadrantRotate(-1);
                verticalTransform.translate(-(height + insets.top + insets.left), 0);
                g2.transform(verticalTransform);
                // swap height and width
                int temp = width;
                width = height;
                height = temp;
            }
            // With no histogram set, only the transparent panel and its border show.
            if (histogram != null) {
                for (int band = 0; band < histogram.getNumBands(); band++) {
                    assert histogram.getNumBands() > 0;
                    histogramPath = new GeneralPath();
                    // The path starts on the baseline y = 1 and runs along it to the band's low
                    // value before the steps begin.
                    histogramPath.moveTo(0f, 1f);
                    // move to the low value of the band
                    histogramPath.lineTo((float) histogram.getLowValue()[band], 1f);
                    int[] bins = histogram.getBins(band);
                    // Bin width in value units: 256 bins spanning 0 to 256 give 1.0.
                    float binWidth = (float) ((histogram.getHighValue(band) - histogram.getLowValue(band)) / bins.length);
                    float x = 0;
                    float y = 0;
                    for (int i = 0; i < bins.length; i++) {
                        x = (float) histogram.getBinLowValue(band, i);
                        // The log of count plus one keeps empty bins on the baseline and
                        // compresses tall bins: 0 hits give 1, while 99 hits give 1 - ln 100,
                        // about -3.61.
                        y = 1.0f - (float) Math.log(bins[i] + 1.0);
                        // draw segment reaching the height of the bin
                        histogramPath.lineTo(x, y);
                        // draw segmnet across the bin
                        histogramPath.lineTo(x + binWidth, y);
                    }
                    // drop back down to the baseline
                    histogramPath.lineTo(x + binWidth, 1f);
                    histogramPath.closePath();
                    Rectangle r = new Rectangle(insets.left, insets.top, width, height);
                    // The transform built from the path's bounds and the inner rectangle is
                    // applied to the path itself, turning histogram units into panel pixels.
                    AffineTransform at = GeometryUtilities.createMappingTransform(histogramPath.getBounds2D(), r, null);
                    histogramPath.transform(at);
                    if (isEnabled()) {
                        g2.setColor(getForeground());
                        if (useLinearGradientPaint) {
                            try {
                                // Both stops share the band colour, so the paint is one solid
                                // colour; setting it replaces the foreground colour set just
                                // before.
                                Color colors[] = {rgbBandColors[band % rgbBandColors.length], rgbBandColors[band % rgbBandColors.length]};
                                float[] dist = {0.0f, 1.0f};
                                lgp = new LinearGradientPaint(0, 0, width, 0, dist, colors);
                                g2.setPaint(lgp);
                            } catch (Throwable t) {
                                LOGGER.severe("failed to set gradient");
                            }
                        }
                    } else {
                        g2.setColor(Color.GRAY);
                    }
                    // Fill the histogram path semi-transparently
                    if (histogramPath != null) {
                        // Half transparency lets overlapping bands show through one another.
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                        g2.fill(histogramPath);
                    }
                    histogramPath.reset();
                }
            }
        } finally {
            // restore xform.
            g2.setTransform(saveXform);
            // Restoring the transform and composite undoes the rotation and transparency, so later
            // painting with the same Graphics is unaffected.
            g2.setComposite(saveComposite);
        }
    }

    /**
     * set histogram
     * @param histogram the histogram to display
     */
    public void setHistogram(Histogram histogram) {
        // The assert runs only with assertions enabled; without them a null histogram is stored
        // and paintComponent skips the drawing.
        assert histogram.getNumBands() > 0;
        this.histogram = histogram;
        // repaint the component
        repaint();
    }

    /**
     * set orientation
     * @param orientation the orientation to draw the histogram in
     */
    public void setOrientation(Orientation orientation) {
        // No repaint is requested, so a new orientation shows only on the next paint.
        this.orientation = orientation;
    }

}
