package uk.co.zentebex.karyotyper.newui.view;

import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.TransformedComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.TooManyListenersException;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.Ideograms;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.IdeogramInfo;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.LabelInfo;
import uk.co.zentebex.mfish.MFISHConfig;

/**
 * A KaryotypeView is a DortaTia TransformedComponent which draws the karyotype of the KaryState of
 * a KaryHandle: each object's upright image at its karyotype location, tints, the selection,
 * centromere lines, ideograms and class labels. Its untransformed space is the engine's karyotype
 * space, so listeners and tools get mouse points in karyotype coordinates.
 */
public class KaryotypeView extends TransformedComponent
                        implements     Observer
{

    private static final String CLASS_NAME
                              = KaryotypeView.class.getName();
    private static final Logger logger
                              = Logger.getLogger(CLASS_NAME);

    private static final Color kSelectColour = Color.RED;
    private static final Color kDropZoneFill = new Color(100, 150, 200, 70);
    private static final Color kDropZoneEdge = new Color(100, 150, 200, 255);

    /** Handle to this view's karyotype */
    KaryHandle karyHandle;
    /** The stroke selection outlines are drawn with */
    private Stroke outlineStroke = new BasicStroke(1f);
    /** Whether to draw selected objects as selected when rendering the image */
    private final boolean showSelectionWhenPrinting = ApplicationSettings.showSelectionWhenPrinting();
    private boolean showSelection = true;
    /** The class box a drag would drop into, in karyotype coordinates; null when none */
    private Rectangle dropZone = null;
    /** Ideogram pictures of the state's species and ideogram type, by class label */
    private Ideograms ideograms = null;
    private final Map<String, Image> ideogramImages = new HashMap<String, Image>();
    private AffineTransform scratchTransform = new AffineTransform();
    /** Reused every paint; getClipBounds fills it in place. */
    Rectangle clipRect = new Rectangle();

    /**
     * Create a KaryotypeView from this karyotype handle
     *
     * @param karyHandle the handle to the KaryState which will feed this view
     */
    public KaryotypeView(KaryHandle karyHandle) {

        this.karyHandle = karyHandle;

        if (karyHandle != null) {
            karyHandle.addObserver(this);
        }

        // setTransferHandler installs the drop target that getDropTarget() returns next.
        setTransferHandler(new KaryotypeTransferHandler(this));
        try {
            getDropTarget().addDropTargetListener(new DropTargetAdapter() {
                @Override
                public void dragExit(DropTargetEvent dte) {
                    setDropZone(null);
                }

                @Override
                public void drop(DropTargetDropEvent dtde) {
                    setDropZone(null);
                }
            });
        } catch (TooManyListenersException e) {
            e.printStackTrace();
        }
        // The superclass constructor ran before the handle was set.
        recalculatePreferredSize();
    }

    /**
     * Paint the untransformed karyotype, given that you have been scaled by the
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

            KaryState state = karyHandle.getState();
            JKEState keState = state.getKEState();
            KaryState.ViewOptions viewOptions = state.getViewOptions();
            boolean showMFISH = viewOptions.showMFISH();

            Color background = state.getRenderDesc().getKaryBackground();
            g.setColor(background);
            g.fill(clipRect);

            int numClasses = keState.getNumClasses();
            if (keState.getKaryotypeLayoutParam(JKEState.kIdeogramsFlag) == 1) {
                paintIdeograms(g, state, keState, numClasses);
            }

            boolean showTints = viewOptions.showTints();
            Color[] tints = SmartTypeApplication.getInstance().tints;
            g.setStroke(outlineStroke);

            int numObjects = keState.getNumSegObjects();
            for (int i = 0; i < numObjects; i++) {

                Rectangle karyLoc = keState.getNthImageKaryLoc(i);
                // Don't paint if scrolled out-of-view
                if (karyLoc == null || !clipRect.intersects(karyLoc)) {
                    continue;
                }
                Image image = state.getNthImage(i, this, showMFISH, true);
                if (image == null) {
                    continue;
                }
                g.drawImage(image, karyLoc.x, karyLoc.y, null);

                int chromClass = keState.getNthObjectClass(i);
                boolean isTinted = showTints && keState.getNthImageType(i) == JKEState.kChromosome && chromClass > 0;
                boolean isSelected = showSelection && keState.getNthIsSelected(i);
                if (isTinted || isSelected) {
                    // The boundary is in the object's own coordinates, so it is moved to where
                    // the image was drawn.
                    Path2D.Float path = keState.getNthUprightBoundary(i).toPath2D();
                    scratchTransform.setToTranslation(karyLoc.x, karyLoc.y);
                    path.transform(scratchTransform);
                    if (isTinted) {
                        g.setColor(tints[chromClass % tints.length]);
                        g.fill(path);
                    }
                    if (isSelected) {
                        g.setColor(kSelectColour);
                        g.draw(path);
                    }
                }
            }

            // Centromere lines only mean something when the objects are aligned on them.
            if (viewOptions.showCentromereMarkers()
                    && keState.getKaryotypeLayoutParam(JKEState.kAlignment) == JKEState.kAlignByCentromere) {
                g.setColor(Color.GRAY);
                for (int c = 1; c <= numClasses; c++) {
                    Rectangle line = keState.getNthClassCentromereLine(c);
                    g.fillRect(line.x, line.y, line.width, 1);
                }
            }

            if (keState.getKaryotypeLayoutParam(JKEState.kClassLabelsFlag) == 1) {
                paintClassLabels(g, state, keState, numClasses, background);
            }

            if (dropZone != null) {
                g.setColor(kDropZoneFill);
                g.fill(dropZone);
                g.setColor(kDropZoneEdge);
                g.draw(dropZone);
            }

            // The active tool is drawn last, above all objects.
            ShapeTool tool = ShapeTool.getShapeToolFromComponent(this);
            if (tool != null) {
                tool.draw(g);
            }

        } catch (Throwable t) {
            // Any error only logs its message. The partly painted frame stays as it is.
            logger.severe("Error whilst painting karyotype: " + t.getMessage());
        }
    }

    /**
     * Each normal class's ideogram picture, stretched into the box the engine gives it.
     */
    private void paintIdeograms(Graphics2D g, KaryState state, JKEState keState, int numClasses) {
        for (int c = 1; c <= numClasses; c++) {
            IdeogramInfo info = keState.getNthClassIdeogram(c);
            LabelInfo label = keState.getNthClassLabel(c);
            if (info == null || label == null || label.getText() == null) {
                continue;
            }
            Image picture = getIdeogramImage(state, label.getText().trim());
            if (picture != null) {
                g.drawImage(picture, info.getPos().x, info.getPos().y, info.getSiz().x, info.getSiz().y, null);
            }
        }
    }

    /**
     * The ideogram picture of a class label, or null. A picture that is missing is looked up once
     * per species and ideogram type, not at every paint.
     */
    private Image getIdeogramImage(KaryState state, String chromID) {
        if (ideograms == null || !Objects.equals(ideograms.getSpecies(), state.getSpecies())
                || !Objects.equals(ideograms.getTypename(), state.getIdeogramType())) {
            ideograms = new Ideograms(state.getSpecies(), state.getIdeogramType());
            ideogramImages.clear();
        }
        if (!ideogramImages.containsKey(chromID)) {
            ideogramImages.put(chromID, ideograms.getImage(chromID));
        }
        return ideogramImages.get(chromID);
    }

    /**
     * The label of each normal and marker class, centred at the foot of its class box.
     */
    private void paintClassLabels(Graphics2D g, KaryState state, JKEState keState, int numClasses, Color background) {
        MFISHConfig mfc = null;
        if (state.getViewOptions().showMFISH()) {
            try {
                mfc = state.getMFISHConfig();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Black on a light background, white on a dark one.
        int luminance = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
        Color textColour = luminance > 127 ? Color.BLACK : Color.WHITE;
        FontMetrics fm = g.getFontMetrics();
        for (int c = -keState.getNumMarkerClasses(); c <= numClasses; c++) {
            LabelInfo label = (c == 0) ? null : keState.getNthClassLabel(c);
            if (label == null || label.getText() == null || label.getText().trim().isEmpty()) {
                continue;
            }
            Rectangle box = getClassBox(keState, c);
            if (box == null) {
                continue;
            }
            String text = label.getText().trim();
            g.setColor(mfc != null && c > 0 ? state.getMFISHRenderer().LookupColorByClass(c, mfc) : textColour);
            g.drawString(text, (int) box.getCenterX() - fm.stringWidth(text) / 2, box.y + box.height - fm.getDescent());
        }
    }

    /**
     * The box of a class in karyotype coordinates: the drop zone at the middle of the class's
     * centromere line. Null if the engine gives none.
     */
    static Rectangle getClassBox(JKEState keState, int chromClass) {
        Rectangle line = keState.getNthClassCentromereLine(chromClass);
        return keState.karyDropZoneIndicator(new Point(line.x + line.width / 2, line.y));
    }

    /**
     * Show, or with null hide, the class box a drag would drop into.
     */
    void setDropZone(Rectangle zone) {
        if (!Objects.equals(zone, dropZone)) {
            dropZone = zone;
            repaint();
        }
    }

    /**
     * Return the untransformed karyotype image as it would appear at this moment.
     *
     * @return the final untransformed image
     */
    public BufferedImage getImage() {
        // Renders at full size with no zoom. The clip covers the whole karyotype, so no object is
        // skipped.
        if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
            return null;
        }
        Dimension size = karyHandle.getState().getKEState().getKarySize();
        if (size == null || size.width <= 0 || size.height <= 0) {
            return null;
        }
        BufferedImage image = new BufferedImage(size.width,
                                                size.height,
                                                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setClip(0, 0, size.width, size.height);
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
     * KaryState. The layout, and so the size, may have changed.
     *
     * @param o   The object being observed
     * @param arg A system defined object
     */
    public void update(Observable o,
                       Object arg) {
        logger.entering(CLASS_NAME,
                        "update",
                        o);
        recalculatePreferredSize();
        revalidate();
        repaint();
    }

    /**
     * Return the preferred (untransformed) size of the karyotype layout we depict.
     *
     * @return a Dimension, or null when there is no state
     */
    @Override
    public Dimension getUntransformedPreferredSize() {
        logger.entering(CLASS_NAME,
                        "getUntransformedPreferredSize");
        // Also called by the superclass constructor, before the handle is set.
        if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
            return null;
        }
        return karyHandle.getState().getKEState().getKarySize();
    }
}
