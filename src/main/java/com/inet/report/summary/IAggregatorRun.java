package com.inet.report.summary;

import com.inet.report.ReportException;

/**
 * A run which does the actual aggregation.
 *
 */
public interface IAggregatorRun {

   /**
    * Initialize of this run.
    */
   public void init();

   /**
    * Calculates the result of this run.
    * 
    * @param rel the recalculation evaluation level
    * @throws ReportException
    */
   public void recalculate( int rel ) throws ReportException;

   /**
    * All runs are done.
    * 
    * @param rel the recalculation evaluation level
    */
   public void done( int rel );

}
