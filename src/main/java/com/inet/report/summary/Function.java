package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.util.Comparator;

/**
 * This is the shared superclass of all implemented summary operations, it is responsible for creating new operation
 * objects and is the place where all the summary/statistical functions are introduced to the system.
 * 
 *
 */
abstract class Function
{

    /**
     * Creates a concrete implementation of a summary function with the given parameters.
     * 
     * @param operation the type of operation
     * @param nth the value for n in the nth operations (used also for the percentile value)
     * @param rows the number of rows, used for the percentage
     * @param mustPurge selects the implementation variant of some operations
     * @param comparator the comparator for the values
     * @return the function
     * @throws ReportException if the operations is unknown
     */
    static Function create( int operation, int nth, int rows, boolean mustPurge, boolean useObjects,
            Comparator<?> comparator )
            throws ReportException
    {
        // Operation codes run from 0 to 20, and any other value throws UnknownSumOperation.
        // Nth-based operations with nth out of range get the shared dummy function, which yields
        // null instead of failing.
        switch( operation )
        {
            case 0: // Summary Operation "Sum"
                // Sum and Average switch to fixed-point implementations when fixed-point numbers
                // are enabled. Only these two pass mustPurge on to that variant.
                if( FormulaNumber.useFixPointNumber() )
                {
                    return new FunctionSumFixPoint( mustPurge );
                }
                return new FunctionSum();
            case 1: // Summary Operation "Average"
                if( FormulaNumber.useFixPointNumber() )
                {
                    return new FunctionAverageFixPoint( mustPurge );
                }
                return new FunctionAverage();
            case 2: // Summary Operation "Standard Deviation"
                return new FunctionSampleVariance( false );
            case 3: // Summary Operation "Variance"
                return new FunctionSampleVariance( true );
            case 4: // Summary Operation "Max"
                return new FunctionMax( comparator );
            case 5: // Summary Operation "Min"
                return new FunctionMin( comparator );
            case 6: // Summary Operation "Count"
                return new FunctionCount();
            case 7: // Summary Operation "PopStandardDeviation"
                return new FunctionPopVariance( false );
            case 8: // Summary Operation "PopVariance"
                return new FunctionPopVariance( true );
            case 9: // Summary Operation "DistinctCount"
                return new FunctionDistinctCount( comparator );
            case 10: // Summary Operation "Correlation"
                return new FunctionCorrelation();
            case 11: // Summary Operation "Covariance"
                return new FunctionCovariance();
            case 12: // Summary Operation "Weighted Average"
                return new FunctionWeightedAverage();
            case 13: // Summary Operation "Median"
                if( mustPurge )
                {
                    return new FunctionMedian( comparator );
                }
                else
                {
                    return new FunctionMedianN( comparator );
                }
            case 14: // Summary Operation "Percentile"
                // Percentile accepts nth from 0 to 100 inclusive.
                if( nth >= 0 && nth <= 100 )
                {
                    if( mustPurge )
                    {
                        return new FunctionPthPercentile( nth, comparator );
                    }
                    else
                    {
                        return new FunctionPthPercentileN( nth, comparator );
                    }
                }
                return FunctionDummy.getFunction();
            case 15: // Summary Operation "Nth Largest"
                // nth counts from 1, so zero or a negative value yields the dummy function.
                if( nth < 1 )
                {
                    return FunctionDummy.getFunction();
                }
                return new FunctionNthLargest( nth, comparator );
            case 16: // Summary Operation "Nth Smallest"
                if( nth < 1 )
                {
                    return FunctionDummy.getFunction();
                }
                return new FunctionNthSmallest( nth, comparator );
            case 17: // Summary Operation "Mode"
                // Mode is handled as the 1st most frequent value.
                if( mustPurge )
                {
                    return new FunctionNthMostFrequent( 1, comparator );
                }
                else
                {
                    return new FunctionNthMostFrequentN( 1, comparator );
                }
            case 18: // Summary Operation "Nth Most Frequent"
                if( nth < 1 )
                {
                    return FunctionDummy.getFunction();
                }
                if( mustPurge )
                {
                    return new FunctionNthMostFrequent( nth, comparator );
                }
                else
                {
                    return new FunctionNthMostFrequentN( nth, comparator );
                }
            case 19: // Summary Operation "Percentage"
                // Percentage uses the row count given at creation.
                return new FunctionPercentage( rows );
            case 20: // Summary None
                return new FunctionNoSummary();
            default: // unknown SummaryOperation
                throw ReportExceptionFactory.createReportException( ErrorCode.UnknownSumOperation, operation );
        }
    }

    /**
     * This method calculates the current operation with the given (optional) second parameter.
     * 
     * @param firstParam the first value
     * @param secondParam <code>null</code> or the second value
     */
    abstract void addValue( Object firstParam, Object secondParam );

    /**
     * This method returns the current value of the operation.
     * 
     * @return the value, maybe <code>null</code>
     */
    abstract Object getCurrentValue();

    /**
     * This method reset the operation to the initial state before any value is added
     */
    abstract void reset();

    /**
     * This method return the value this function will return without any summary value. This is typically the value
     * for count and sum (but NOT for min/max), that must return 0 instead of null.
     * 
     * @return the value
     */
    Object getFormulaDefault()
    {
        // Defaults to null. Functions such as count and sum override this to return zero.
        return null;
    }
}
