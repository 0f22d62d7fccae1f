package com.inet.viewer;

import java.util.ArrayList;

/**
 * Options to choose how to search inside the document.
 */
public class SearchOptions {
    /**
     * bit 0x01 of the option flags
     */
    public boolean mainReport;

    /**
     * bit 0x02 of the option flags
     */
    public boolean subreport;

    /**
     * bit 0x04 of the option flags
     */
    public boolean currentPage;

    /**
     * bit 0x08 of the option flags
     */
    public boolean sectionTypes;

    /**
     * bit 0x10 of the option flags
     */
    public boolean section;

    /**
     * bit 0x20 of the option flags
     */
    public boolean parameters;

    /**
     * bit 0x40 of the option flags
     */
    public boolean formulas;

    /**
     * bit 0x80 of the option flags
     */
    public boolean groups;

    /**
     * bit 0x100 of the option flags
     */
    public boolean olap;

    /**
     * Strings read from the message, in stream order.
     */
    public ArrayList entries;

    public String title;

    public String summary;
}
