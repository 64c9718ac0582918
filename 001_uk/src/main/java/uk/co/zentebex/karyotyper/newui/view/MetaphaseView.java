package uk.co.zentebex.karyotyper.newui.view;

import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.TransformedComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import uk.co.zentebex.image.MFISHRenderer;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseOverlapTool;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzBoundList;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.mfish.MFISHConfig;

/**
 * A MetaphaseView is an DortaTia TransformedComponent which draws a metaphase
 * from the KaryState of a KaryHandle. This includes the metaphase image, object
 * outlines and tints, and indications of selected objects.
 *
 */
public class MetaphaseView extends TransformedComponent
                        implements     Observer
{

    private static final String CLASS_NAME
                              = MetaphaseView.class.getName();
    private static final Logger logger
                              = Logger.getLogger(CLASS_NAME);
    /** Handle to this view's karyotype */
    KaryHandle karyHandle;
    /** Current tool command name */
    String currentCommand = "";
    /** The stroke object outlines are drawn with */
    private Stroke outlineStroke = new BasicStroke(0.5f);
    /** Whether to draw segmented objects as selected when rendering the image */
    private final boolean showSelectionWhenPrinting = ApplicationSettings.showSelectionWhenPrinting();
    /**
     * Six outline/tint pairs share hues by index. Outlines are opaque and tints have alpha 100.
     * Overlap parts index them modulo 6.
     */
    private Color[] toolColours = new Color[6];
    private Color[] toolTints = new Color[6];

    /**
     * Create a MetaphaseView from this karyotype handle
     *
     * @param karyHandle the handle to the KaryState which will feed this view
     */
    public MetaphaseView(KaryHandle karyHandle) {


        this.karyHandle = karyHandle;
        // to be shown after any overlap tool has been defined
        toolColours[0] = new Color(255, 127, 127, 255);// /r
        toolColours[1] = new Color(127, 255, 127, 255);// /g
        toolColours[2] = new Color(127, 127, 255, 255);// /b

        toolColours[3] = new Color(255, 255, 127, 255);//y
        toolColours[4] = new Color(127, 255, 255, 255);//c
        toolColours[5] = new Color(255, 127, 255, 255);//m

        toolTints[0] = new Color(255, 127, 127, 100);// /r
        toolTints[1] = new Color(127, 255, 127, 100);// /g
        toolTints[2] = new Color(127, 127, 255, 100);// /b

        toolTints[3] = new Color(255, 255, 127, 100);//y
        toolTints[4] = new Color(127, 255, 255, 100);//c
        toolTints[5] = new Color(255, 127, 255, 100);//m


        if (karyHandle != null) {
            karyHandle.addObserver(this);
        }

        setTransferHandler(new MetaphaseTransferHandler(this));

    }
    /**
     * Created on first use and reused across paints.
     */
    private MFISHRenderer mMFISHRenderer;

    MFISHRenderer getMFISHRenderer() {

        if (mMFISHRenderer == null) {
            mMFISHRenderer = new MFISHRenderer();
        }
        return mMFISHRenderer;

    }
    /**
     * Reused every paint; getClipBounds fills it in place.
     */
    Rectangle clipRect = new Rectangle();

    /**
     * Paint the untransformed metaphase, given that you have been scaled by the
     * current zoom amount.
     *
     * @param g a Graphics2D we'll draw ourselves upon
     */
    @Override
    protected void paintTransformedComponent(Graphics2D g) {
        try {
            logger.entering(CLASS_NAME, "paintTransformedComponent", g);

            if (g == null) {
                return;
            }
            super.paintTransformedComponent(g);
            if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
                g.drawString("No State!", 100, 100);
                return;
            }
            g.getClipBounds(clipRect);
            logger.finer(String.format("Metaphase clipRect=%s\n", clipRect));

            KaryState state = karyHandle.getState();
            JKEState keState = state.getKEState();

            g.setColor(state.getRenderDesc().getKaryBackground());
            // Covers well beyond the image, so the background shows at any zoom or pan within plus
            // or minus 10000 untransformed units.
            g.fillRect(-10000, -10000, 20000, 20000);

            RenderImage renderImage = state.getMetaphaseImage();
            if (renderImage == null || renderImage.getImage() == null) {
                // This goes to the Throwable catch below. The message is logged and the rest of
                // the paint is skipped.
                throw new OutOfMemoryError("no render image");

            }
            MFISHConfig mfc = null;
            // A failure to get the MFISH config only prints the trace, and the plain image is
            // drawn instead.
            try {
                mfc = state.getMFISHConfig();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (state.isMFISHable() && state.getViewOptions().showMFISH() && mfc != null) {

                // The previous result is passed back in. update() resets it to null on every state
                // change.
                imageToDraw = getMFISHRenderer().render(keState.getMFISHMetaphaseImage(),
                                                        renderImage,
                                                        mfc,
                                                        state.getViewOptions().showMFISHBanding(),
                                                        imageToDraw);

                int imageWidth = imageToDraw.getWidth(this);
                int imageHeight = imageToDraw.getHeight(this);

                g.drawImage(imageToDraw, 0, 0, imageWidth, imageHeight, this);

            } else {

                int imageWidth = renderImage.getWidth();
                int imageHeight = renderImage.getHeight();
                g.drawImage(renderImage.getImage(), 0, 0, imageWidth, imageHeight, this);

            }

            int numObjects = keState.getNumSegObjects();
            boolean showOutlines = state.getViewOptions().showOutlines();
            JWlzBoundList boundList;
            int chromClass;
            int overLapPart = 0;
            g.setStroke(outlineStroke);

            boolean showTints = state.getViewOptions().showTints();
            Color[] tints = SmartTypeApplication.getInstance().tints;

            // Objects are painted in index order, so later objects draw over earlier ones.
            for (int i = 0; i < numObjects; i++) {

                // Don't paint if scrolled out-of-view
                Rectangle metaRect = keState.getNthMetaRectangle(i);

                // Skipped overlap objects still advance the overlap counter, so overlap colours
                // do not depend on which objects are painted.
                if (clipRect != null && !clipRect.intersects(metaRect)) {
                    // Span of this object is out-of-view so ...
                    if (keState.getNthImageModalType(i) == JKEState.kDerivedFromOverlap) {
                        overLapPart++;
                    }
                    continue; // ... so ignore the object
                }

                int imageType = keState.getNthImageType(i);
                int modalType = keState.getNthImageModalType(i);
                boolean isSelected = keState.getNthIsSelected(i);
                chromClass = keState.getNthObjectClass(i);

                boundList = keState.getNthMetaBoundary(i);
                Area chromArea = boundList.getArea();

                // For image type 1 the convex hull is drawn in gray, in addition to the outline
                // chosen below.
                if (showOutlines && imageType == JKEState.kCluster) {
                    g.setColor(Color.GRAY);
                    JWlzPolygon wlzPoly = keState.getNthMetaConvHull(i);
                    g.draw(wlzPoly.toPath2D());
                }

                Color drawColor = null;
                Color fillColor = null;

                // Red for selected objects overrides every other outline colour. showSelection is
                // false only while getImage runs with printing selection turned off.
                if (isSelected && showSelection) {

                    drawColor = Color.RED;

                } else {

                    if (imageType == JKEState.kChromosome) {


                        // Modal type 4 is outlined in yellow even when outlines are hidden.
                        if (modalType == JKEState.kAutoOverlapFailed) {

                            drawColor = Color.YELLOW;


                        } else {

                            if (showOutlines) {

                                drawColor = Color.BLUE;

                            }
                        }

                    } else if (imageType == JKEState.kCluster) {


                        if (showOutlines) {

                            drawColor = Color.GRAY;

                        }

                    } else if (imageType == JKEState.kExcluded) {

                        if (showOutlines) {

                            drawColor = Color.GRAY;

                        }

                    }
                }

                if (modalType == JKEState.kDerivedFromOverlap) {//overlap

                    // Each overlap object takes the next tool tint, replacing any class tint.
                    fillColor = toolTints[overLapPart++ % toolTints.length];

                } else {

                    if (showTints && imageType == JKEState.kChromosome && chromClass > 0) {
                        // Class 0 gets no tint. For example, class 25 with 24 tints uses tints[1].
                        fillColor = tints[chromClass % tints.length];
                    }
                }

                if (chromArea != null) {

                    if (drawColor != null) {

                        g.setColor(drawColor);
                        g.draw(chromArea);
                    }

                    // The fill comes after the outline, so a translucent fill lies over it.
                    if (fillColor != null) {

                        g.setColor(fillColor);
                        g.fill(chromArea);

                    }
                }
            }


            if (state.getViewOptions().showCrosses()) {

                state.getCrosses().paint(g);
            }
            // The active tool is drawn last, above all objects.
            ShapeTool tool = ShapeTool.getShapeToolFromComponent(this);
            if (tool != null) {

                // the overlap tool draws in the colour of the next overlap part
                if (tool instanceof MetaphaseOverlapTool) {

                    // overLapPart now counts all overlap objects, so the tool previews the
                    // colour the next part will get.
                    tool.setStrokeColor(toolColours[overLapPart % toolColours.length]);
                    tool.setFillColor(toolTints[overLapPart % toolTints.length]);

                }

                tool.draw(g);

            }



        } catch (Throwable t) {
            // Any error, including the OutOfMemoryError above, only logs its message. The partly
            // painted frame stays as it is.
            logger.severe("Error whilst painting metaphase: " + t.getMessage());
        }
    }
    private boolean showSelection = true;
    private BufferedImage imageToDraw = null;

    /**
     * Return the untransformed metaphase image as it would appear at this moment.
     *
     * @return the final untransformed image
     */
    public BufferedImage getImage() {
        // Renders at full image size with no zoom. The clip covers the whole image, so no object
        // is skipped.
        if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
            return null;
        }
        RenderImage metaImage = karyHandle.getState().getMetaphaseImage();

        if (metaImage == null) {

            return null;
        }

        BufferedImage image = new BufferedImage(metaImage.getWidth(),
                                                metaImage.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, metaImage.getWidth(), metaImage.getHeight());
        try {
            // The change lasts only for this render. finally restores it even if painting throws.
            showSelection = showSelectionWhenPrinting;
            paintTransformedComponent(g);
        } finally {
            showSelection = true;
            g.dispose();
        }
        return image;
    }

    /**
     * This method is called when the karyHandle notifies us of a new
     * KaryState.
     *
     * @param o   The object being observed
     * @param arg A system defined object
     */
    public void update(Observable o,
                       Object arg) {
        logger.entering(CLASS_NAME,
                        "update",
                        o);
        // Drops the cached MFISH image so the next paint renders from the new state.
        imageToDraw = null;
        repaint();
    }

    /**
     * Return the preferred (untransformed) size of the metaphase image we depict.
     *
     * @return a Dimension
     */
    @Override
    public Dimension getUntransformedPreferredSize() {
        logger.entering(CLASS_NAME,
                        "getUntransformedPreferredSize");
        // Returns null when there is no state or no metaphase image.
        if (karyHandle == null || karyHandle.getState() == null) {
            return null;
        }
        KaryState state = karyHandle.getState();
        RenderImage renderImage = state.getMetaphaseImage();
        if (renderImage == null) {
            return null;
        }

        int width = Math.round(renderImage.getWidth());
        int height = Math.round(renderImage.getHeight());
        return new Dimension(width,
                             height);
    }

    /**
     * Select objects in this rectangle and as dictated by the shiftDown state
     *
     * @param rect        the selection rectangle in metaphase coordinates
     * @param isShiftDown whether the shift key is held down
     */
    void doAreaSelect(Rectangle rect,
                      boolean isShiftDown) {


        // A zero width or height becomes 1, so a plain click (a zero-size drag) still selects. For
        // example, a click at (50,60) gives a 1x1 rectangle.
        final Rectangle r = new Rectangle(rect.x,
                                    rect.y,
                                    rect.width == 0 ? 1 : rect.width,
                                    rect.height == 0 ? 1 : rect.height);



        // Unlike the other methods, this one does not check karyHandle for null.
        karyHandle.apply(new KTransformer() {

            public JKEState doTransKEState(JKEState kes) {

                return kes.repSelectByMetaRect(r,
                                               isShiftDown);


            }
        });


    }
}
