package com.inet.viewer;

/**
 * Is informed when the active report view of a {@link ReportViewer} changes.
 */
public interface ReportViewChangeListener {

    /**
     * Called after the active report view changed.
     *
     * @param newReportView the now active report view, may be null if no report view is left
     */
    void reportViewChanged( ReportView newReportView );
}
