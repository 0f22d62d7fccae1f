package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.doc.ObjectRenderer;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A direct call to {@link ObjectRenderer#drawPolygon(int, int, int[], int[], CellBorder, String, String)}
 */
public class StartTable extends TableOperation
{

    /**
     * y is the only non-final coordinate, so the controller can shift the table vertically with
     * setY while x and the size arrays stay fixed.
     */
    private final int x;
    private int y;
    private final int[] colWidths;
    private final int[] rowHeights;
    private final CellBorder border;
    private final String url;
    private final String anchor;

    /**
     * Creates a new instance
     *
     * @param x
     * @param y
     * @param colWidths
     * @param rowHeights
     * @param border
     * @param url
     * @param anchor
     */
    public StartTable( int x, int y, int[] colWidths, int[] rowHeights, CellBorder border, String url,
                       String anchor )
    {
        this.x = x;
        this.y = y;
        // The arrays are stored as passed, not copied, so later changes by the caller or through
        // the getters show up when apply runs.
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.border = border;
        this.url = url;
        this.anchor = anchor;
    }

    @Override
    void apply( @Nonnull ObjectRenderer document ) throws ReportException
    {
        // Every stored value goes to drawPolygon unchanged, so the y drawn is whatever setY set
        // last.
        document.drawPolygon( x, y, colWidths, rowHeights, border, url, anchor );
    }

    /**
     * @return the x
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return the y
     */
    public int getY()
    {
        return y;
    }

    /**
     * @return the colWidths
     */
    public int[] getColWidths()
    {
        return colWidths;
    }

    /**
     * @return the rowHeights
     */
    public int[] getRowHeights()
    {
        return rowHeights;
    }

    @Override
    public String toString()
    {
        return "StartTable[x:" + x + "|y:" + y + "|colWidths:" + Arrays.toString( colWidths ) + "|rowHeights:"
            + Arrays.toString( rowHeights ) + "]";
    }

    /**
     * Updates the y offset
     *
     * @param yOffset The new y offset
     */
    void setY( int yOffset )
    {
        // Package-private, so only code in the controller package can move the table.
        this.y = yOffset;
    }
}
