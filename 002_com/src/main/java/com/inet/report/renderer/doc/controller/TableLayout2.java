/*
 * Queues a block of table cells at x, y with per-column widths and per-row heights, and draws them
 * through TableRenderer.drawTableCells when dispatched as a styled layout operation.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.TableRenderer;

import java.util.Arrays;

public class TableLayout2 extends StyledLayoutOperation
{

    private final int[] colWidths;

    private final int[] rowHeights;

    private final BorderStyle format;

    private int y;

    private final int x;

    private final String url;

    private final String anchor;

    public TableLayout2( int x, int y, int[] widths, int[] heights, BorderStyle contentFormat, String url,
                         String anchor )
    {
        this.x = x;
        this.y = y;
        // The width and height arrays are kept by reference and the getters return the same
        // arrays, so changes made to them before dispatch alter the cells drawn.
        this.colWidths = widths;
        this.rowHeights = heights;
        this.format = contentFormat;
        this.url = url;
        this.anchor = anchor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToTable( TableRenderer tableRenderer ) throws ReportException
    {
        tableRenderer.drawTableCells( this.x, this.y, this.colWidths, this.rowHeights, this.format, this.url,
                                      this.anchor );
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int[] getColWidths()
    {
        return colWidths;
    }

    public int[] getRowHeights()
    {
        return rowHeights;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The debug text labels the operation StartTable and lists both arrays, for example
        // StartTable[x:0|y:0|colWidths:[100, 200]|rowHeights:[50]].
        return "StartTable" + "[x:" + this.x + "|y:" + this.y + "|colWidths:" + Arrays.toString( this.colWidths )
               + "|rowHeights:" + Arrays.toString( this.rowHeights ) + "]";
    }
}
