package com.inet.report;

import java.io.PrintWriter;

/**
 * Background cell anchored at the top-left grid slot; it spans the header area and writes no
 * output.
 */
public final class CrossTabBackCell extends TableCellBase
{
    CrossTabBackCell(final DocumentContext owner)
    {
        super( 203, owner );
    }

    @Override
    final void initialize()
    {
        // set the starting point for the cells
        owner.cells[0][0] = this;

        // The span is one less than the count, but at least 1. A count of 1 also yields 1.
        columnSpan = DocumentContext.countColumns( owner.crossTab ) - 1;
        if( columnSpan == 0 )
        {
            columnSpan = 1;
        }

        rowSpan = owner.crossTab.columns.length - 1;
        if( rowSpan == 0 )
        {
            rowSpan = 1;
        }

        setBackColor( owner.crossTab.evaluateBackColor( owner ) );
        spanCells( this );
    }

    @Override
    final void writeElement( PrintWriter pw, int offset )
    {
        // in this special case we do NOT write anything to the writer.
    }
}
