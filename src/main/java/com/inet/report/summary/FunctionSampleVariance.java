/*
 * Computes the sample variance, or its square root when standard is set, over the Number values
 * added. Every value is kept to measure its deviation from the final mean, and non-numbers are
 * ignored.
 */
package com.inet.report.summary;

import java.util.ArrayList;

/**
 * The function to support the SampleVariance / SampleStdDeviance constants.
 *
 *
 */
public class FunctionSampleVariance extends Function {

   private boolean standard; // standard deviance (square root)

   private double sum = 0;

   private ArrayList<Number> list = new ArrayList<Number>();

   /**
    * Constructor.
    * 
    * @param standard true = StdDeviance, false = Variance
    */
   public FunctionSampleVariance( boolean standard ) {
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
      } else if( count == 1 ) {
         return Double.valueOf( 0 );
      }
      double variance = 0.0;
      double average = sum / count;
      for( int i = 0; i < count; i++ ) {
         double dif = list.get( i ).doubleValue() - average;
         dif *= dif;
         variance += dif;
      }
      // Divides by n - 1: values 2 and 4 give squared deviations totalling 2, variance 2.0 and
      // deviation about 1.414.
      return standard ? Math.sqrt( variance / (count - 1) ) : variance / (count - 1);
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
