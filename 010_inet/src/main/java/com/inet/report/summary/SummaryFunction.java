/*
 * Defines the contract shared by the summary aggregations: accumulate is called once per row with
 * a value and an optional second value such as a weight or paired value, computeResult reports the
 * aggregate since the last reset, and getEmptyResult gives the fallback for when no value was
 * seen. The create factory maps an operation number to a concrete implementation.
 */
package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;

import java.util.Comparator;

/**
 * This class is the base class of the aggregate functions of a SummaryField.
 * 
 *
 */
abstract class SummaryFunction {

	/**
	 * Operations 0 and 1 use the exact FormulaNumber functions when big numbers are enabled, else
	 * the double-based ones. The runningTotal flag chooses between two implementations for the
	 * median, percentile and mode operations, and becomes the average flag of ExactNumberFunction
	 * for operation 1.
	 */
	static SummaryFunction create( int operation, int nth, int groupCount, boolean runningTotal, boolean group,
			Comparator<?> comparator ) throws ReportException {
		switch ( operation ) {
			case 1:
				if ( FormulaNumber.isBigNumberEnabled() ) {
					return new ExactNumberFunction( runningTotal );
				}
				return new AverageFunction();
			case 0:
				if ( FormulaNumber.isBigNumberEnabled() ) {
					return new ExactSumFunction( runningTotal );
				}
				return new SumAggregator();
			case 2:
				return new SampleDeviationAggregator( false );
			case 3:
				return new SampleDeviationAggregator( true );
			case 4:
				return new MaxAggregator( comparator );
			case 5:
				return new MinAggregator( comparator );
			case 6:
				return new CountFunction();
			case 7:
				return new PopulationDeviationAggregator( false );
			case 8:
				return new PopulationDeviationAggregator( true );
			case 9:
				return new DistinctCount( comparator );
			case 10:
				return new CorrelationFunction();
			case 11:
				return new CovarianceFunction();
			case 12:
				return new WeightedAverageFunction();
			case 13:
				return runningTotal ? new MedianAggregator( comparator ) : new InsertionMedianAggregator( comparator );
			case 14:
				// An out-of-range n gives the shared NullAggregator instead of an error:
				// percentile needs 0 to 100, while nth largest, nth smallest and nth mode need at
				// least 1.
				if ( nth < 0 || nth > 100 ) {
					return NullAggregator.getInstance();
				}
				return runningTotal ? new PercentileAggregator( nth, comparator )
						: new SortedPercentileAggregator( nth, comparator );
			case 15:
				if ( nth < 1 ) {
					return NullAggregator.getInstance();
				}
				return new NthLargestAggregator( nth, comparator );
			case 16:
				if ( nth < 1 ) {
					return NullAggregator.getInstance();
				}
				return new NthSmallestAggregator( nth, comparator );
			case 17:
				// Operation 17 is operation 18 with n fixed at 1.
				return runningTotal ? new NthMostFrequentAggregator( 1, comparator ) : new NthModeAggregator( 1, comparator );
			case 18:
				if ( nth < 1 ) {
					return NullAggregator.getInstance();
				}
				return runningTotal ? new NthMostFrequentAggregator( nth, comparator ) : new NthModeAggregator( nth, comparator );
			case 19:
				return new ConstantAggregator( groupCount );
			case 20:
				return new FirstAggregator();
		}
		// Any other number, including a negative one, throws a ReportException with
		// UnknownSumOperation.
		throw ReportExceptionFactory.createReportException( ErrorCode.UnknownSumOperation, operation );
	}


	/**
	 * Process {@code value} to the summary calculation.
	 *
	 * @param value
	 *            the row value
	 */
	abstract void accumulate( Object value, Object weight );

	/**
	 * Reset summary field
	 */
	abstract void reset();

	/**
	 * @return the result of the summary of the current read values since the last reset call
	 */
	abstract Object computeResult();

	/**
	 * @return the value if no value was added to the evaluator
	 */
	Object getEmptyResult() {
		return null;
	}

}
