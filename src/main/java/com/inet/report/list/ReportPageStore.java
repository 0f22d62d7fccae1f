package com.inet.report.list;

/**
 * A store for groups, pages, fonts and the other data.
 * 
 */
public interface ReportPageStore
{

    /**
     * Sets the document information.
     * 
     * @param data The document information.
     * @throws IllegalStateException If this is called after a call to <code>prepare()</code>.
     */
    public void setDocumentInfo( byte[] data ) throws IllegalStateException;

    /**
     * Sets the document fonts.
     * 
     * @param data The fonts.
     * @throws IllegalStateException If this is called after a call to <code>prepare()</code>.
     */
    public void setFontList( byte[] data ) throws IllegalStateException;

    /**
     * Sets the document fonts index data.
     * 
     * @param index The font index.
     * @throws IllegalStateException If this is called after a call to <code>prepare()</code>.
     */
    public void setFontIndex( byte[] index ) throws IllegalStateException;

    /**
     * Returns the document fonts.
     * 
     * @param fontnamenr The index of the font.
     * @return byte[] The font data.
     */
    public byte[] getFontData( int fontnamenr );

    /**
     * Returns the count of fonts to identify when there are no more fonts.
     * 
     * @return int The count.
     */
    public int getFontCount();

    /**
     * Returns the number of pages.
     * 
     * @return The number of pages.
     */
    public int getPageCount();

    /**
     * Returns the size of all pages.
     * 
     * @return The size of all pages.
     */
    public int size();

    /**
     * Empties the cache (removes all pages and images).
     */
    public void clear();

    /**
     * Is called when the report generation is finished and no more data is about to be added to this store.
     */
    public void prepare();

    /**
     * Stops a report generation that is already running.
     */
    public void stop();

    /**
     * Marks that the maximum allowed page count is exceeded.
     * 
     * @return if <code>true</code> no more data can be stored.
     */
    public boolean isPageLimitExceeded();

    /**
     * Returns a page as byte array.
     * 
     * @param page The index of the page to return.
     * @return The page data.
     */
    public byte[] getPageData( int page );

    /**
     * Adds the document fonts.
     * 
     * @param fontObjects The font objects. 
     * @throws IllegalStateException If this is called after a call to <code>prepare()</code>.
     */
    public void setFontData2( byte[] fontObjects, int index ) throws IllegalStateException;

    /**
     * Adds a page to the store.
     * 
     * @param page The page as byte array.
     * @throws IllegalStateException If this is called after a call to <code>prepare()</code>.
     */
    public void setPageData2( byte[] page, int pageNr ) throws IllegalStateException;

    /**
     * Adds the group tree.
     * 
     * @param groupTree The group tree.
     * @throws IllegalStateException If this is called after a call to <code>prepare()</code>.
     */
    public void setGroupTree2( byte[] groupTree ) throws IllegalStateException;

    /**
     * Returns the group tree.
     * 
     * @return byte[] The group tree.
     */
    public byte[] getGroupTree();

}
