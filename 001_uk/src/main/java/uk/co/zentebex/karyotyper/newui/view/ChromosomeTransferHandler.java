/*
 * Swing transfer handler that moves chromosomes between class cells of the same karyotype by drag
 * and drop. createTransferable wraps the source component's KaryHandle. canImport and importData
 * accept only a transferable whose local-object flavour yields the very same KaryHandle instance
 * as the target's, so a drag from another karyotype is refused. A successful drop hit-tests the
 * drop point and applies a manual-classify transform for the target's class, recorded under a
 * localised command name. exportDone, when the source is a MetaphaseView on this handler's handle,
 * applies a second transform that sets the excluded object type and selects nothing.
 */
package uk.co.zentebex.karyotyper.newui.view;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.kelib.JKEState;

class ChromosomeTransferHandler extends TransferHandler {
    private final String CLASS_NAME = ChromosomeTransferHandler.class.getName();
    private final Logger logger = Logger.getLogger(CLASS_NAME);
    
    /**
     * Component this handler was built for; exportDone compares its KaryHandle with the drag
     * source's handle.
     */
    ChromosomeComponent chromosomeComponent;


    ChromosomeTransferHandler(ChromosomeComponent chromosomeComponent) {
        this.chromosomeComponent = chromosomeComponent;
        logger.entering(CLASS_NAME, "ChromosomeTransferHandler()");
    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent ev, int mode) {
        logger.entering(CLASS_NAME, "exportAsDrag");

        super.exportAsDrag(comp, ev, mode);
    }


    @Override
    public Icon getVisualRepresentation(Transferable t) {
        logger.entering(CLASS_NAME, "getVisualRepresentation");
        return super.getVisualRepresentation(t);
    }


    @Override
    public boolean canImport(TransferSupport support) {
        logger.entering(CLASS_NAME, "canImport");

        if(!(support.getComponent() instanceof ChromosomeComponent))
            return false;

        ChromosomeComponent chromosomeComponent = (ChromosomeComponent)support.getComponent();

        logger.info(String.format("canImport class=%d", chromosomeComponent.chromClass));

        // Any drop highlight is cleared on every canImport call, before the checks decide the
        // answer.
        chromosomeComponent.highlightDropLocation(null);
            
        if(chromosomeComponent == null || chromosomeComponent.karyHandle == null || 
                            chromosomeComponent.karyHandle.getState() == null || chromosomeComponent.karyHandle.getState().getKEState() == null) {
            return false;
        }


        // Only real drops qualify; a clipboard paste is refused.
        if(!support.isDrop()) {
            return false;
        }
        
        if(!support.getTransferable().isDataFlavorSupported(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR)) {
            return false;
        }
        
        if(support.getDataFlavors() == null) {
            logger.info("canImport with no flavours");
            return false;
        }
        

        Object data = null;
        try {
            data = support.getTransferable().getTransferData(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR);
            // Reference comparison: the transferable carries the KaryHandle object itself, so a
            // drag from another karyotype yields a different object and is refused.
            if(data != null && data == chromosomeComponent.karyHandle) {
                return true;
            } 
        } catch(Exception e) {
            return false;
        }

        return false;
    }

    @Override
    public boolean importData(TransferSupport support) {
        logger.entering(CLASS_NAME, "importData", support);

        if(!(support.getComponent() instanceof ChromosomeComponent))
            return false;

        ChromosomeComponent chromosomeComponent = (ChromosomeComponent)support.getComponent();

        logger.info(String.format("canImport class=%d", chromosomeComponent.chromClass));

        // The drop-target outline is removed before the import is evaluated, whether or not it
        // succeeds.
        chromosomeComponent.setDropTargetShape(null);

        if(chromosomeComponent == null || chromosomeComponent.karyHandle == null || 
                            chromosomeComponent.karyHandle.getState() == null || chromosomeComponent.karyHandle.getState().getKEState() == null) {
            return false;
        }

        Object data = null;
        try{
            data = support.getTransferable().getTransferData(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR);
            if(data != null && data == chromosomeComponent.karyHandle) {
                // ok
            } else {
                return false;
            }
        } catch(Exception ex) {
            return false;
        }
         

        // The drop point is converted in place by inverseTransform, with the same Point as both
        // source and destination, before hit testing.
        Point p = support.getDropLocation().getDropPoint();
        chromosomeComponent.inverseTransform(p, p);

        // Declared final so the anonymous transformer below can read the hit's rank and swap flag.
        final ChromosomeComponent.HitResult hit = chromosomeComponent.hitTest(p);

        // A drop that hits nothing leaves the state unchanged and reports failure.
        if(hit != null) {
            ResourceBundle strings = ResourceBundle.getBundle("Strings");
            String commandString = strings.getString("action.dragClassify.name");

            // The transform first selects the chromosome object type, then classifies the
            // selection into this component's class using the hit's rank and swap flag; the
            // command string labels the change.
            chromosomeComponent.karyHandle.apply(new KTransformer(){
                @Override
                public JKEState doTransKEState(JKEState kes) {
                    kes = kes.repObjectTypeSelected(JKEState.kChromosome);
                    return kes.repManualClassify(chromosomeComponent.chromClass, hit.chromRank, hit.swap);
                }        
            }, commandString);
            
            return true;
        }

        return false;
    }


    @Override
    protected Transferable createTransferable(JComponent c) {
        logger.entering(CLASS_NAME, "createTransferable", c);
        if(!(c instanceof ChromosomeComponent))
            return null;

        ChromosomeComponent chromosomeComponent = (ChromosomeComponent)c;

        if(chromosomeComponent.karyHandle == null)
            return null;
        
        // Returning null for other components or a missing handle means Swing has nothing to
        // export.
        return new ChromosomesTransferable(chromosomeComponent.karyHandle);
    }
    
  
    
    @Override
    public void exportDone(JComponent srcComponent, Transferable t, int action) {
        logger.entering(CLASS_NAME, "exportDone");
        super.exportDone(srcComponent, t, action);
        
        // NONE means the drop was cancelled or refused, so the source state is left alone.
        if(action != TransferHandler.NONE && srcComponent instanceof MetaphaseView) {
            MetaphaseView mv = (MetaphaseView)srcComponent;
            if(mv.karyHandle != null && mv.karyHandle == chromosomeComponent.karyHandle ) {
           
                ResourceBundle strings = ResourceBundle.getBundle("Strings");
                String commandString = strings.getString("action.exclude.name");
            
                mv.karyHandle.apply(new KTransformer() {
                    @Override
                    public JKEState doTransKEState(JKEState kes) {
                        kes = kes.repObjectTypeSelected(JKEState.kExcluded);
                        return kes.repSelectNone();
                    }     
                }, commandString);
            }
        }
    }

    @Override
    public int getSourceActions(JComponent c) {      
        logger.entering(CLASS_NAME, "getSourceActions", c);
        // Both COPY and MOVE are offered; ChromosomeDragClassifyTool requests MOVE.
        return TransferHandler.COPY | TransferHandler.MOVE;
    }

}
