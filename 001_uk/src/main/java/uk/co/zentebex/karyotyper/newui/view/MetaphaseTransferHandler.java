/*
 * Handles drag and drop for a MetaphaseView. A drag wraps the view's KaryHandle in a
 * ChromosomesTransferable. A drop onto the view applies a transformer through the handle that
 * calls repObjectTypeSelected with kExcluded, and it is labelled with a localized command name.
 */
package uk.co.zentebex.karyotyper.newui.view;

import java.awt.datatransfer.Transferable;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;

public class MetaphaseTransferHandler extends TransferHandler {

    private final String CLASS_NAME = MetaphaseTransferHandler.class.getName();
    private final Logger logger = Logger.getLogger(CLASS_NAME);

    MetaphaseView metaphaseView;
    
    public MetaphaseTransferHandler(MetaphaseView metaphaseView) {
        this.metaphaseView = metaphaseView;

        logger.entering(CLASS_NAME, "KaryotypeTransferHandler()");
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {

        logger.entering(CLASS_NAME, "importData", support);
        logger.severe("importData");
        
        // The drop is refused if any link from the view down to the KE state is null.
        if (metaphaseView == null || metaphaseView.karyHandle == null || metaphaseView.karyHandle.getState() == null
                || metaphaseView.karyHandle.getState().getKEState() == null)
            return false;
        
        final KaryHandle karyHandle = metaphaseView.karyHandle;    
        
        ResourceBundle strings = ResourceBundle.getBundle("Strings");
        // getString throws MissingResourceException if the key is absent from the bundle.
        String commandString = strings.getString("action.exclude.name");

        karyHandle.apply(new KTransformer()
                        {
                            @Override
                            public JKEState doTransKEState(JKEState kes)
                            {

                                return kes.repObjectTypeSelected(JKEState.kExcluded);
                            }
                        }, commandString);

        // The drop is reported as accepted without reading the transferred data.
        return true;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {

        logger.entering(CLASS_NAME, "createTransferable", c);

        // Returning null means no drag starts.
        if (metaphaseView == null || metaphaseView.karyHandle == null)
            return null;
            return new ChromosomesTransferable(metaphaseView.karyHandle);
    }

    @Override
    public void exportDone(JComponent c, Transferable t, int action) {

        logger.entering(CLASS_NAME, "exportDone");
        super.exportDone(c, t, action);
    }

    @Override
    public int getSourceActions(JComponent c) {

        logger.entering(CLASS_NAME, "getSourceActions", c);
        return COPY_OR_MOVE;
    }
}
