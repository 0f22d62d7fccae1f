package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaFunctions;

import java.util.Comparator;

/**
 * A class for calculating summary function results on passing it a simple
 * array of values.
 */
public class SummaryCalculator {

    private static Comparator comparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return FormulaFunctions.compareValues(o1, o2);
        }
    };
	
    /**
     * calculates the value of the passed Summary function on the
     * passed values. The null items in the values array are ignored except for
     * the count and distinct summaries.
     *
     * @param function constant describing the function of which result is wanted
     * @param values the values to summarize
     * @param weights null or the weights for the various positions. null entries are valid.
     * @param fromIndex starting position of the area in the values array to be summarized (inclusive)
     * @param toIndex ending position of the area in the values array to be summarized (exclusive)
     * @param percentiles the percentile to calculate.
     * @return the calculated summary value. May be null if no values are to be summarized
     */
    public Object calculate(int function, Object[] values, Object[] weights, int fromIndex, int toIndex, int percentiles) {
    	return compute(function, values, weights, fromIndex, toIndex, percentiles);
    }
    
    /**
     * calculates the value of the passed Summary function on the
     * passed values. The null items in the values array are ignored except for
     * the count and distinct summaries.
     *
     * @param function constant describing the function of which result is wanted
     * @param values the values to summarize
     * @param weights null or the weights for the various positions. null entries are valid.
     * @param fromIndex starting position of the area in the values array to be summarized (inclusive)
     * @param toIndex ending position of the area in the values array to be summarized (exclusive)
     * @param percentile the percentile to calculate.
     * @return the calculated summary value. May be null if no values are to be summarized
     */
    public static Object compute(int function, Object[] values, Object[] weights, int fromIndex, int toIndex, int percentile) {
        try {
            // A size of at least 1 is passed even for an empty range, so creation succeeds before
            // the range check returns null.
            Summary s = Summary.create(function, percentile, toIndex > fromIndex ? toIndex - fromIndex : 1, true, false, comparator);
            if (s == null || toIndex <= fromIndex || values == null) {
                return null;
            }
            for (int i = fromIndex; i < toIndex; i++) {
                // Indexes outside the array feed null instead of throwing, so count-type summaries
                // still see those positions.
                s.add(i >= 0 && i < values.length ? values[i] : null,
                   weights !=null && i >= 0 && i < weights.length ? weights[i] : null);
            }
            return s.getValue();
        } catch (ReportException e) {
            if (BaseUtils.e()) {
                BaseUtils.c("Unkown summary function constant: " + function);
            }
            return null;
        }
    }
}
