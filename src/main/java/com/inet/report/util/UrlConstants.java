package com.inet.report.util;

/**
 * internal query parameters.
 */
public abstract class UrlConstants {

    /**
     * the parameter for the report view type
     */
    public static final String VIEWER = "viewer";

    /**
     * only the viewer parameter should be interpreted
     */
    public static final String JAVA2 = "java2";

    /**
     * a report should always be refreshed e.g. if it contains prompts
     */
    public static final String PROMPT_ON_REFRESH = "promptonrefresh";

    /**
     * indicates whether the report should be reordered
     */
    public static final String REORDER = "reorder";

    /**
     * indicates whether the report export should stop after the given page
     */
    public static final String STOP_AFTER_PAGE = "stopafterpage";

}
