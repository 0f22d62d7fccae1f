/*
 * Spreads size and border changes of a crosstab column's elements over the crosstab's columns.
 * Each event's source must be an Element whose owner is a CrossTabColumn. For a Text source, width
 * sets that column's width, height spreads the change over the columns after it, and borders are
 * refreshed from a chosen column. For any other source, height only re-runs the column layout,
 * while width spreads the change over the changed column and every column after it. Property names
 * are compared with ==, so only the identical String instance matches.
 */
package com.inet.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * Split the needed space to resize the whole crosstab over the columns.
 */
class CrossTabResizeListener implements PropertyChangeListener, Serializable {

    private CrossTab crossTab;

    public CrossTabResizeListener( CrossTab crossTab ) {
        this.crossTab = crossTab;
    }

    public void propertyChange( PropertyChangeEvent evt ) {
        Element el = (Element)evt.getSource();// element belonging to a CrossTabColumn
        CrossTabColumn c = (CrossTabColumn)el.owner;
        if( el instanceof Text ) {// when text of this CrossTabColumn is changing size
            int id = crossTab.indexOfColumn( c );
            if( evt.getPropertyName() == "width" ) {
                // The column width is the text width plus both insets plus the margin on each
                // side, e.g. text 100, insets 5 and 5, margin 3 gives 116.
                crossTab.setColumnWidth( c, el.width + c.leftInset + c.rightInset + 2* crossTab.getMarginX());
            }
            if( evt.getPropertyName() == "height" ) { // when height of the text is changed we split the space proportionally over the rows under this row
                int allHeight = 0;
                int minimalHeight = 0;
                int spanHeight = 0;
                // Only columns after the changed one are summed; when it is the last column the
                // sums stay 0.
                for( int i = crossTab.columns.length-1; i > id; i-- ) {
                    allHeight += ( crossTab.columns[i].textElement.height + ( 2 * crossTab.getMarginY() ) + crossTab.columns[i].topInset + crossTab.columns[i].bottomInset );
                    spanHeight += crossTab.columns[i].textElement.height;
                    minimalHeight += ( crossTab.minColumnHeight + ( 2 * crossTab.getMarginY() ) + crossTab.columns[i].topInset + crossTab.columns[i].bottomInset );
                }
                // When the changed column is the last or the only one this is 0, and the check
                // below raises it to minimalHeight.
                int allowedHeight = ( crossTab.columns.length > 1 && id < crossTab.columns.length-1 ) ? ( el.height + crossTab.columns[id+1].topInset + crossTab.columns[0].bottomInset + 2* crossTab.getMarginY() ) : 0;
                if( allowedHeight < minimalHeight ) {
                    allowedHeight = minimalHeight;
                }
                for( int i = crossTab.columns.length-1; i > id; i-- ) {
                    // Each following column gets a share in proportion to its own text height:
                    // span 60 and height 20 give factor 3, so a difference of 30 adds 10.
                    double factor = spanHeight / (double)crossTab.columns[i].textElement.height;
                    crossTab.columns[i].textElement.height += (int)( ( allowedHeight - allHeight ) / factor );
                }
                // The new heights take effect only once the layout is rebuilt here.
                crossTab.updateColumnLayout();
            }
            if( evt.getPropertyName() == "top border" ) {
                if( crossTab.columns.length > 1 && id < crossTab.columns.length-1 ) {
                    // When another column follows the changed one, the top border is applied from
                    // the column after the changed one.
                    crossTab.updateColumnBorders(crossTab.columns[id + 1]);
                } else {
                    crossTab.updateColumnBorders(c);
                }
            }
            if( evt.getPropertyName() == "bottom border" ) {
                if( crossTab.columns.length > 1 ) {
                    // With more than one column the bottom border is taken from the last column.
                    crossTab.updateColumnBorders(crossTab.columns[crossTab.columns.length-1]);
                } else {
                    crossTab.updateColumnBorders(c);
                }
            }
            if( evt.getPropertyName() == "left border" || evt.getPropertyName() == "right border" ) {
                crossTab.updateColumnBorders( c );
            }
        } else { // when the header or field cell is resized
            if(evt.getPropertyName() == "height")
                crossTab.updateColumnLayout();

            if( evt.getPropertyName() == "width" ) {
                int id = crossTab.indexOfColumn( c );
                // The last column is counted first, so the loop below starts one column before it
                // and goes down to the changed column.
                int spanWidth = crossTab.columns[crossTab.getColumnCount()-1].width;
                int minimalWidth = ( crossTab.minColumnWidth + 2* crossTab.getMarginX() + crossTab.columns[crossTab.columns.length-1].leftInset + crossTab.columns[crossTab.columns.length-1].rightInset );
                for( int i = crossTab.columns.length-2; i >= id; i-- ) { //the last column was already counted above
                    spanWidth += crossTab.columns[i].width;
                    minimalWidth +=  ( crossTab.minColumnWidth + ( 2* crossTab.getMarginX() ) + crossTab.columns[i].leftInset + crossTab.columns[i].rightInset );
                }
                int allowedWidth = el.width - spanWidth + ( 2* crossTab.getMarginX() ) + crossTab.columns[crossTab.columns.length-1].leftInset + c.rightInset;
                // This keeps the spread total from falling below the summed minimal widths.
                if( minimalWidth > allowedWidth + spanWidth ) {
                    allowedWidth = minimalWidth - spanWidth;
                }
                for( int i = crossTab.columns.length-1; i >= id; i-- ) { //the last column is always included in the spread
                    // Each column gets a share in proportion to its width: span 300 and width 100
                    // give factor 3, so allowedWidth 60 adds 20.
                    double factor = spanWidth / (double)crossTab.columns[i].width;
                    crossTab.setColumnWidth( crossTab.columns[i], (int)(crossTab.columns[i].width + allowedWidth/factor) );
                }
            }
            if( evt.getPropertyName() == "left border" ) {
                // The left border is applied from the last column, whichever column fired the
                // event.
                crossTab.updateColumnBorders(crossTab.columns[crossTab.columns.length-1]);
            }

            if( evt.getPropertyName() == "top border" ||
                evt.getPropertyName() == "bottom border" ||
                evt.getPropertyName() == "right border") {
                crossTab.updateColumnBorders(c);
            }
        }
    }
}
