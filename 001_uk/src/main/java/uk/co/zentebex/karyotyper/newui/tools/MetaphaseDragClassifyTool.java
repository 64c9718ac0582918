/*
 * Lets one tool both select chromosomes and drag them out of the metaphase view. A press decides
 * the mode. Hitting a segmented object switches to DRAG, updates the selection and shows a grab
 * cursor; any other press falls back to the rectangle tool in SELECT mode. In DRAG mode a drag
 * starts a Swing copy transfer from the component's TransferHandler, and release and completion
 * are ignored. In SELECT mode the finished rectangle becomes an area selection. The operation
 * field carries the mode from press to drag, release and completion.
 */
package uk.co.zentebex.karyotyper.newui.tools;

import dortatia.ui.tool.RectangleTool;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.ShapeToolCompletion;
import dortatia.ui.tool.TransformedComponent;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import uk.co.zentebex.karyotyper.newui.MetaphaseUtilities;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.util.DSCursor;

@SuppressWarnings("serial")
public class MetaphaseDragClassifyTool extends RectangleTool implements ShapeToolCompletion
{
    private static final String CLASS_NAME = MetaphaseDragClassifyTool.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    KaryHandle karyHandle;

    /**
     * Uses the JVM-local object reference MIME type, so a transfer in this flavour hands over the
     * KaryHandle object itself rather than serialised data.
     */
    public static DataFlavor LOCAL_KARYOTYPE_FLAVOUR = new DataFlavor("application/x-java-jvm-local-objectref; class=" + KaryHandle.class.getName(), "Chromosomes");
    
    enum Operation {SELECT, DRAG};
    
    /**
     * Set on each press that passes the state checks. A press that returns early leaves the
     * previous mode in place.
     */
    Operation operation = Operation.SELECT;
    
    public MetaphaseDragClassifyTool(KaryHandle karyHandle)
    {
        this.karyHandle = karyHandle;
        setCompletion(this);
    }
    
    @Override
    public void mousePressed(MouseEvent e)
    {
        logger.entering(CLASS_NAME, "mousePressed", e);       

        // Without a handle, a state or a JKEState nothing can be hit-tested. The press is then
        // dropped, and the rectangle tool does not see it either.
        if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) return;
        
        JKEState keState = karyHandle.getState().getKEState();
        
        int numSegObjects = keState.getNumSegObjects();
        int objIndex = keState.getHitMetaObject(e.getPoint());
            
        // Negative indexes, and indexes at or past numSegObjects, count as a miss. For example,
        // with 46 objects index 46 falls through to SELECT.
        if (objIndex >= 0  && objIndex < numSegObjects)
        {
            operation = Operation.DRAG;
            setCursor(DSCursor.grabber.cursor());
            
            boolean isAddToSelection = e.isShiftDown() || e.isControlDown();
        	// A plain press on an object that is already selected leaves the selection untouched,
        	// so an existing multi-selection stays intact for the drag. Otherwise a point select
        	// is made, with Shift or Ctrl passed on as the add-to-selection flag.
        	if (!keState.getNthIsSelected(objIndex) || isAddToSelection) {
        		MetaphaseUtilities.doPointSelect(karyHandle, e.getPoint(), isAddToSelection);
        	}
        }
        else
        {
            operation = Operation.SELECT;
            setCursor(DSCursor.arrow.cursor());
            
            super.mousePressed(e);
        }      
    }

    
    @Override
    public void mouseDragged(MouseEvent e)
    {
        if (operation == Operation.SELECT)
        {
            super.mouseDragged(e);
        }
        else
        {
            Component comp = e.getComponent();
            if (!(comp instanceof JComponent)) {
                return;
            }
            JComponent jcomp = (JComponent) comp;
            TransferHandler transferHandler = jcomp.getTransferHandler();
            
            // Lets a transformed component adjust the event before it is used for the drag export.
            if (e.getComponent() instanceof TransformedComponent) {
                ((TransformedComponent) e.getComponent()).transformMouseEvent(e);
            }
            
            // Offers a copy rather than a move; the handler's own createTransferable decides what
            // data is exported.
            transferHandler.exportAsDrag(jcomp, e, TransferHandler.COPY);
        }
    }
    
    @Override
    public void mouseReleased(MouseEvent e)
    {
        // In DRAG mode the release is not forwarded, so the rectangle tool does not see it. The
        // mode stays DRAG until the next press.
        if (operation == Operation.SELECT) {
            super.mouseReleased(e);
        }
    }
    
    @Override
    public void mouseMoved(MouseEvent e)
    {
        logger.entering(CLASS_NAME, "mouseMoved", e);
        
        // Button 0 is MouseEvent.NOBUTTON. Only then is the cursor set from a hit test; every move
        // is still forwarded to the parent.
        if (e.getButton() == 0) {
        
        	if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) return;
        
        	JKEState keState = karyHandle.getState().getKEState();
        	int numSegObjects = keState.getNumSegObjects();
        	int objIndex = keState.getHitMetaObject(e.getPoint());
            
        	if (objIndex >= 0  && objIndex < numSegObjects)
        	{
        		setCursor(DSCursor.grabber.cursor());
        	} else {
        		setCursor(DSCursor.arrow.cursor());
        	}
        }

        super.mouseMoved(e);
    }
    
    @Override
    public void shapeToolCompleted(ShapeTool shapeTool)
    {
        // If we have a shape to use
        if (operation == Operation.SELECT && shapeTool.getShape() != null)
        {
             Shape shape = shapeTool.getShape();
             Rectangle r = shape.getBounds();
             // Rectangle.isEmpty is true when the width or height is zero, as after a click with
             // no drag. A zero side is raised to 1, so (10, 20, 0, 0) becomes (10, 20, 1, 1) and
             // doAreaSelect always gets an area of at least one pixel.
             if (r.isEmpty()) r = new Rectangle(r.x, r.y, r.width == 0 ? 1 : r.width, r.height == 0 ? 1 : r.height);
             MetaphaseUtilities.doAreaSelect(karyHandle, r, false);
        }
    }
}
