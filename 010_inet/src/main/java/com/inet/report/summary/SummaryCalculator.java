package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaCalendarUtil;

import java.util.Comparator;

/**
 * Class to calculate a summary over a range of an array of values.
 */
public class SummaryCalculator {

	/**
	 * Values are ordered the same way formulas compare them.
	 */
	private static Comparator<Object> comparator = new Comparator<Object>() {
		/**
		 * @inheritDoc
		 */
		@Override
		public int compare( Object o1, Object o2 ) {
			return FormulaCalendarUtil.compareValues( o1, o2 );
		}
	};

	/**
	 * Calculates the summary operation over the values from index start (inclusive) to end (exclusive).
	 *
	 * @param operation
	 *            summary operation number
	 * @param values
	 *            the values to summarize
	 * @param secondaryValues
	 *            optional array of secondary values, e.g. weights
	 * @param start
	 *            the first index to use
	 * @param end
	 *            the index after the last one to use
	 * @param nth
	 *            the n parameter of operations like percentile or nth largest
	 * @return the result, the empty result of the operation if there are no values, or null for an unknown operation
	 */

	public Object calculate( int operation, Object[] values, Object[] secondaryValues, int start, int end, int nth ) {
		return calculateSummary( operation, values, secondaryValues, start, end, nth );

	}

	public static Object calculateSummary( int operation, Object[] values, Object[] secondardValues, int start, int end, int nth ) {
		try {
			// An empty or reversed range still passes a capacity of at least 1.
			SummaryFunction summaryFunction = SummaryFunction.create( operation,
					nth,
					(end > start) ? end - start : 1,
					true,
					false,
					comparator );
			if ( summaryFunction == null ) {
				return null;
			}
			if ( end > start && values != null ) {
				for ( int i = start; i < end; i++ ) {
					// Indexes outside the array read as null, as do secondary values when there is
					// no secondary array.
					Object primary = (i < 0 || i >= values.length) ? null : values[i];
					Object secondard = (secondardValues == null || i < 0 || i >= secondardValues.length) ? null : secondardValues[i];
					summaryFunction.accumulate( primary, secondard );
				}
				Object result = summaryFunction.computeResult();
				// A null result, such as an average over no numbers, becomes the operation's empty
				// result; for average that is Long 0.
				return result == null ? summaryFunction.getEmptyResult() : result;
			}
			return summaryFunction.getEmptyResult();
		} catch ( ReportException e ) {
			if ( BaseUtils.isWarning() ) {
				BaseUtils.warning( "Unkown summary function constant: " + operation );
			}
		}
		return null;
	}

}
