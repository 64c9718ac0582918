package uk.co.zentebex.swing.table;

import java.util.EventObject;

/**
 * Tells a TableSelectionListener that the selection of its table changed.
 */
public class TableSelectionEvent extends EventObject
{
    private static final long serialVersionUID = 1L;

    public TableSelectionEvent(Object source)
    {
        super(source);
    }
}
