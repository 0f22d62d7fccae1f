package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaCalendar;

import java.util.Comparator;

/**
 *<code>SummaryFunctionEvaluator</code> exposes the internal summary
 * aggregation functions evaluation.
 *
 */
public class SummaryFunctionEvaluator {

    private static Comparator<Object> DEFAULT_COMPARATOR = new Comparator<Object>() {

        public int compare(Object o1, Object o2) {
            return FormulaCalendar.compareValues(o1, o2);
        }

    };

      /**
       * The evaluation methode.
       * @param function the function constant
       * @param values1 an array of first parameters of the function
       * @param values2 an array of second parameters of the function
       * @param startIndex the start index, inclusive
       * @param endIndex the end index , exclusive
       * @param nth the n parameter of the function
       * @return the calculated value, If the function constant is invalid null is returned.
       */
     public Object evaluate(int function, Object[] values1, Object[] values2, int startIndex, int endIndex, int nth){
        // Instance entry point that delegates to the static method.
        return evaluateFunction(function, values1, values2, startIndex, endIndex, nth);
     }

     /**
      * Calculate the requested function for a range of field values.
     * @param function the function constant
     * @param values1 an array of first parameters of the function
     * @param values2 an array of second parameters of the function
     * @param startIndex the start index, inclusive
     * @param endIndex the end index , exclusive
     * @param nth the n parameter of the function
     * @return the calculated value, If the function constant is invalid null is returned.
     */
    public static Object evaluateFunction(int function, Object[] values1, Object[] values2, int startIndex, int endIndex, int nth) {
        try {
            // The capacity hint is the length of the range, with a minimum of 1 for an empty or
            // reversed range.
            Summary operation = Summary.create(function, nth, endIndex > startIndex?( endIndex - startIndex ):1, true, false,
                                             DEFAULT_COMPARATOR);
            if(operation == null){
                return null;
            }
            // An empty or reversed range, or null first values, yields the function's empty value
            // without accumulating anything.
            if( endIndex > startIndex && values1 != null ){
                for( int i = startIndex; i < endIndex; i++ ) {
                    // Indexes outside either array, including negative ones, feed null instead of
                    // throwing; missing second values are also null.
                    Object value1 = i >= 0 && i < values1.length ? values1[i] : null ;
                    Object value2 = values2 != null && i >= 0 && i < values2.length ? values2[i] : null;
                    operation.accumulate(value1, value2);
                }
                Object result = operation.getResult();
                // A null result becomes the empty value, for example a weighted average with a
                // total weight of zero.
                return result == null ? operation.getEmptyValue() : result;
            }else{
                return operation.getEmptyValue();
            }
        } catch (ReportException e) {
          // Any ReportException from creation is reported as an unknown constant and yields null.
          if ( BaseUtils.isWarn() ){
              BaseUtils.warning( "Unkown summary function constant: "+function );
          }
          return null;
        }
    }
}
