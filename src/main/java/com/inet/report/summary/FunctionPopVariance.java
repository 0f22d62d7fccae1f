/*
 * Computes the population variance, or its square root when standard is set, over the Number
 * values added; other values, null included, are ignored. Every value is kept so the squared
 * deviations can be taken from the final mean at read time.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * The function to support the PopVariance / PopStdDeviance constants.
 *
 *
 */
public class FunctionPopVariance extends Function {

   private boolean standard; // standard deviance (square root)

   private double sum = 0;

   private ArrayList<Number> list = new ArrayList<Number>();

   /**
    * Constructor.
    * 
    * @param standard true = StdDeviance, false = Variance
    */
   public FunctionPopVariance( boolean standard ) {
      this.standard = standard;
   }

   @Override
   void addValue( Object value, Object weight ) {
      if( !(value instanceof Number) ) {
         return;
      }
      double c = ((Number)value).doubleValue();
      list.add( (Number)value );
      sum += c;
   }

   @Override
   Object getCurrentValue() {
      int count = list.size();
      if( count == 0 ) {
         return null;
      }
      double variance = 0.0;
      double average = sum / count;
      for( int i = 0; i < count; i++ ) {
         double dif = list.get( i ).doubleValue() - average;
         dif *= dif;
         variance += dif;
      }
      // Divides by the full count n: values 2 and 4 have mean 3, squared deviations 1+1=2,
      // variance 1.0 and deviation 1.0.
      return standard ? Math.sqrt( variance / count ) : variance / count;
   }

   @Override
   void reset() {
      sum = 0;
      list.clear();
   }

   @Override
   Object getFormulaDefault() {
      return Long.valueOf( 0 );
   }

}
