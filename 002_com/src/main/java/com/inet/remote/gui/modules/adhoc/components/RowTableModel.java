package com.inet.remote.gui.modules.adhoc.components;

import java.util.List;

/**
 * Abstract model for tableModels that implement the moveRow function.
 * 
 */
public abstract class RowTableModel extends AdhocTableModel implements RowMovable
{

    /**
     * Move the specified row up or down.
     * 
     * @param row the row to move.
     * @param up a value of <code>true</code> moves the row 'upwards' in the list (towards row 0) and a value of
     *            <code>false</code> moves it 'downwards'.
     * @param rows the model rows
     * @return the new row (moved row) or row if the row cannot be moved further up or down.
     */
    @SuppressWarnings("unchecked")
    public int moveRow( int row, boolean up, List rows )
    {
        int newRowIdx = up ? row - 1 : row + 1;
        if( rows != null && newRowIdx >= 0 && newRowIdx < rows.size() && row >= 0 && row < rows.size() )
        {
            Object tmp = rows.get( row );
            rows.set( row, rows.get( newRowIdx ) );
            rows.set( newRowIdx, tmp );
            fireTableRowsUpdated( Math.min( newRowIdx, row ), Math.max( newRowIdx, row ) );

            return newRowIdx;
        }
        return row;
    }
}
