package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * A class of a listener for the  different PropertyChangeEvents for CrossTabCell.
 */
final class CrossTabCellListener implements PropertyChangeListener, Serializable {
	// Reference to the table
	private CrossTab table;
	/**
	 * create a new listener
	 * 
	 * @param table - the table
	 */
	public CrossTabCellListener(CrossTab table) {
		this.table = table;
	}

	/**
	 * Listener react's on all PropertyChangeEvents of the CrossTabCell
     */
	public final void propertyChange(PropertyChangeEvent evt) {
		// The source is cast to FieldElement and its parent to CrossTabCell. Any other source
		// throws ClassCastException.
		FieldElement el = ( FieldElement ) ( ( evt.getSource() ) );
		int i;
		CrossTabCell cell = ( CrossTabCell ) ( ( el.parent ) );
		// if changed (left or right) border update the bounds of the cell's column
		if ( ( ( evt.getPropertyName() == "left border" ) ) || ( evt.getPropertyName() == "right border" ) )
			table.updateColumnBounds( cell.column );
		// if changed (top or bottom) border update the bounds of the cell's row
		if ( ( evt.getPropertyName() == "top border" ) || ( evt.getPropertyName() == "bottom border" ) )
			table.updateRowBounds( cell.row );
		// if the width is changed set the new width of the cell's column
		if ( evt.getPropertyName() == "width" ) {
			// The column width is the element width plus both insets of the column plus padding on
			// both sides. For example 50 + 2 + 2 + 2*3 = 60.
			table.setColumnWidth( cell.column, el.width + cell.column.leftInset + cell.column.rightInset + 2 * table.getHorizontalPadding() );
		}
		// if the height is changed React to change other cells whose height is changed.
		if ( ( evt.getPropertyName() == "height" ) ) {
			// gets the FieldElements of the changed cell
			FieldElement el_row[] = cell.getFieldElements();
			int y_pos = table.getVerticalPadding(); 
			// sets the new height of the elements in all cells of the same row
			for ( i = table.getCellCount() - 1; i >= 0; i-- ) {
				// Each cell in the same row takes on the element heights of the changed cell,
				// index by index. This assumes those cells have at least as many elements.
				if ( table.getCell( i ).row == cell.row ) {
					for ( int j = 0; j < el_row.length; j++ ) {
						table.getCell( i ).getFieldElements()[ j ].height = el_row[ j ].height;
					}
				}
			}
			// sets the new y-position of the FieldElements
			for ( i = 0; i < el_row.length; i++ ) {
				el_row[ i ].y = y_pos + cell.row.topInset + cell.y;
				// Elements are stacked downward. Each one adds its own height and both row insets
				// to the running offset.
				y_pos += el_row[ i ].height + cell.row.bottomInset + cell.row.topInset;
			}
			// Padding is added at the bottom as well as at the top, which gives the total cell
			// height.
			cell.height = y_pos + table.getVerticalPadding();
			// set correct height of the body row of the position of the  changed field element
			table.setRowHeight( cell.row, cell.height );
		}
	}
}
