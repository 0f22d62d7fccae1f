package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.TableSink;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Starts a table with the column widths and the row heights.
 */
public class StartTableOp extends TableOperation
{

    private final int x;

    /**
     * Not final because setY can move the table after it is created.
     */
    private int y;

    private final int[] colWidths;

    private final int[] rowHeights;

    private final DocStyle cellStyle;

    private final String url;

    private final String bookmark;

    /**
     * Creates a new instance.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param colWidths the column widths
     * @param rowHeights the row heights
     * @param cellStyle the cell style
     * @param url the hyperlink url
     * @param bookmark the bookmark
     */
    public StartTableOp( int x, int y, int colWidths[], int rowHeights[], DocStyle cellStyle, String url, String bookmark )
    {
        this.x = x;
        this.y = y;
        // The arrays are stored without copying. Later changes by the caller alter what is
        // written.
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.cellStyle = cellStyle;
        this.url = url;
        this.bookmark = bookmark;
    }


    @Override
    void accept( @Nonnull TableSink writer ) throws ReportException
    {
        // Uses the y current at write time, so a setY before writing takes effect.
        writer.drawCellGrid( x, y, colWidths, rowHeights, cellStyle, url, bookmark );
    }

    /**
     * X coordinate
     *
     * @return x
     */
    public int getX()
    {
        return x;
    }

    /**
     * Y coordinate
     *
     * @return y
     */
    public int getY()
    {
        return y;
    }

    /**
     * Column widths
     *
     * @return the column widths
     */
    public int[] getColWidths()
    {
        // Returns the stored array itself, so changes to it alter the written grid.
        return colWidths;
    }

    /**
     * Row heights
     *
     * @return the row heights
     */
    public int[] getRowHeights()
    {
        // Returns the stored array itself, so changes to it alter the written grid.
        return rowHeights;
    }

    @Override
    public String toString()
    {
        return "StartTable[x:" + x + "|y:" + y + "|colWidths:" + Arrays.toString( colWidths ) + "|rowHeights:" + Arrays.toString(rowHeights) + "]";
    }

    /**
     * Set the start y position
     *
     * @param y the y position
     */
    void setY( int y )
    {
        // Moves the table start. Column widths and row heights are kept.
        this.y = y;
    }

}
