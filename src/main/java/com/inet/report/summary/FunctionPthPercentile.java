/*
 * Returns the pth percentile of the Number values added, sorting the kept list with the comparator
 * on each read. Non-numbers are ignored and an empty list gives null.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The function to support the percentile constant.
 *
 *
 */
public class FunctionPthPercentile extends Function {

   private Comparator comp;

   private int pth;

   private ArrayList<Number> list;

   /**
    * Constructor.
    * 
    * @param pth the percent
    * @param comp the comparator to compare the elements
    */
   public FunctionPthPercentile( int pth, Comparator comp ) {
      if( pth < 0 || pth > 100 ) {
         throw new IllegalArgumentException( "Argument pth must be between 0 and 100" );
      }
      this.pth = pth;
      this.comp = comp;
      list = new ArrayList<Number>();
   }

   @Override
   void addValue( Object value, Object weight ) {
      if( value instanceof Number ) {
         list.add( (Number)value );
      }
   }

   @Override
   Object getCurrentValue() {
      if( list.isEmpty() ) {
         return null;
      }
      int size = list.size();
      Collections.sort( list, comp );
      // Ranks are spaced 100/(size+1) percent apart; pth at or below the first step gives the
      // smallest value, and pth at or above the last step gives the largest.
      double diff = 100 / ((double)size + 1);
      if( pth <= diff ) {
         return list.get( 0 );
      } else if( pth >= 100 - diff ) {
         return list.get( size - 1 );
      }
      // index is pth*(size+1)/100 - 1, and a fractional index averages the two neighbours as a
      // double. Example: 10, 20, 30, 40 with pth 50 gives step 20, index 1.5 and (20+30)/2 = 25.0.
      double index = pth / diff - 1;
      int intIndex = (int)index;
      if( intIndex != index ) {
         if( intIndex + 1 >= size ) {
            return list.get( size - 1 );
         }
         return (list.get( intIndex ).doubleValue() + list.get( intIndex + 1 ).doubleValue()) / 2;
      }
      return list.get( intIndex );
   }

   @Override
   void reset() {
      list.clear();
   }
}
