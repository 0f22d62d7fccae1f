package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Insets;

/**
 * Generate tables
 *
 */
public interface TableSink
{
    /**
     * Draw the background of the beginning of a table.
     * @param x the upper left corner of the cell
     * @param y the upper left corner of the cell
     * @param w the column widths of the table
     * @param h the row heights of the table
     * @param docStyle docStyle of table
     * @param name the name of the group, or <code>null</code>
     * @param anchor the anchor name or <code>null</code>
     * @throws ReportException in case of an error that cannot be recovered
     */
    void drawCellGrid( int x, int y, int[] w, int[] h, DocStyle docStyle, String name, String anchor )
        throws ReportException;

    /**
     * Start stylig the output of a table cell.
     * @throws ReportException in case of an error that cannot be recovered
     */
    void beginTableCell()
        throws ReportException;

    /**
     * Draw a table cell with its border.
     * @param x the upper left corner of the cell
     * @param y the upper left corner of the cell
     * @param w the width of the cell
     * @param h the height of the cell
     * @param cellFormat the format for the cell
     * @param docStyle the docStyle of the cell
     * @param cellMargin the margin of cell inside the border or <code>null</code>
     * @param colSpan the number of columns of the cell
     * @param rowSpan the number of rows of the cell
     * @param name the name for PDF content or <code>null</code>
     * @param anchor the anchor name or <code>null</code>
     * @throws ReportException in case of an error that cannot be recovered
     */
    void drawCellWithBorder( int x, int y, int w, int h, CellFormat cellFormat, DocStyle docStyle, Insets cellMargin,
            int colSpan, int rowSpan, String name, String anchor )
                    throws ReportException;

    /**
     * Finish stylig the output of a table cell.
     * @throws ReportException in case of an error that cannot be recovered
     */
    void endTableCell()
        throws ReportException;

    /**
     * Start of a row.
     * @throws ReportException in case of an error that cannot be recovered
     */
    void beginTableRow()
        throws ReportException;

    /**
     * End of a row
     * @throws ReportException in case of an error that cannot be recovered
     */
    void endTableRow()
        throws ReportException;

}
