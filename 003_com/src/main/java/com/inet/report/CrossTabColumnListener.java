/*
 * Keeps a cross tab's column layout in step with edits to elements owned by a CrossTabColumn. For
 * a Text element, width changes resize that column, height changes share out the height of the
 * columns after it, and border changes refresh a chosen column. For any other element, width
 * changes rescale this and all later columns, height changes relayout vertically, and border
 * changes refresh a column. Handled changes end in resizeColumn, refreshColumn or
 * layoutColumnsVertical on the crosstab.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * A listener for the PropertyChangeEvent of a CrossTabColumn.
 */
class CrossTabColumnListener implements PropertyChangeListener, Serializable {

    private static final long serialVersionUID = -4178932640643032308L;

    /** The cross tab. */
    private CrossTab          crossTab;

    /**
     * Creates CrossTabColumnListener.
     * 
     * @param crossTab the crosstab.
     */
    public CrossTabColumnListener( CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    /**
     * React on PropertyChangeEvent.
     * 
     * @param change what changed.
     */
    public void propertyChange( PropertyChangeEvent change ) {
        PropertyChangeEvent e = change;
        Element element = (Element)e.getSource();
        CrossTabColumn column = (CrossTabColumn)element.owner;

        if( element instanceof Text ) {
            int index = crossTab.indexOfColumn( column );
            if( e.getPropertyName() == "width" ) {
                // Same width rule as for cells: element width plus the column's insets plus the X
                // margin on both sides.
                crossTab.resizeColumn( column, element.width + column.leftInset + column.rightInset
                    + 2 * crossTab.getMarginX() );
            }
            if( e.getPropertyName() == "height" ) {
                int spanWanted = 0;
                int minSpan = 0;
                int aktuell = 0;

                // Over every column after this one: spanWanted sums the current full heights
                // (element height, insets, two Y margins), aktuell sums the bare element heights,
                // and minSpan sums the heights they would have at minRowHeight.
                for( int i = crossTab.columns.length - 1; i > index; i-- ) {
                    spanWanted += crossTab.columns[i].fieldElement.height + 2 * crossTab.getMarginY()
                        + crossTab.columns[i].topInset + crossTab.columns[i].bottomInset;
                    aktuell += crossTab.columns[i].fieldElement.height;
                    minSpan += crossTab.minRowHeight + 2 * crossTab.getMarginY() + crossTab.columns[i].topInset
                        + crossTab.columns[i].bottomInset;
                }
                int heightWanted = 0;

                if( crossTab.columns.length > 1 && index < crossTab.columns.length - 1 ) {
                    // The wanted span is the changed element's height plus the next column's top
                    // inset, the last column's bottom inset and two Y margins; with no later
                    // column it stays 0 and is then raised to minSpan.
                    heightWanted = element.height + crossTab.columns[index + 1].topInset + crossTab.columns[crossTab.columns.length - 1].bottomInset + 2 * crossTab.getMarginY();
                }
                if( heightWanted < minSpan ) {
                    heightWanted = minSpan;
                }

                // The difference heightWanted - spanWanted is shared among the later columns in
                // proportion to their element heights, since rel is aktuell over that height; e.g.
                // heights 10 and 30 with a difference of 8 grow by 2 and 6.
                for( int i = crossTab.columns.length - 1; i > index; i-- ) {
                    double rel = (double)aktuell / crossTab.columns[i].fieldElement.height;
                    crossTab.columns[i].fieldElement.height = crossTab.columns[i].fieldElement.height
                        + (int)( ( heightWanted - spanWanted ) / rel );
                }

                crossTab.layoutColumnsVertical();
            }
            if( e.getPropertyName() == "top border" ) {
                if( crossTab.columns.length > 1 && index < crossTab.columns.length - 1 ) {
                    // Top border refreshes the next column, not this one, when a next column
                    // exists.
                    crossTab.refreshColumn( crossTab.columns[index + 1] );
                } else {
                    crossTab.refreshColumn( column );
                }
            }
            // With more than one column a bottom border change refreshes the last column, not the
            // owning one.
            if( e.getPropertyName() == "bottom border" ) {
                if( crossTab.columns.length > 1 ) {
                    crossTab.refreshColumn( crossTab.columns[crossTab.columns.length - 1] );
                } else {
                    crossTab.refreshColumn( column );
                }
            }
            if( e.getPropertyName() == "left border" || e.getPropertyName() == "right border" ) {
                crossTab.refreshColumn( column );
            }
        } else {
            if( e.getPropertyName() == "height" ) {
                crossTab.layoutColumnsVertical();
            }
            if( e.getPropertyName() == "width" ) {
                int index = crossTab.indexOfColumn( column );

                // aktuell sums the widths of this column and all later ones; minSpan sums what
                // they would take at minColumnWidth with their insets and two X margins each.
                int aktuell = crossTab.columns[crossTab.getColumnCount() - 1].width;
                int minSpan = crossTab.minColumnWidth + 2 * crossTab.getMarginX()
                    + crossTab.columns[crossTab.columns.length - 1].leftInset + crossTab.columns[crossTab.columns.length - 1].rightInset;

                for( int i = crossTab.columns.length - 2; i >= index; i-- ) {
                    aktuell += crossTab.columns[i].width;
                    minSpan += crossTab.minColumnWidth + 2 * crossTab.getMarginX() + crossTab.columns[i].leftInset
                        + crossTab.columns[i].rightInset;
                }

                // spanWanted is the growth that makes these columns total the element width plus
                // margins, this column's left inset and the last column's right inset; if that
                // total would fall below minSpan, the growth is raised so the total equals
                // minSpan.
                int spanWanted = element.width - aktuell + 2 * crossTab.getMarginX()
                    + column.leftInset + crossTab.columns[crossTab.columns.length - 1].rightInset;

                if( minSpan > spanWanted + aktuell ) {
                    spanWanted = minSpan - aktuell;
                }

                // The growth is shared in proportion to current widths, as with heights above; the
                // int cast drops fractions, so the parts can sum to less than spanWanted.
                for( int i = crossTab.columns.length - 1; i >= index; i-- ) {
                    double rel = (double)aktuell / crossTab.columns[i].width;
                    crossTab.resizeColumn( crossTab.columns[i],
                        (int)( crossTab.columns[i].width + spanWanted / rel ) );
                }
            }
            if( e.getPropertyName() == "left border" ) {
                // A left border change refreshes the last column rather than the owning one.
                crossTab.refreshColumn( crossTab.columns[crossTab.columns.length - 1] );
            }
            if( e.getPropertyName() == "top border" ) {
                crossTab.refreshColumn( column );
            }
            if( e.getPropertyName() == "bottom border" ) {
                crossTab.refreshColumn( column );
            }
            if( e.getPropertyName() == "right border" ) {
                crossTab.refreshColumn( column );
            }
        }
    }

}
