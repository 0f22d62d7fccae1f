package com.inet.report.list;

import com.inet.annotations.InternalApi;

/**
 * Internal API that provides a list of compressed report page sections.
 */
@InternalApi
public interface PagesList
{
    /**
     * Get the number of pages.
     *
     * @return number of pages
     */
    public int getPageCount();

    /**
     * Clear the list.
     */
    public void clear();

    /**
     * Get the compressed page at the position, starting with page 1.
     *
     * @param page the page to return
     * @return the compressed page
     */
    public byte[] getPageData( int page );

    /**
     * Get the compressed group tree page.
     *
     * @return the compressed group tree page
     */
    public byte[] getGroupTree();

    /**
     * Add a new page with compressed content.
     *
     * @param pageData the compressed page to add
     * @throws IllegalStateException if the operation is not supported
     */
    public void addPage( byte[] pageData ) throws IllegalStateException;

    /**
     * Set the compressed page at the position, starting with page 1.
     *
     * @param cache the compressed page
     * @param page the page position
     * @throws IllegalStateException if the operation is not supported
     */
    public void setPageData( byte[] cache, int page ) throws IllegalStateException;

    /**
     * Set the compressed group tree page with compressed content.
     *
     * @param data the compressed group tree data
     * @throws IllegalStateException if the operation is not supported
     */
    public void setGroupTree( byte[] data ) throws IllegalStateException;

    /**
     * Set the error message as compressed page.
     *
     * @param error the compressed error message
     * @throws IllegalStateException if the operation is not supported
     */
    public void setErrorData( byte[] error ) throws IllegalStateException;

    /**
     * Called if the printing is completed
     */
    public void stop();

    /**
     * Add font data.
     *
     * @param fontData compressed font data.
     * @throws IllegalStateException if the operation is not supported
     */
    public void addFontData( byte[] fontData ) throws IllegalStateException;

    /**
     * Set compressed font data.
     *
     * @param fontData compressed font data.
     * @param index the index to set
     * @throws IllegalStateException if the operation is not supported
     */
    public void setFontData( byte[] fontData, int index ) throws IllegalStateException;

    /**
     * Get the compressed font data.
     *
     * @param index of the font data, starting with 0
     * @return compressed font data.
     */
    public byte[] getFontData( int index );

    /**
     * get the number of font entries.
     *
     * @return number of fonts
     */
    public int getFontCount();

    /**
     * Set if the page limit was exceeded.
     */
    public void setPageLimitExceeded();

    /**
     * Return if the page limit was exceeded.
     *
     * @return true if the page limit was exceeded
     */
    public boolean isPageLimitExceeded();

    /**
     * Marks this pagelist as lists where totalpagecount exists.
     */
    public void setUsingTotalPage();
}
