package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;

import java.util.Comparator;

/**
 * Accumulator for one summary operation: values go in with add, getValue reads the result, and
 * clear starts over.
 */
abstract class Summary {

    /**
     * Creates the Summary for the given summary operation.
     */
    static Summary create( int operation, int nth, int findArg, boolean accumulate, boolean ordered,
                           Comparator comparator )
        throws ReportException
    {
        // Codes 0 to 20 select the operation, and any other code throws. The accumulate flag picks
        // the running variant over the sorted variant for median, percentile and most-frequent.
        switch( operation )
        {
            case 0:
                return new SumSummary();
            case 1:
                return new Average();
            case 2:
                return new Deviation( false );
            case 3:
                return new Deviation( true );
            case 4:
                return new MaxSummary( comparator );
            case 5:
                return new Minimum( comparator );
            case 6:
                return new Count();
            case 7:
                return new StandardDeviationSummary( false );
            case 8:
                return new StandardDeviationSummary( true );
            case 9:
                return new DistinctSummary( comparator );
            case 10:
                return new Correlation();
            case 11:
                return new Covariance();
            case 12:
                return new WeightedAverageSummary();
            case 13:
                return accumulate ? (Summary)new Median( comparator ) : new MedianSummary( comparator );
            case 14:
                // Percentiles outside 0 to 100 get the no-op accumulator, so their result is null.
                return nth >= 0 && nth <= 100 ? accumulate ? (Summary)new PercentileSummary( nth,
                    comparator ) : new SortedPercentileSummary( nth, comparator ) : NoOpAccumulator.getInstance();
            case 15:
                // Nth-based operations with nth below 1 get the no-op accumulator rather than
                // throwing.
                return nth < 1 ? NoOpAccumulator.getInstance() : (Summary)new NthSmallest( nth, comparator );
            case 16:
                return nth < 1 ? NoOpAccumulator.getInstance() : (Summary)new NthLargest( nth, comparator );
            case 17:
                // Code 17 is code 18 with nth fixed to 1.
                return accumulate ? (Summary)new NthMostCommon( 1, comparator ) : new NthMostFrequentSummary( 1,
                    comparator );
            case 18:
                return nth < 1 ? NoOpAccumulator.getInstance() : accumulate ? (Summary)new NthMostCommon( nth,
                    comparator ) : new NthMostFrequentSummary( nth, comparator );
            case 19:
                return new ConstantSummary( findArg );
            case 20:
                return new FirstSummary();
        }
        throw ReportExceptions.createExceptionForMessage( "Unknown Summary Opration: " + operation );
    }

    /**
     * Adds a value from to the calculation. This method can either be called with one argument, if not used, the second
     * argument will be <code>null</code>.
     * 
     * @param value The value to add.
     * @param value2 The second value or null if value2 not used by this Summary
     */
    abstract void add( Object value, Object value2 );

    /**
     * Returns the current result of the calculation. The result may be null, if not enough values were accumulated.
     */
    abstract Object getValue();

    /**
     * Clears all accumulated values.
     */
    abstract void clear();

}
