package com.inet.report.summary;

/**
 * The function to support the sum constant. The sum is computed on double values.
 *
 *
 */
public class FunctionSum extends Function {

   /**
    * NEGATIVE_INFINITY marks that no Number was added, so an empty input gives null instead of 0.
    */
   private double sum = Double.NEGATIVE_INFINITY;

   @Override
   void addValue( Object value, Object weight ) {
      if( value instanceof Number ) {
         if( sum == Double.NEGATIVE_INFINITY ) {
            // The first Number replaces the marker with 0 before adding.
            sum = 0.0d;
         }
         sum += ((Number)value).doubleValue();
      }
   }

   @Override
   Object getCurrentValue() {
      return sum == Double.NEGATIVE_INFINITY ? null : Double.valueOf( sum );
   }

   @Override
   void reset() {
      sum = Double.NEGATIVE_INFINITY;
   }

   @Override
   Object getFormulaDefault() {
      // Used when the result is null.
      return Long.valueOf( 0 );
   }
}
