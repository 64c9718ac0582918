package uk.co.zentebex.karyotyper.newui.view;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

/**
 * Maps drop target requests to chromosome class on the widget.
 * The drop action as shown to the user for insert or swaps.
 */
class ChromosomeComponentDropTargetListener implements DropTargetListener {

	ChromosomeComponent chromosomeComponent;

	public ChromosomeComponentDropTargetListener(ChromosomeComponent component) {
		super();
		this.chromosomeComponent = component;
	}

	Point scratchPoint = new Point();

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
		chromosomeComponent.highlightDropLocation(null);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// In view coordinates, which include zoom and pan.
		Point location = dtde.getLocation();
		// check that the source of the drag is this item
		Transferable transferable = dtde.getTransferable();
		if (!transferable.isDataFlavorSupported(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR)) {
			return;
		}
		try {
			Object data = transferable.getTransferData(ChromosomesTransferable.LOCAL_CHROMOSOMES_FLAVOUR);
			// Highlights only when the data is this very KaryHandle instance (identity
			// comparison). Drags from another karyotype, or unreadable data, leave the highlight
			// as it is.
			if (data == null || data != chromosomeComponent.karyHandle) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// convert view component rect to full size 
		chromosomeComponent.inverseTransform(location, scratchPoint);
		chromosomeComponent.highlightDropLocation(scratchPoint);
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// always remove the highlight on drop
		chromosomeComponent.highlightDropLocation(null);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
}
