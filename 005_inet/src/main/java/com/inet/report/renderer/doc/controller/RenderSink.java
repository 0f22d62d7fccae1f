package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.AdornedCell;
import com.inet.report.renderer.doc.CellBorder;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Receiver of table and element drawing calls. A table opened by startTable is closed by endTable,
 * and open rows and boxes are closed by endRow and endBox.
 */
public interface RenderSink
{

    /**
     * Initializes a table
     *
     * @param x X axis offset
     * @param y Y axis offset
     * @param colWidths an array with column widths
     * @param rowHeights an array with row heights
     * @param border a description of the border
     * @param url The url associated with this table
     * @param reference The anchor reference of this table
     */
    void startTable( int x, int y, int[] colWidths, int[] rowHeights, CellBorder border, String url,
                     String reference );

    /**
     * Ends the current table
     */
    void endTable();

    /**
     * Ends the current row
     */
    void endRow();

    /**
     * Ends the current active embedding
     */
    void endBox();

    /**
     * Draws an element
     *
     * @param obj the element
     * @param x the relative x position of the element
     * @param y the relative y position of the element
     * @param width the desired width of the element
     * @param height the desired height of the element
     * @param cell a description of the cell
     * @param offset the insets
     * @throws ReportException if an error occurred during rendering
     */
    void drawElement( @Nonnull Element obj, int x, int y, int width, int height,
                      AdornedCell cell, @Nonnull Insets offset ) throws ReportException;

    /**
     * Draws the description of a cross tab
     *
     * @param csd the cross tab description
     * @param x the relative x position of the element
     * @param y the relative y position of the element
     * @param width the desired width of the element
     * @param height the desired height of the element
     * @param printDirection the print direction
     * @param cell a description of the cell
     * @throws ReportException if an error occurred during rendering
     */
    void drawCrossTabDescription( @Nonnull CrossTabDescriptionSection csd, int x, int y,
                                  int width, int height, int printDirection, @Nonnull AdornedCell cell )
        throws ReportException;

    int measureCrossTab( CrossTab cts );

}
