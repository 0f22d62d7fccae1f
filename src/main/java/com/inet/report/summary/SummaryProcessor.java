package com.inet.report.summary;

import com.inet.report.ReportException;

/**
 *
 * THis interface represents all classes that can be registered at the  report calculator to receive row events .
 */
public interface SummaryProcessor {

    /**
     * Initialize new data group: start creating summaries.
     *
     */
    void init();

    /**
     * Process all rows to create the summary values.
     *
     * @param row
     * @throws ReportException
     */
    void processRow(int row) throws ReportException;

    /**
     * Notify the calculator that a new row is finished.
     *
     * @param row
     */
    void finishRow(int row);

}
