package com.inet.report.renderer.doc.controller;

import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;

import javax.annotation.Nonnull;

/**
 * Used to target crosstab specific preprocessing and writes.
 */
public interface CrosstabWriter
{

    /**
     * Writes info to start a table.
     * 
     * @param x position of the table
     * @param y position of the table
     * @param columnWidths widths of the columns
     * @param rowHeights height of the rows, can be null
     * @param base adornment
     * @param link to follow
     * @param toolTip tool tip text
     */
    public void writeStartTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment base, String link,
            String toolTip );

    /**
     * Writes info to end a table
     */
    public void writeEndTable();

    /**
     * Starts a new row
     */
    public void writeStartRow();

    /**
     * Ends a row
     */
    public void writeEndRow();

    /**
     * Write info about a <c>Element</c>
     * 
     * @param elem the <c>Element</c> that should be written
     * @param x position of the cell
     * @param y position of the cell
     * @param width of the padding box
     * @param height of the padding box
     * @param ca adornment of the cell
     * @param minPadding of the cell (crosstabs use same padding for top, left, bottom, right)
     * @throws ReportException if a rendering error occurs.
     */
    public void writeCell( @Nonnull Element elem, int x, int y, int width, int height, CellAdornment ca,
            @Nonnull Insets minPadding ) throws ReportException;

    /**
     * Write info about a <c>CrossTabDescriptionSection</c>
     * 
     * @param desc the CrossTabDescrition that should be written
     * @param x position of the cell
     * @param y position of the cell
     * @param width of the padding box
     * @param height of the padding box
     * @param idx index of the cell
     * @param ca adornment of the cell
     * @throws ReportException if a rendering error occurs.
     */
    public void writeDescriptionCell( @Nonnull CrossTabDescriptionSection desc, int x, int y, int width, int height,
                                      int idx, @Nonnull CellAdornment ca ) throws ReportException;

    /**
     * Get the height of the bottom (after the main body) crosstab descriptor.
     * 
     * @param ct crosstab
     * @return the height to rendered
     */
    public int getBottomBorderHeight( CrossTab ct );
}
