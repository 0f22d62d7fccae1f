package com.inet.report.adhoc.server.theming;

/**
 * On which pages of an ad hoc report the page header is shown; set by the theme.
 */
public enum PageHeaderType
{
    /** No page header. */
    NONE,
    /** The page header on the first page only. */
    FIRST_PAGE,
    /** The page header on all pages. */
    ALL_PAGES
}
