package com.inet.pdfc.results;

import java.util.List;

/**
 * A report result. A report result holds the pages for a specific report.
 *
 */
@Deprecated
public interface IReportResult {

    /**
     * @return the list with all pages.
     */
    public List<IPageResult> getPageResults();

    /**
     * Adds the specific page result to the result collection.
     *
     * @param pageResult the pageResult to add.
     */
    public void add(IPageResult pageResult);

    /**
     * @return description name of this report.
     */
    public String getName();

}
