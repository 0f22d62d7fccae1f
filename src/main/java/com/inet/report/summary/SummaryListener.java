package com.inet.report.summary;

import com.inet.report.ReportException;

/**
 * This Interface is used by the SummaryRowListener to tell the SummaryCalculator to Accumulate values. Each
 * SummaryState must implement this Interface to receive SummaryListener events.
 */
public interface SummaryListener
{
    /**
     * Accumulate this row
     * 
     * @param rowIndex The row index this call belongs to.
     * @throws ReportException If a ReportException occures
     */
    void accumulate( int rowIndex )
        throws ReportException;

    /**
     * Finish the row group.
     * 
     * @param rowIndex The row index this call belongs to.
     */
    void finish( int rowIndex );
}
