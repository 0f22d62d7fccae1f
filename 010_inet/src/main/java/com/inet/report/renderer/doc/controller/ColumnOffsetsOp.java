package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledSink;

/**
 * Column widths for a part of the document.
 */
class ColumnOffsetsOp extends StyledOperation
{
    private final int[] offsets;

    private final boolean repeated;

    /**
     * @param start the offset of the first column
     * @param pixelPerColumnScaledTwip the width of a single column
     * @param pixelPerColumnRest the minimum rest width for an additional column
     * @param width the total width
     * @param repeated repeated as a continues table
     */
    ColumnOffsetsOp( int start, int pixelPerColumnScaledTwip, int pixelPerColumnRest, int width, boolean repeated )
    {
        this.repeated = repeated;
        // For example, width 1000, column 300 and rest 50 give 3 full columns. The rest of 100 is
        // at least 50, so a fourth column is added, and the offsets are start + 0, 300, 600, 900,
        // 1200. A divisor of 0 throws ArithmeticException.
        int columns = width / pixelPerColumnScaledTwip;
        int restColumnWidth = width % pixelPerColumnScaledTwip;
        if( restColumnWidth >= pixelPerColumnRest )
        {
            columns++;
        }
        // At least one column is always kept, even when the width is smaller than one column. The
        // extra entry marks the end of the last column.
        offsets = new int[Math.max( 1, columns ) + 1];
        for( int i = 0; i < offsets.length; i++ )
        {
            offsets[i] = i * pixelPerColumnScaledTwip + start;
        }
    }

    @Override
    void accept( StyledSink writer ) throws ReportException
    {
        writer.setColumnWidths( offsets, repeated );
    }

    int getOffset()
    {
        return offsets[0];
    }

    int getWidth()
    {
        // All columns share the same width, so the first column's width stands for all of them.
        return offsets[1] - offsets[0];
    }

    int getLastColumnOffset()
    {
        // Start of the last column. The final entry is the end of that column.
        return offsets[offsets.length - 2];
    }

}
