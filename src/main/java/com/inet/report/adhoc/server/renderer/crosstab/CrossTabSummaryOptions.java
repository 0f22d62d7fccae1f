package com.inet.report.adhoc.server.renderer.crosstab;

/**
 * Summary options for the rows or the columns of a cross table.
 */
public class CrossTabSummaryOptions {

    /**
     * These flags are fixed at construction and there are no setters.
     */
    private boolean suppressEmptyLines;
    private boolean suppressTotal;
    private boolean totalOnStart = false;

    /**
     * @param suppressEmptyLines suppress empty lines in renderer
     * @param suppressTotal suppress total line and column
     * @param totalOnStart set total before values
     */
    public CrossTabSummaryOptions(boolean suppressEmptyLines, boolean suppressTotal, boolean totalOnStart)
    {
        super();
        this.suppressEmptyLines = suppressEmptyLines;
        this.suppressTotal = suppressTotal;
        this.totalOnStart = totalOnStart;
    }

    /**
     * @return true if empty lines should be suppressed
     */
    public boolean getSuppressEmptyLines()
    {
        return suppressEmptyLines;
    }

    /**
     * @return true if the grand total should be suppressed
     */
    public boolean getSuppressTotal()
    {
        return suppressTotal;
    }

    /**
     * @return Returns true if total shown on start and the values on end
     */
    public boolean getTotalOnStart()
    {
        return totalOnStart;
    }
}
