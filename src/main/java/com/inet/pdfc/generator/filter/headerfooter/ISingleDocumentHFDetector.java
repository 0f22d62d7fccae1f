package com.inet.pdfc.generator.filter.headerfooter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElement;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link ISingleDocumentHFDetector} is used to find the header and footer lines of one document.
 * It is used to analyze the pages of the document and then decides the header and footer lines.
 */
@InternalApi
public interface ISingleDocumentHFDetector extends Serializable {

    /**
     * Collects data for one page; runDetector decides the header and footer lines from what all
     * analyzed pages supplied.
     */
    public void analyze( int page, @Nonnull Dimension pageSize, @Nonnull List<@Nonnull DrawableElement> elements );

    /**
     * The total page count lets hasEnoughPages and the first-page rules judge how many pages a
     * common line must appear on.
     */
    public void setPageCount( int pageCount );

    /**
     * Filter the elements of one page if there are some common header or footer elements found 
     * @param pageIndex the index of the page
     * @param elements the elements of the page
     * @return a filtered elements list without common elements or a new sorted list
     */
    @Nonnull
    public List<@Nonnull DrawableElement> sortOrFilterPage( int pageIndex, @Nonnull List<@Nonnull DrawableElement> elements );

    /**
     * Check whether the footer should also be applied to the first page.
     * 
     * @return true if the first page should have a footer
     */
    public boolean applyFooterToFirstPage();

    /**
     * Check whether the header should also be applied to the first page.
     * 
     * @return true if the first page should have a header
     */
    public boolean applyHeaderToFirstPage();

    /**
     * Run the detection
     */
    void runDetector();

    /**
     * True when enough pages have been analyzed for the detection results to be applied.
     */
    boolean hasEnoughPages();

    /**
     * Set the top margin of the page
     * @param margin the margin
     */
    void setHeaderEnd( int margin );

    /**
     * Get the top margin of the page
     * @param page the page to calculate the header margin if a margin is found
     * @return the margin
     */
    int getHeaderEnd( int page );

    /**
    * Set the bottom margin of the page
    * @param margin the margin
    */
    void setFooterStart( int margin );

    /**
     * Get the bottom margin of the page
     * @param page the page to calculate the footer margin if a margin is found
     * @return the margin
     */
    int getFooterStart( int page );
}
