package com.inet.report.renderer.doc;

/**
 * This interface defines report rendering methods.
 */
public interface RenderTarget extends GraphicsTarget
{
    /**
     * Method to draw table cells. <i>x</i> and <i>y</i> define the origin of the
     * table; <code>cellWidth</code> is an array containing the width of
     * consecutive cells. The array <code>border</code> defines per cell which borders will be drawn.
     * 
     * @param x the x position of the table.
     * @param y the y position of the table.
     * @param cellWidth the widths of the cells.
     * @param height the height of the drawn cells.
     * @param border the adornments of the cells.
     */
    void drawTableCells( int x, int y, int[] cellWidth, int height, BorderFormat border );

    /**
     * Method to draw a bordered rectangular box.
     * 
     * @param x the x position of the rectangular box
     * @param y the y position of the rectangular box
     * @param width the width of the rectangular box
     * @param height the height of the rectangular box.
     * @param be the element adornments of the rectangular box.
     */
    void drawBorderedBox( int x, int y, int width, int height, BorderFormat be );

    /**
     * Method to call before drawing the contents of a new page.
     * 
     * @param i the page number of the next page.
     */
    void setPageIndex( int i );

    /**
     * Method to draw an image at a given position.
     * 
     * @param imageEntryId the id of the image resource.
     * @param x the x position of the image placeholder within the output page
     *            content.
     * @param y the y position of the image placeholder within the output page
     *            content.
     * @param borderFormat the border format of the image placeholder.
     */
    void drawImage( int imageEntryId, int x, int y, BorderFormat borderFormat );

    /**
     * Callback for marking the beginning of page rendering.
     */
    void beginPage();

    /**
     * Callback for marking the end of page rendering.
     */
    void endPageRendering();

    /**
     * Flush the written page data.
     */
    void flushPage();

    /**
     * Callback for marking the beginning of drawing text-runs whose character
     * format has the given font adornments.
     * 
     * @param font the font adornments.
     */
    void setFontIndex( int font );

    /**
     * Method to add a named anchor in a destination document.
     * 
     * @param posId the ID of an existing destination position.
     * @param name the destination name.
     */
    void addNamedAnchor( int posId, String name );
}
