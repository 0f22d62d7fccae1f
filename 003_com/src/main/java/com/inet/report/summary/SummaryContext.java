package com.inet.report.summary;

import com.inet.report.GroupSource;
import com.inet.report.ReportException;

/**
 * The report context interface for the summary calculator.
 *
 */
public interface SummaryContext extends GroupSource {

    /**
     * Register processor to be informed about row changes.
     *
     * @param processor
     * @throws ReportException
     */
    void register(SummaryProcessor processor) throws ReportException;

}
