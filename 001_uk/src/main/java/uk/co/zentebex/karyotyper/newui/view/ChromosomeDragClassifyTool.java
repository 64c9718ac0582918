/*
 * Mouse tool on a chromosome cell that either starts a drag-and-drop of a chromosome or sweeps a
 * selection rectangle. mousePressed hit-tests the press point and sets the shared operation field:
 * a hit flagged swap selects that object and switches to DRAG, and anything else falls back to the
 * parent rectangle tool in SELECT mode. The later drag, release and completion callbacks branch on
 * that field, so they depend on a press having come first. In DRAG mode each drag event is handed
 * to the component's TransferHandler as a MOVE export; in SELECT mode the finished rectangle goes
 * to sweepSelect.
 */
package uk.co.zentebex.karyotyper.newui.view;

import dortatia.ui.tool.RectangleTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import uk.co.zentebex.karyotyper.newui.KaryotypeUtilities;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.util.DSCursor;

class ChromosomeDragClassifyTool extends RectangleTool implements ShapeToolCompletion {
    private final static String CLASS_NAME = ChromosomeDragClassifyTool.class.getName();
    private final static Logger logger = Logger.getLogger(CLASS_NAME);
    
    enum Operation {SELECT, DRAG};
    
    KaryHandle karyHandle;
    /**
     * Mode chosen by the last press; it starts as SELECT, so events arriving before any press get
     * the rectangle behaviour.
     */
    Operation operation = Operation.SELECT;
    
    
    public ChromosomeDragClassifyTool(KaryHandle karyHandle) {
        this.karyHandle = karyHandle;
        // The tool registers itself as its own completion listener, so shapeToolCompleted receives
        // the rectangle the parent tool finishes drawing.
        setCompletion(this);
    }

    @Override
    public void mousePressed(MouseEvent ev) {
        logger.entering(CLASS_NAME, "mousePressed", ev);
        
        // Without a karyotype state there is nothing to hit-test or select, so the press is
        // ignored and operation keeps its previous value.
        if(karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
            return;
        }

        assert ev.getComponent() instanceof ChromosomeComponent;
        ChromosomeComponent chromosomeComponent = (ChromosomeComponent)ev.getComponent();

        Point p = ev.getPoint();

        ChromosomeComponent.HitResult ht = chromosomeComponent.hitTest(p);
        if(ht != null && ht.swap) {
            operation = Operation.DRAG;
            setCursor(DSCursor.grabber.cursor());

            // Shift or Control is passed as the add-to-selection flag when selecting the hit
            // object.
            boolean isAddToSelection = ev.isShiftDown() || ev.isControlDown();
            KaryotypeUtilities.doSelectNthObject(karyHandle, ht.index, isAddToSelection);
        } else {
            operation = Operation.SELECT;
            setCursor(DSCursor.arrow.cursor());
            // Only the SELECT branch forwards the press, so the parent tool does not begin a
            // rectangle while a drag is under way.
            super.mousePressed(ev);
        }

    }

    @Override
    public void mouseDragged(MouseEvent ev) {
        if(operation == Operation.SELECT) {
            super.mouseDragged(ev);
        } else {
            if(ev == null)
                return;

            if(!(ev.getComponent() instanceof ChromosomeComponent))
                return;

            ChromosomeComponent chromosomeComponent = (ChromosomeComponent)ev.getComponent();

            chromosomeComponent.transformMouseEvent(ev);

            // When the pointer has left the component, its drop highlight is cleared.
            if(!chromosomeComponent.contains(ev.getPoint()))
                chromosomeComponent.highlightDropLocation(null);

            // In DRAG mode every drag event is handed to exportAsDrag with MOVE, so
            // ChromosomeTransferHandler takes over the gesture.
            TransferHandler transferHandler = chromosomeComponent.getTransferHandler();
            // Call the TransferHandler to perform the export
            transferHandler.exportAsDrag(chromosomeComponent, ev, TransferHandler.MOVE);
        }
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        // A release in DRAG mode is not forwarded; the drop itself is handled through the transfer
        // handler.
        if(operation == Operation.SELECT) {
            super.mouseReleased(ev);
        }
    }

    @Override
    public void mouseMoved(MouseEvent ev) {
        logger.entering(CLASS_NAME, "mouseMoved", ev);
        // Cursor feedback runs only when no button is reported: the grab cursor appears over
        // swap-flagged hits and the arrow appears elsewhere.
        if(ev.getButton() == MouseEvent.NOBUTTON) {
            if(karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
                return;
            }

            assert ev.getComponent() instanceof ChromosomeComponent;
            ChromosomeComponent chromosomeComponent = (ChromosomeComponent)ev.getComponent();

            ChromosomeComponent.HitResult ht = chromosomeComponent.hitTest(ev.getPoint());

            if(ht != null && ht.swap) {
                setCursor(DSCursor.grabber.cursor());
            } else {
                setCursor(DSCursor.arrow.cursor());
            }
        }
        super.mouseMoved(ev);
    }

    @Override
    public void shapeToolCompleted(ShapeTool shapeTool) {
        if(operation == Operation.SELECT) {
            if(shapeTool.getShape() != null) {
                
                Rectangle r = shapeTool.getShape().getBounds();
                // A click without movement gives an empty rectangle; each zero side is widened to
                // 1, for example (10,20,0,0) becomes (10,20,1,1), so sweepSelect still gets a
                // non-empty area.
                if(r.isEmpty()) {
                    r = new Rectangle(r.x, r.y, r.width == 0 ? 1 : r.width, r.height == 0 ? 1 : r.height);
                }
                    
                // The tool is expected to be attached to exactly one ChromosomeComponent, as the
                // assertions check.
                JComponent []comps = shapeTool.getComponents();
                
                assert comps != null;
                assert comps.length == 1;
                assert comps[0] instanceof ChromosomeComponent;
                
                ChromosomeComponent chromosomeComponent = (ChromosomeComponent)comps[0];
                chromosomeComponent.sweepSelect(r, false);
                
            }
        }
    }
    
}
