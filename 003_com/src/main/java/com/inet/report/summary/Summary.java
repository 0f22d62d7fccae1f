/*
 * Base of the summary functions. create maps a numeric type code to a concrete Summary, and each
 * instance is then driven by accumulate for every value, by getResult to read the current value,
 * and by reset to start over. The comparator c goes to the order-based summaries. For the median,
 * percentile and rank codes, sort picks the variant that orders its values only when the result is
 * asked for, instead of on each insertion.
 */
package com.inet.report.summary;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.util.Comparator;

abstract class Summary {

    static Summary create(int type, int n, int constant, boolean sort, boolean hasChangeEvaluator, Comparator<?> c)
            throws ReportException {

        Summary s;

        // Codes 0 to 20 each map to a summary; any other code, including a negative one, throws a
        // ReportException with UnknownSumOperation.
        switch (type) {

            default :
                throw ReportExceptionFactory.createReportException(ErrorCode.UnknownSumOperation, Integer.valueOf(type));

            case 0 :
                s = new SumSummary();
                break;

            case 1 :
                s = new AverageSummary();
                break;

            // Code 3 gives the sample standard deviation and code 2 the sample variance; codes 8
            // and 7 do the same for the population.
            case 3 :
                s = new SampleVarianceSummary(true /* in-place sqrt */ );
                break;

            case 2 :
                s = new SampleVarianceSummary(false /* in-place sqrt */ );
                break;

            case 4 :
                s = new MaxSummary(c);
                break;

            case 5 :
                s = new MinSummary(c);
                break;

            case 6 :
                s = new CountSummary();
                break;

            case 8 :
                s = new PopulationVarianceSummary(true /* in-place sqrt */ );
                break;

            case 7 :
                s = new PopulationVarianceSummary(false /* in-place sqrt */);
                break;

            case 9 :
                s = new DistinctCountSummary(c);
                break;

            case 10 :
                s = new CorrelationSummary();
                break;

            case 11 :
                s = new CovarianceSummary();
                break;
                
            case 12 :
                s = new WeightedAverageSummary();
                break;

            case 13 :
                s = sort
                    ? new MedianSummary(c)
                    : new SortedMedianSummary(c);
                break;

            // Out-of-range parameters do not throw here. A percentile outside 0..100, or an n
            // below 1 for codes 15, 16 and 18, gives the shared NullSummary, whose result is null.
            case 14 :
                if (n < 0 || n > 100) {
                    s = NullSummary.getInstance();
                } else {
                    s = sort
                        ? new PercentileSummary(n, c)
                        : new SortedPercentileSummary(n, c);
                }

                break;

            case 15 :
                if (n < 1) {
                    s = NullSummary.getInstance();
                } else {
                    s = new NthLargestSummary(n, c);
                }

                break;

            case 16 :
                if (n < 1) {
                    s = NullSummary.getInstance();
                } else {
                    s = new NthSmallestSummary(n, c);
                }

                break;

            // Code 17 fixes the rank at 1, the most frequent value, while code 18 takes the rank
            // from n.
            case 17 :
                s = sort
                    ? new FrequencyRankSummary(1, c)
                    : new MoveToFrontRankSummary(1, c);
                break;

            case 18 :
                if (n < 1) {
                    s = NullSummary.getInstance();
                } else {
                    s = sort
                        ? new FrequencyRankSummary(n, c)
                        : new MoveToFrontRankSummary(n, c);
                }

                break;

            // Code 19 ignores all input and always returns constant, converted to a Double.
            case 19 :
                s = new ConstantSummary(constant);
                break;

            case 20 :
                s = new FirstSummary();
                break;
        }

        return s;
    }

    abstract void accumulate(Object val, Object context);

    abstract void reset();

    abstract Object getResult();

    /**
     * Defaults to null; the count, average, variance, correlation and covariance subclasses
     * override it with a Long 0.
     */
    Object getEmptyValue() {
        return null;
    }

}
