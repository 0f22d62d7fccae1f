package com.inet.report.list;

/**
 * This interface has to be implemented by a builder for a complete report as InputStream
 */
public interface PagesList
{
    /**
     * Gets the total number of pages
     * @return total page count
     */
    public int getPageCount();

    /**
     * Removes all pages from this list
     */
    public void clear();

    /**
     * Fetches data of a single page
     * @param index the page index
     * @return the data or null if there are no data
     */
    public byte[] getPageData( int index );

    /**
     * Fetches the group tree
     * @return data or null if there are no data
     */
    public byte[] getGroupTree();

    /**
     * Adds a new page to this list
     * @param data the page data
     * @throws IllegalStateException if calls are made after {@link #stop()}
     */
    public void addPage( byte[] data ) throws IllegalStateException;

    /**
     * Sets data for an existing page
     * @param data the page data
     * @param index the page index
     * @throws IllegalStateException if calls are made after {@link #stop()}
     */
    public void setPageData( byte[] data, int index ) throws IllegalStateException;

    /**
     * Sets the group tree data
     * @param data the data
     * @throws IllegalStateException if calls are made after {@link #stop()}
     */
    public void setGroupTree( byte[] data ) throws IllegalStateException;

    /**
     * Sets an error as String in the byte array
     * @param data the error as byte[] in "UTF-8" encoding. If this is not null, then this error will be returned for
     *            all value queries instead of the normal values before
     * @throws IllegalStateException if calls are made after {@link #stop()}
     */
    public void setErrorData( byte[] data ) throws IllegalStateException;

    /**
     * Called when the generator of the data has nothing to add anymore.
     */
    public void stop();

    /**
     * Adds a font
     * @param data the font data
     * @throws IllegalStateException if calls are made after {@link #stop()}
     */
    public void addFontData( byte[] data ) throws IllegalStateException;

    /**
     * Sets data for an existing font
     * @param data the font data
     * @param index the font index
     * @throws IllegalStateException if calls are made after {@link #stop()}
     */
    public void setFontData( byte[] data, int index ) throws IllegalStateException;

    /**
     * Fetches data of a single font
     * @param index the font index
     * @return the data or null if there are no data
     */
    public byte[] getFontData( int index );

    /**
     * Returns the counter for fonts
     * @return the count
     */
    public int getFontCount();

    /**
     * Sets the page limit exceeded state
     */
    public void setPageLimitExceeded();

    /**
     * Gets the page limit exceeded state
     * @return true when the limit was set
     */
    public boolean isPageLimitExceeded();

    /**
     * Has no documentation; its effect is defined only by the implementations.
     */
    public void setUsingTotalPage();
}
