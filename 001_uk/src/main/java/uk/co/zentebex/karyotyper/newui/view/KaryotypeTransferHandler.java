package uk.co.zentebex.karyotyper.newui.view;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.kelib.JKEState;

/**
 * Drag-and-drop handler of a KaryotypeView. It drags the selected chromosomes out of the view,
 * and takes a drop of its own karyotype's chromosomes (from this view or a metaphase view),
 * classifying them into the class whose box they land in: swapped with the object they land on,
 * or else inserted at the rank of the next object to the right.
 */
public class KaryotypeTransferHandler extends TransferHandler {
    private final String CLASS_NAME = KaryotypeTransferHandler.class.getName();
    private final Logger logger = Logger.getLogger(CLASS_NAME);

    KaryotypeView karyotypeView;

    public KaryotypeTransferHandler(KaryotypeView karyotypeView) {
        this.karyotypeView = karyotypeView;
        logger.entering(CLASS_NAME, "KaryotypeTransferHandler()");
    }

    @Override
    public boolean canImport(TransferSupport support) {
        logger.entering(CLASS_NAME, "canImport");

        // Any earlier drop highlight is cleared on every call, whatever the outcome.
        karyotypeView.setDropZone(null);

        if (!support.isDrop() || !isOwnChromosomes(support)) {
            return false;
        }
        JKEState keState = karyotypeView.karyHandle.getState().getKEState();
        Point p = getDropPoint(support);
        Integer dropClass = getDropClass(keState, p);
        if (dropClass == null) {
            return false;
        }
        karyotypeView.setDropZone(keState.karyDropZoneIndicator(p));
        return true;
    }

    @Override
    public boolean importData(TransferSupport support) {
        logger.entering(CLASS_NAME, "importData", support);

        karyotypeView.setDropZone(null);

        if (!support.isDrop() || !isOwnChromosomes(support)) {
            return false;
        }
        JKEState keState = karyotypeView.karyHandle.getState().getKEState();
        Point p = getDropPoint(support);
        final Integer dropClass = getDropClass(keState, p);
        // A drop outside every class box is refused and nothing changes.
        if (dropClass == null) {
            return false;
        }

        int hit = keState.getHitKaryObject(p, false);
        final boolean swap = hit >= 0 && keState.getNthImageType(hit) == JKEState.kChromosome && keState.getNthObjectClass(hit) == dropClass;
        final int dropRank = swap ? keState.getNthObjectRank(hit) : getInsertRank(keState, dropClass, p.x);

        ResourceBundle strings = ResourceBundle.getBundle("Strings");
        String commandString = strings.getString("action.dragClassify.name");

        // As in a composite cell, the dragged objects are included first and then classified.
        karyotypeView.karyHandle.apply(new KTransformer() {
            @Override
            public JKEState doTransKEState(JKEState kes) {
                kes = kes.repObjectTypeSelected(JKEState.kChromosome);
                return kes.repManualClassify(dropClass, dropRank, swap);
            }
        }, commandString);

        return true;
    }

    /**
     * Whether the transfer carries this view's own KaryHandle. The local flavour hands back the
     * handle itself, so the identity test limits drops to the same karyotype.
     */
    private boolean isOwnChromosomes(TransferSupport support) {
        if (karyotypeView.karyHandle == null || karyotypeView.karyHandle.getState() == null
                || karyotypeView.karyHandle.getState().getKEState() == null) {
            return false;
        }
        if (!support.getTransferable().isDataFlavorSupported(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR)) {
            return false;
        }
        try {
            return support.getTransferable().getTransferData(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR) == karyotypeView.karyHandle;
        } catch (Exception e) {
            // Any failure while reading the transfer data rejects the drop.
            return false;
        }
    }

    /** The drop point in karyotype coordinates. */
    private Point getDropPoint(TransferSupport support) {
        Point p = support.getDropLocation().getDropPoint();
        karyotypeView.inverseTransform(p, p);
        return p;
    }

    /**
     * The class whose box holds the point: the one whose centromere line lies in the engine's
     * drop zone there. Null when the point is in no class box.
     */
    static Integer getDropClass(JKEState keState, Point p) {
        Rectangle zone = keState.karyDropZoneIndicator(p);
        if (zone == null) {
            return null;
        }
        for (int c = -keState.getNumMarkerClasses(); c <= keState.getNumClasses(); c++) {
            Rectangle line = keState.getNthClassCentromereLine(c);
            if (zone.contains(line.x + line.width / 2, line.y)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The rank of the class's first chromosome to the right of x, or one past the last rank.
     */
    static int getInsertRank(JKEState keState, int chromClass, int x) {
        int insertRank = Integer.MAX_VALUE;
        int lastRank = 0;
        int numObjects = keState.getNumSegObjects();
        for (int i = 0; i < numObjects; i++) {
            if (keState.getNthObjectClass(i) != chromClass || keState.getNthImageType(i) != JKEState.kChromosome) {
                continue;
            }
            int rank = keState.getNthObjectRank(i);
            lastRank = Math.max(lastRank, rank);
            if (keState.getNthImageKaryLoc(i).getCenterX() > x) {
                insertRank = Math.min(insertRank, rank);
            }
        }
        return insertRank == Integer.MAX_VALUE ? lastRank + 1 : insertRank;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        logger.entering(CLASS_NAME, "createTransferable", c);
        // Returning null means no transfer is started.
        if (karyotypeView.karyHandle == null) {
            return null;
        }
        return new ChromosomesTransferable(karyotypeView.karyHandle);
    }

    @Override
    public int getSourceActions(JComponent c) {
        logger.entering(CLASS_NAME, "getSourceActions", c);
        // Both copy and move are offered. The drag tool requests COPY.
        return COPY_OR_MOVE;
    }
}
