package com.inet.report.adhoc.server.renderer.crosstab;

/**
 * Immutable set of total and empty-line options for one axis of the cross-tab.
 */
public class CrossTabOptions2 {

    /** Not show lines, cells or rows for empty groups or empty header elements */
    private boolean suppressEmptyLines;

    /** Not show any summaries */
    private boolean suppressTotal;

    /** Show global summary first, than summary for each header */
    private boolean totalOnStart;

    public CrossTabOptions2(boolean suppressEmptyLines, boolean suppressTotal, boolean totalOnStart) {
        super();
        this.suppressEmptyLines = suppressEmptyLines;
        this.suppressTotal = suppressTotal;
        this.totalOnStart = totalOnStart;
    }

    public boolean getSuppressEmptyLines() {
        return suppressEmptyLines;
    }

    public boolean getSuppressTotal() {
        return suppressTotal;
    }

    public boolean getTotalOnStart() {
        return totalOnStart;
    }

}
