/*
 * Listener contract with one callback, valueChanged, which receives a TableSelectionEvent.
 */
package uk.co.zentebex.swing.table;

import java.util.EventListener;

public interface TableSelectionListener extends EventListener {
	public void valueChanged(TableSelectionEvent tse);
}
