/*
 * Transferable carrying a KaryHandle for in-process chromosome drags, alongside the image flavours
 * of the parent image transferable. The local flavour returns the handle object itself, which
 * ChromosomeTransferHandler compares by identity. Any other flavour lazily takes the image of the
 * first selected segmented object, caches it with setImage and lets the parent class serve it.
 * getTransferDataFlavors appends the local flavour to the parent's list.
 */
package uk.co.zentebex.karyotyper.newui.view;

import dortatia.dnd.ImageTransferable;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

public class ChromosomesTransferable extends ImageTransferable {
    private final String CLASS_NAME = ChromosomesTransferable.class.getName();
    private final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * The JVM-local object-reference MIME type passes the KaryHandle by reference within one JVM,
     * without serialisation.
     */
    public static DataFlavor LOCAL_CHROMOSOMES_FLAVOUR = new DataFlavor("application/x-java-jvm-local-objectref; class=" + KaryHandle.class.getName(), "Chromosomes");

    KaryHandle karyHandle;

    DataFlavor[] supportedFlavours = new DataFlavor[] { ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR };
 
    public ChromosomesTransferable(KaryHandle karyHandle) {
        // Starts with no image; one is filled in the first time a non-local flavour is requested.
        super(null);
        
        this.logger.entering(CLASS_NAME, "ChromosomesTransferable");
        
        this.karyHandle = karyHandle;
    }
  
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        logger.entering(CLASS_NAME, "getTransferData", flavor.getHumanPresentableName());
        assert(this.karyHandle != null);
          
        if(flavor.equals(LOCAL_CHROMOSOMES_FLAVOUR)) {
            return karyHandle;
        } else {
            if(karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
                return null;
            }

            KaryState state = karyHandle.getState();
            JKEState keState = state.getKEState();
                    
            state.getViewOptions().showMFISH();
            int numObjects = keState.getNumSegObjects();

            // The image is looked up only once and the loop stops at the lowest-index selected
            // object: with objects 2 and 5 selected, object 2's image is used. If nothing is
            // selected, the image stays null.
            if(this.getImage() == null) {
                for(int i = 0; i < numObjects; i++) {
                    keState.getNthImageType(i);
                    boolean selected = keState.getNthIsSelected(i);

                    if(selected) {
                        Image image = state.getNthImage(i, null, false, false);
                        this.setImage(image);
                        break;
                    }
                }
            }
            return super.getTransferData(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        logger.entering(CLASS_NAME, "getTransferDataFlavors");

        DataFlavor[] flavours = super.getTransferDataFlavors();
        
        // When the parent reports at least one flavour, the result is the parent's flavours
        // followed by the local one; for example, one image flavour gives a two-element array.
        // With none, the local flavour is not added.
        if(flavours != null && flavours.length > 0) {
            DataFlavor[] all = new DataFlavor[flavours.length + this.supportedFlavours.length];
            System.arraycopy(flavours, 0, all, 0, flavours.length);
            System.arraycopy(this.supportedFlavours, 0, all, flavours.length, this.supportedFlavours.length);
            flavours = all;
        }
        StringBuilder sb = new StringBuilder("DataFlavours\n");
        for (DataFlavor df : flavours) {
            sb.append(String.format("\t'%s' MimeType=%s\n", df.getHumanPresentableName(), df.getMimeType()));
        }
        logger.fine(sb.toString());

        return flavours;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        logger.entering(CLASS_NAME, "isDataFlavorSupported");

        logger.log(Level.FINE, "isFlavorSupported {0}", flavor.getHumanPresentableName());

        // The local flavour is accepted even when the flavour list omits it.
        if(flavor.equals(LOCAL_CHROMOSOMES_FLAVOUR))
            return true;

        return super.isDataFlavorSupported(flavor);
    }
}
