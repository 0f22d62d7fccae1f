package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.ChartSource;

/**
 * A listener for being notified of row entries inside summary subgroups.
 */
public interface SummaryRowListener extends ChartSource {

    /**
     * Called for a row that is used for a summary calculation.
     *
     * @param row the used row
     * @throws ReportException if an error occurs
     */
    public void onRow(RowPointer row) throws ReportException;
}
