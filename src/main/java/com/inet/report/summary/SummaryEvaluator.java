package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaUtils;

import java.util.Comparator;

/**
 * The SummaryEvaluator offers the ability to run some summary logic within formula fields.
 */
public class SummaryEvaluator {

   /**
    * Orders values with FormulaUtils.compareStatic, so ordering functions compare values the way
    * formulas do.
    */
   private static Comparator<Object> DEFAULT_COMPARATOR = new Comparator<Object>() {

      @SuppressWarnings("synthetic-access")
      @Override
      public int compare( Object o1, Object o2 ) {
         return FormulaUtils.compareStatic( o1, o2 );
      }

   };

   /**
    * Evaluate the given function with the given data and return the result
    * 
    * @param sumFunctionType see constants {@link SummaryFunctionsBase}
    * @param inputArray data array
    * @param weightArray weights array, necessary for the weighted average
    * @param from start position
    * @param to end position
    * @param rtp the running total parameter
    * @return result depends on the function
    */
   public Object evaluate( int sumFunctionType, Object[] inputArray, Object[] weightArray, int from, int to, int rtp ) {
      return evaluateStatic( sumFunctionType, inputArray, weightArray, from, to, rtp );
   }

   /**
    * Evaluate the given function with the given data and return the result.
    * 
    * @param sumFunctionType see constants {@link SummaryFunctionsBase}
    * @param inputArray data array
    * @param weightArray weights array, necessary for the weighted average
    * @param from start position
    * @param to end position
    * @param rtp the running total parameter
    * @return result depends on the function
    */
   public static Object evaluateStatic( int sumFunctionType,
                                        Object[] inputArray,
                                        Object[] weightArray,
                                        int from,
                                        int to,
                                        int rtp ) {
      try {
         // The third argument is the length of the range, or 1 when the range is empty.
         Function summaryFunction = Function.create( sumFunctionType, rtp, to > from ? to - from : 1, true, false,
                                                     DEFAULT_COMPARATOR );
         // Returns null when Function.create returns null.
         if( summaryFunction == null ) {
            return null;
         } else if( to > from && inputArray != null ) {
            for( int i = from; i < to; i++ ) {
               // The range is half-open, from inclusive and to exclusive, and may exceed either
               // array: positions outside inputArray add a null value, and positions outside
               // weightArray or a missing weightArray give a null weight.
               Object input = i >= 0 && i < inputArray.length ? inputArray[i] : null;
               Object weight = weightArray == null || i < 0 || i >= weightArray.length ? null : weightArray[i];
               summaryFunction.addValue( input, weight );
            }
            Object result = summaryFunction.getCurrentValue();
            // A null result, such as from an all-null input, falls back to the formula default.
            return result != null ? result : summaryFunction.getFormulaDefault();
         } else {
            return summaryFunction.getFormulaDefault();
         }
      } catch( ReportException e ) {
         // An unknown function constant surfaces as a ReportException and yields null, with a
         // warning only if warnings are enabled.
         if( BaseUtils.isWarning() ) {
            BaseUtils.warning( "Unkown summary function constant: " + sumFunctionType );
         }
         return null;
      }
   }
}
