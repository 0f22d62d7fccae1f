package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

class ColumnLayout extends StyledLayoutOperation
{
    private final boolean repeat;

    private final int[] offsets;

    /**
     * @param start the start x-position
     * @param width the width of a column
     * @param epsilon the minimal width of the rest of columns
     * @param totalWidth the total width of table
     * @param drawLastVerticalLine draw last vertical line
     */
    ColumnLayout( int start, int width, int epsilon, int totalWidth, boolean drawLastVerticalLine )
    {
        this.repeat = drawLastVerticalLine;

        // Worked example: totalWidth 1000, width 300 and epsilon 50 give 3 columns. The remainder
        // 100 is at least 50, so this becomes 4.
        int columns = totalWidth / width;
        if( totalWidth % width >= epsilon )
        {
            columns++;
        }
        // There is always at least one column.
        columns = Math.max( 1, columns );

        // columns + 1 offsets hold every column edge. For example, start 10, width 300 and 4
        // columns give 10, 310, 610, 910, 1210.
        offsets = new int[columns + 1];
        for( int col = 0; col < offsets.length; col++ )
        {
            offsets[col] = start + width * col;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToTable( TableRenderer tableRenderer ) throws ReportException
    {
        tableRenderer.setColumnWidths( offsets, this.repeat );
    }

    int getOffset()
    {
        return offsets[0];
    }

    /**
     * @return the column width
     */
    int getWidth()
    {
        // All columns share one width, so the first two edges are enough.
        return offsets[1] - offsets[0];
    }

    int getLastOffset()
    {
        // Left edge of the last column, which is the second-to-last entry.
        return offsets[offsets.length - 2];
    }
}
