package com.inet.pdfc.results;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;

/**
 * Result of a compared page. It holds informations about new, missing or modifed elements.
 */
@Deprecated
public interface IPageResult {

    /**
     * @return the differences found on this page.
     */
    public List<IDifference> getDifferences();

    /**
     * @return the 1-based page number of the page.
     */
    public int getPageNumber();

    /**
     * @return The offset as {@link Point} on both pages that makes the elements of this page analogous.
     */
    public Point[] getPageOffsets();

    /**
     * Sets the offset on both pages that makes the elemnents of this page analogous.
     *
     * @param off The offsets to set.
     */
    public void setPageOffsets(Point[] off);

    /**
     * Adds a difference for this page.
     *
     * @param diff the difference to add.
     */
    public void addDifference(IDifference diff);

    /**
     * dimensions of first page
     *
     * @return dimension or null if no first page available
     */
    public Dimension getFirstPageDimension();

    /**
     * dimensions of second page
     *
     * @return dimension or null if no page available
     */
    public Dimension getSecondPageDimension();

    /**
     * The number of differences that will be found on this page.
     * <p>
     * This value is either 0 if no differences were found or is greater than 0 if differences have been found.
     * </p>
     * <p>
     * During the comparison process this value may change several times because the comparison process is asynchronous.
     * </p>
     */
    public int getDifferencesCount();
}
