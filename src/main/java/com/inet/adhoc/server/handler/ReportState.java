package com.inet.adhoc.server.handler;

/**
 * Contains the state of the current report.
 */
public class ReportState
{
    /**
     * Current state
     */
    private ReportMode currentState = ReportMode.LayoutReport;

    /**
     * Is the current report empty
     *
     * @return <code>true</code> if the report is empty
     */
    public boolean isEmptyReport()
    {
        // Only the state set last is reported, so exactly one of the three checks is true.
        return this.currentState == ReportMode.EmptyReport;
    }

    /**
     * Is the current report ready
     *
     * @return <code>true</code> if the report is ready
     */
    public boolean isReadyReport()
    {
        return this.currentState == ReportMode.ReadyReport;
    }

    /**
     * Is the current report a layout report
     *
     * @return <code>true</code> if the state is {@link ReportMode#LayoutReport}
     */
    public boolean isLayoutReport()
    {
        return this.currentState == ReportMode.LayoutReport;
    }

    /**
     * @param currentState the currentState to set
     */
    public void setCurrentState( ReportMode currentState )
    {
        // Null is accepted, and then all three checks return false.
        this.currentState = currentState;
    }


    /**
     * Enum to find the current report state
     */
    public enum ReportMode
    {
        /**
         * The current report is empty
         */
        EmptyReport,
        /**
         * The current report is ready
         */
        ReadyReport,
        /**
         * The current report is a layout report, the default state
         */
        LayoutReport;
    };
}
