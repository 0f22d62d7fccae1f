package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * A class of a listener for the different PropertyChangeEvents for row labels and row header.
 */
final class CrossTabRowListener implements PropertyChangeListener, Serializable {
	// reference to the table
	private CrossTab table;
	/**
	 * create a new listener
	 * 
	 * @param table - the table
	 */
	public CrossTabRowListener(CrossTab table) {
		this.table = table;
	}

	/**
	 * The listener reacts on all propertyChangeEvents from the header row and row labels
	 */
	public final void propertyChange(PropertyChangeEvent evt) {

		// The parent of the source must be a CrossTabRow. A Text source is a row label, and
		// anything else is handled as a row header label.
		Element el = ( Element ) ( ( evt.getSource() ) );

		CrossTabRow row = ( CrossTabRow ) ( ( el.parent ) );
		if ( el instanceof Text ) { // for row label

			if ( evt.getPropertyName() == "height" || evt.getPropertyName() == "top border" ||
					evt.getPropertyName() == "bottom border" ) {
				table.updateRowBounds( row );
				table.setRowHeight( row, el.height + row.topInset + row.bottomInset + 2 * table.getVerticalPadding() );
			}
			// react, if the width of the row labels are changed
			int rowIndex = table.indexOfRow( row );
			if ( evt.getPropertyName() == "width" ) {

				if ( table.getIndentRowLabel() == false ) {
					// sw: current width of the row labels after the changed one,
					// max: their minimum width, rLWidth: the sum of their label widths
					int sw = 0, max = 0, rLWidth = 0;
					// Sums over the rows after the changed one: their current widths, their
					// minimum widths and their bare label widths.
					for ( int j = ( table.rows.length - 1 ); j > rowIndex; j-- ) {
						sw += table.rows[ j ].label.width + 2 * table.getHorizontalPadding() + table.rows[ j ].leftInset + table.rows[ j ].rightInset;
						max += table.minLabelWidth + 2 * table.getHorizontalPadding() + table.rows[ j ].leftInset + table.rows[ j ].rightInset;
						rLWidth += table.rows[ j ].label.width;
					}
					// the new width of these row labels, but at least their minimum width
					int newWidth = 0;
					if ( table.rows.length > 1 && rowIndex < table.rows.length - 1 )
						newWidth=el.width+table.rows[rowIndex+1].leftInset+table.rows[0].rightInset+ 2 * table.getHorizontalPadding();
					// The new width is raised to at least the sum of the minimum widths.
					if(newWidth<max)
						newWidth=max;
					// distribute the width difference proportionally over the row labels after the changed one
					for ( int j = ( table.rows.length - 1 ); j > rowIndex; j-- ) {
						// Each later label gets a share of the difference in proportion to its
						// label width. A label of width 0 makes factor infinite, so its share is
						// 0.
						double factor = ( ( double ) rLWidth ) / ( ( double ) table.rows[ j ].label.width );
						// Each share is cut down to an int, so the new widths can add up to
						// slightly less than newWidth.
						table.rows[ j ].label.width += ( int ) ( ( ( double ) ( newWidth - sw ) ) / factor );
					}
				}
				// update the layout of the table
				table.updateLayout();
			}
			// set correct bound at the right border of the row label
			if ( table.getIndentRowLabel() == true ) {

				if ( evt.getPropertyName() == "left border" )
					table.updateRowBounds( row );
				if ( evt.getPropertyName() == "right border" )
					table.updateRowBounds( row );
			}
			else {
				if ( evt.getPropertyName() == "left border" ) {

					// With several rows and no indentation, a left border change updates the row
					// after this one, if there is one, else this row.
					if ( table.rows.length == 1 || rowIndex >= table.rows.length - 1 )
						table.updateRowBounds( row );
					else
						table.updateRowBounds( table.rows[ rowIndex + 1 ] );
				}
				// set correct bound if the right border are changed
				if ( evt.getPropertyName() == "right border" ) {
					if ( table.rows.length == 1 )
						table.updateRowBounds( row );
					else
						table.updateRowBounds( table.rows[ table.rows.length - 1 ] );
				}
			}
		}
		else { // for row header label

			// update the layout of the table to the actual width
			if ( evt.getPropertyName() == "width" ) {
				table.updateLayout();
			}
			// set correct height of the field elements in the header label and update
			// the bound of those header labels that belong to the same LabelLevel
			// after the changed element
			if ( ( evt.getPropertyName() == "height" ) ) {

				if ( table.getIndentRowLabel() == true ) {
					table.setRowHeight( row, el.height + row.topInset + row.bottomInset + 2 * table.getVerticalPadding() );
				}
				else {
					// sum of the heights of the header labels, beginning with the changed one
					int hHeight = 0;
					// sum of the minimum heights of those header labels
					int sH = 0;
					int rowIndex = table.indexOfRow( row );
					hHeight = table.rows[ table.getRowCount() - 1 ].height;
					sH = table.minLabelHeight + 2 * table.getVerticalPadding() + table.rows[ table.getRowCount() - 1 ].topInset +
							table.rows[ table.getRowCount() - 1 ].bottomInset;
					// calculates the bound
					for ( int j = table.rows.length - 2; j >= rowIndex; j-- ) {
						hHeight += table.rows[ j ].height;
						sH += table.minLabelHeight + 2 * table.getVerticalPadding() + table.rows[ j ].topInset + table.rows[ j ].bottomInset;
					}
					// max is the height to spread over the header labels from rowIndex down,
					// computed from the new element height.
					int max = el.height - hHeight + 2 * table.getVerticalPadding() + table.rows[ table.rows.length - 1 ].topInset + row.bottomInset;
					// The result is never allowed to fall below the summed minimum heights of
					// those labels.
					if ( sH > max + hHeight )
						max = sH - hHeight;
					// resize the header labels of the specified LabelLevel
					for ( int j = table.rows.length - 1; j >= rowIndex; j-- ) {
						// Each row gets a share of max in proportion to its current height, so
						// taller rows grow more.
						double faktor = ( ( double ) hHeight ) / ( ( double ) table.rows[ j ].height );
						table.setRowHeight( table.rows[ j ], ( int ) ( table.rows[ j ].height + max / faktor ) );
					}
				}

			}
			// update the last row label if the top border is changed, to set correct border
			if ( ( evt.getPropertyName() == "top border" ) ) {
				// A change to the top border refreshes the last row so that its border is set
				// correctly.
				table.updateRowBounds( table.rows[ table.rows.length - 1 ] );
			}
			if ( ( evt.getPropertyName() == "left border" ) || ( evt.getPropertyName() == "right border" ) ||
					( evt.getPropertyName() == "bottom border" ) )
				table.updateRowBounds( row );
		}
	}
}
