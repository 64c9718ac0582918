/*
 * Static helpers that change the selection in a karyotype document by wrapping JKEState selection
 * calls in KTransformer objects passed to KaryHandle.apply. They also read geometry such as
 * centromere offsets and per-object transforms. Methods that report a hit object re-read the state
 * after apply, so the hit test runs against the state produced by the transform. Selecting objects
 * by index works by probing a point 2 pixels inside each object's karyotype rectangle and
 * selecting whatever is found there.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.Set;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

/**
 * Utility methods which combine KaryHandle and JKEState
 * to interrogate and modify Karyotype View State.
 *
 */
public class KaryotypeUtilities {

    /**
     * Selects the object under a point in karyotype coordinates and returns its hit index from the
     * updated state; -1 is returned, with nothing applied, when the handle, its state or its
     * JKEState is null.
     */
    public static int doKaryPointSelect(KaryHandle karyHandle,
            final Point p, final boolean addToSelection) {
        if (karyHandle == null || karyHandle.getState() == null
                || karyHandle.getState().getKEState() == null) {
            return -1;
        }
        final int x = p.x;
        final int y = p.y;
        KaryState state = karyHandle.getState();
        JKEState keState = state.getKEState();

        karyHandle.apply(new KTransformer() {
            @Override
            public JKEState doTransKEState(JKEState kes) {
                boolean testIsWithinBoundary = false;
                // Passes false for the boundary test, so the selection uses the point without
                // checking it against an object boundary.
                return kes.repSelectByKaryPoint(x, y, testIsWithinBoundary, addToSelection);
            }
        });

        // The state is fetched again because the state captured before apply is not the one the
        // transform produced.
        state = karyHandle.getState();
        keState = state.getKEState();
        return keState.getHitKaryObject(p, false);
    }

    /**
     * A click without a drag yields a zero-sized rectangle; widening it to 1 makes, for example,
     * (10,20,0,0) become (10,20,1,1) so it can still hit an object.
     */
    public static void doKaryAreaSelect(KaryHandle karyHandle, Rectangle rect, final boolean isShiftDown) {
        final Rectangle r = new Rectangle(rect.x, rect.y,
                rect.width == 0 ? 1 : rect.width,
                rect.height == 0 ? 1 : rect.height);

        if (karyHandle != null) {

            karyHandle.apply(new KTransformer() {
                @Override
                public JKEState doTransKEState(JKEState keState) {

                    return keState.repSelectByKaryRect(r, isShiftDown);
                }
            });
        }
    }

    /**
     * Metaphase-view counterpart of doKaryPointSelect, returning the index reported by
     * getHitMetaObject on the updated state.
     */
    public static int doMetaPointSelect(KaryHandle karyHandle,
            final Point p, final boolean addToSelection) {

        KaryState state = karyHandle.getState();
        JKEState keState = state.getKEState();

        if (karyHandle != null) {

            karyHandle.apply(new KTransformer() {
                @Override
                public JKEState doTransKEState(JKEState kes) {

                    return kes.repSelectByMetaPoint(p.x, p.y, addToSelection);
                }
            });
        }

        state = karyHandle.getState();
        keState = state.getKEState();
        return keState.getHitMetaObject(p);
    }

    /**
     * Skips the work when the object is already selected and the selection is being replaced,
     * since selecting it again would change nothing.
     */
    public static void doSelectNthObject(KaryHandle karyHandle, int objectIndex, boolean addToSelection) {

        KaryState state = karyHandle.getState();
        JKEState keState = state.getKEState();

        // Failsafe; ignore duplicates
        if (!keState.getNthIsSelected(objectIndex) || addToSelection) {
            Rectangle location = keState.getNthImageKaryLoc(objectIndex);
            // For an object whose karyotype rectangle starts at (50,80), the probe point becomes
            // (52,82), just inside the object instead of on its corner.
            Point point = location.getLocation();
            // move location to inside the image
            point.x += 2;
            point.y += 2;
            doKaryPointSelect(karyHandle, point, addToSelection);
        }

    }

    /**
     * Does all of its selection changes inside one transformer, so the handle is applied only
     * once. Indices outside 0 to getNumSegObjects()-1 are ignored, and an empty set with
     * addToSelection false just clears the selection.
     */
    public static void doSelectObjectsByIndex(KaryHandle karyHandle, final Set<Integer> objectIndces,
        final boolean addToSelection ) {

        karyHandle.apply(new KTransformer() {
            @Override
            public JKEState doTransKEState(JKEState kes) {
                if (!addToSelection ) {
                    kes = kes.repSelectNone();
                }
                int numObjects = kes.getNumSegObjects();
                for ( int i = 0; i < numObjects; i++) {
                    if ( objectIndces.contains( i ) ) {
                        Rectangle location = kes.getNthImageKaryLoc(i);
                        Point point = location.getLocation();
                        // move location to inside the image
                        point.x += 2;
                        point.y += 2;
                        // Each probe adds to the selection, so objects chosen earlier in the loop
                        // stay selected.
                        kes = kes.repSelectByKaryPoint(point.x, point.y, false, true );
                    }
                }
                return kes;
            }
        });
    }

    /**
     * Return centromere position along y axis (down image).
     *
     * @param keState
     * @param inChromClass
     * @return y offset to centromere, or 0 if chromosome not found
     */
    public static int getCentromerePosition(JKEState keState, int inChromClass) {
        // Non-positive classes return 0 immediately without scanning the objects.
        if (inChromClass <= 0) {
            return 0;
        }
        for (int i = 0; i < keState.getNumSegObjects(); i++) {
            int imageType = keState.getNthImageType(i);
            int chromClass = keState.getNthObjectClass(i);
            if (chromClass == inChromClass && imageType == JKEState.kChromosome) {
                Rectangle karyRect = keState.getNthImageKaryLoc(i);
                Rectangle centromereLineRect = keState.getNthClassCentromereLine(chromClass);
                // The offset is measured from the top of the first matching chromosome's karyotype
                // rectangle; a centromere line at y=140 with a rectangle at y=100 gives 40.
                return centromereLineRect.y - karyRect.y;
            }
        }
        return 0;
    }

    /**
     * Returns J2D Affine Transform for object i in keState.
     *
     * @param keState
     * @param i
     * @return the transform of the object
     */
    public static AffineTransform getTransform(JKEState keState, int i) {
        boolean isFlipped = keState.getNthObjectIsFlipped(i);
        // TODO: check micro move
        int dx = keState.getNthObjectMicroMoveX(i);
        int dy = keState.getNthObjectMicroMoveY(i);

        float rotation = keState.getNthObjectRotation(i);

        // Concatenation order means a point is first mirrored in x when flipped, then shifted by
        // the micro move, then rotated about the origin; with no rotation, dx=1 and a flip, (3,0)
        // maps to (-2,0).
        AffineTransform at = AffineTransform.getRotateInstance(rotation);
        at.translate(dx, dy);
        if (isFlipped) {
            at.scale(-1.0, 1.0);
        }
        return at;
    }

}
