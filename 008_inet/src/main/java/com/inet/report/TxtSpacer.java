/*
 * Occupies the top-left cell of the crosstab layout table, links the cells it spans, takes the
 * spacer back color and writes no content.
 */
package com.inet.report;

import java.io.PrintWriter;

public class TxtSpacer extends CrossTabLayoutElement {

    /**
     * Constructor
     */
    TxtSpacer( ReportContext viewer ) {
        super( 203, viewer );
    }

    /**
     * Calculates the filled row cell list
     */
    final void setupLayout() {
        table.grid[0][0] = this;
        // colSpan is the row header end minus one and rowSpan the column count minus one; a span
        // of zero is raised to 1.
        colSpan = table.getRowHeaderEnd( table.crossTab ) - 1;
        if( colSpan == 0 ) {
            colSpan = 1;
        }
        rowSpan = table.crossTab.columns.length - 1;
        if( rowSpan == 0 ) {
            rowSpan = 1;
        }
        setBackColor( table.crossTab.getSpacerBackColor( table ) );
        linkSpannedCells( this );
    }

    /**
     * Writes nothing for the spacer.
     */
    @Override
    void writeContent( PrintWriter pw, int pageNumber ) {
    }

}
