/*
 * Keeps a cross tab's layout in step with edits to a cell's field elements: the event source must
 * be a FieldElement owned by a CrossTabCell. Left and right border changes refresh the cell's
 * column, and top and bottom border changes refresh its row. Width changes resize the column, and
 * height changes copy the new heights across the row, restack the elements and resize the row.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * A listener for the PropertyChangeEvent of a CrossTabCell.
 */
class CrossTabCellListener implements PropertyChangeListener, Serializable {

    private static final long serialVersionUID = 5981827565657590842L;

    /** The cross tab. */
    private CrossTab          crossTab;

    /**
     * Creates CrossTabCellListener.
     * 
     * @param crossTab the crosstab.
     */
    public CrossTabCellListener( CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    /**
     * React on PropertyChangeEvent.
     * 
     * @param change what changed.
     */
    public void propertyChange( PropertyChangeEvent change ) {
        PropertyChangeEvent e = change;
        FieldElement element = (FieldElement)e.getSource();
        CrossTabCell cell = (CrossTabCell)element.owner;

        if( e.getPropertyName() == "left border" || e.getPropertyName() == "right border" ) {
            crossTab.refreshColumn( cell.column );
        }

        if( e.getPropertyName() == "top border" || e.getPropertyName() == "bottom border" ) {
            crossTab.refreshRow( cell.row );
        }

        if( e.getPropertyName() == "width" ) {
            // Column width is the element width plus the column's left and right insets plus the X
            // margin on each side; e.g. width 100, insets 2 and 3, margin 5 give 115.
            crossTab.resizeColumn( cell.column, element.width + cell.column.leftInset + cell.column.rightInset
                + 2 * crossTab.getMarginX() );
        }

        if( e.getPropertyName() == "height" ) {
            FieldElement[] array = cell.getFieldElementArray();

            int y = crossTab.getMarginY();
            // Every cell in the same row takes this cell's element heights by index, so the whole
            // row shares them.
            for( int i = crossTab.getCellCount() - 1; i >= 0; i-- ) {
                if( crossTab.getCell( i ).row == cell.row ) {
                    for( int j = 0; j < array.length; j++ ) {
                        crossTab.getCell( i ).getFieldElementArray()[j].height = array[j].height;
                    }
                }
            }

            // Elements are stacked top to bottom, each framed by the row's insets and shifted by
            // the cell's y, between a leading and trailing Y margin; e.g. margin 2, insets 1 and
            // 1, heights 10 and 20 give element offsets 3 and 15 and a cell height of 38.
            for( int i = 0; i < array.length; i++ ) {
                y += cell.row.topInset;
                array[i].y = y + cell.y;
                y += array[i].height + cell.row.bottomInset;
            }

            cell.height = y + crossTab.getMarginY();
            crossTab.resizeRow( cell.row, cell.height );
        }
    }
}
