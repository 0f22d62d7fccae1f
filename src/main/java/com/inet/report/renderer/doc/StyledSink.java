package com.inet.report.renderer.doc;

/**
 * Interface for creating printouts with fixed layout, so supports fonts, tables, images, but also vector images are possible.
 *
 */
public interface StyledSink
    extends FixedSink, TableSink
{

    /**
     * Initialize the column widhts for multiple tables.
     * @param widths new widths or <code>null</code>
     * @param splitCells if true each cell can be split
     */
    public void setColumnWidths( final int[] widths, boolean splitCells );

    /**
     * Starts a new fixed table e.g. a HTML table
     *
     */
    public void beginTable();

    /**
     * Finishes a fixed table, e.g. a HTML table
     */
    public void endTable();

}
