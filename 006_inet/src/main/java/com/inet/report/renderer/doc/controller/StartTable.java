package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.PageDrawer;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Operation to start a table.
 */
public class StartTable extends TableLayoutOp
{

    /**
     * The top-left position of this table.
     */
    private final int                          x;

    /**
     * The only field with a setter; setY moves the table while all other values stay the same.
     */
    private int                          y;

    /**
     * Array that contains the widths of all columns in this table.
     */
    private final int[]                        colWidths;

    private final int[]                        rowHeights;

    /**
     * The style of this table.
     */
    private final Adornment                style;

    private final String                       url;

    private final String                       target;

    /**
     * Creates a new instance.
     * 
     * @param x position
     * @param y position
     * @param colWidths all column widths
     * @param rowHeights all row heights
     * @param style border style to use
     * @param url link
     * @param target link target
     */
    public StartTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment style, String url, String target )
    {
        this.x = x;
        this.y = y;
        // The caller's arrays are stored without copying, and the getters return them too, so
        // changing an array changes what apply draws.
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.style = style;
        this.url = url;
        this.target = target;
    }

    @Override
    void apply( @Nonnull PageDrawer pageDrawer ) throws ReportException
    {
        // Uses the y current at apply time.
        pageDrawer.drawPolygon( x, y, colWidths, rowHeights, style, url, target );
    }

    /**
     * Return the x-position.
     * 
     * @return the x of this elements's area
     */
    public int getX()
    {
        return x;
    }

    /**
     * Return the y-position.
     * 
     * @return the y of this elements's area
     */
    public int getY()
    {
        return y;
    }

    /**
     * The widths of all columns.
     * 
     * @return the widths of all columns for this table
     */
    public int[] getColWidths()
    {
        return colWidths;
    }

    /**
     * The heights of all rows.
     * 
     * @return the heights of all rows for this table
     */
    public int[] getRowHeights()
    {
        return rowHeights;
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints null for a missing array.
        return "StartTable["
            + "x:" + x + "|"
            + "y:" + y + "|"
            + "colWidths:" + Arrays.toString( colWidths ) + "|"
            + "rowHeights:" + Arrays.toString( rowHeights )
            + "]";
    }

    /**
     * Set the y-position.
     *
     * @param y the new start position (y-axis)
     */
    void setY( int y )
    {
        this.y = y;
    }
}
