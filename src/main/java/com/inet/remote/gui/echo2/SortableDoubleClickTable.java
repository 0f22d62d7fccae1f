package com.inet.remote.gui.echo2;

import echopointng.table.SortableTable;
import echopointng.table.SortableTableModel;

/**
 * A sortable table whose rows also report a double click (see {@link echopointng.TableEx}). It is rendered by {@link SortableDoubleClickTablePeer}.
 */
public class SortableDoubleClickTable extends SortableTable
{

    private static final long serialVersionUID = 1L;

    /**
     * Creates a table of a sortable model.
     *
     * @param model the model
     */
    public SortableDoubleClickTable( SortableTableModel model )
    {
        super( model );
    }
}
