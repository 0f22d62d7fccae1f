package com.inet.report.output;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The interface that add data into a document.
 */
@PublicApi
public interface DocumentOutput {

    /**
     * Returns the current number of pages.
     *
     * @return the current number of pages
     */
    public int getPageCount();

    /**
     * Clears all data.
     */
    public void clear();

    /**
     * Returns the byte data of the specified page.
     *
     * @param pageNumber the specified page number.
     * @return the byte data of the specified page
     * @throws ArrayIndexOutOfBoundsException if pageNumber was not added
     */
    @Nonnull
    public byte[] getPageData(int pageNumber) throws ArrayIndexOutOfBoundsException;

    /**
     * Returns the document/group tree.
     *
     * @return the document/group tree
     */
    public byte[] getGroupTree();

    /**
     * Adds a new page with data.
     *
     * @param data the page data
     */
    public void addPage(@Nonnull byte[] data) throws IllegalStateException;

    /**
     * Sets the page data of the specified page.
     *
     * @param data the page data
     * @param pageNumber the pageNumber to set data
     * @throws IllegalStateException if the pageNumber is not added yet.
     */
    public void setPageData(@Nonnull byte[] data, int pageNumber) throws IllegalStateException;

    /**
     * Sets the group- and document-tree data.
     *
     * @param data the tree data
     */
    public void setGroupTree(@Nonnull byte[] data) throws IllegalStateException;

    /**
     * Sets the error data of this document. If set, then only this data is required, to show the document.
     *
     * @param data the error data
     */
    public void setErrorData(byte[] data) throws IllegalStateException;

    /**
     * The document needs to stop now. A problem was occurred.
     *
     * @param problem an optional parameter that describe the problem
     */
    public void stop(@Nullable String problem);

    /**
     * Adds font data.
     *
     * @param fontData the font data
     * @throws IllegalStateException if this method is not supported
     */
    public void addFontData(byte[] fontData) throws IllegalStateException;

    /**
     * Sets font data.
     *
     * @param fontData the font data
     * @param fontId the font identification
     * @throws IllegalStateException if this method is not supported
     */
    public void setFontData(byte[] fontData, int fontId) throws IllegalStateException;

    /**
     * Returns font data.
     *
     * @param fontId the font identification
     * @return the font data
     * @throws ArrayIndexOutOfBoundsException if this method is not supported
     */
    @Nonnull
    public byte[] getFontData(int fontId) throws ArrayIndexOutOfBoundsException;

    /**
     * Returns the font number.
     *
     * @return the font number
     */
    public int getFontCount();

    /**
     * Mark the document to have exceeded pagelimit.
     */
    public void setPageLimitExceeded();

    /**
     * Is the document pagelimit exceeded?
     *
     * @return pagelimit was exceeded
     */
    public boolean isPageLimitExceeded();

    /**
     * Inform the report that the document will use the total page information.
     */
    public void setUsingTotalPage();

}
