package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.RowSourceBase;

/**
 * Interface to run an IAggregatorRun.
 *
 */
public interface IAggregatorRunner extends RowSourceBase {

   /**
    * Runs a IAggregatorRun and fill all SummaryFields associated to the run with it's new summary data.
    * 
    * @param run the IAggregatorRun
    * @throws ReportException
    */
   public void runSummary( IAggregatorRun run ) throws ReportException;

}
