/*
 * Computes the same pth percentile as the sorting variant, but keeps the list ordered at insert
 * time through a binary search, so a read needs no sort. Non-numbers are ignored and an empty list
 * gives null.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The function to support the percentileN constant.
 *
 *
 */
public class FunctionPthPercentileN extends Function {

   private Comparator comp;

   private int pth;

   private ArrayList<Number> list;

   /**
    * Constructor.
    * 
    * @param pth the percent
    * @param comp the comparator to compare the elements
    */
   public FunctionPthPercentileN( int pth, Comparator comp ) {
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
         // A negative result encodes the insertion point as -(point)-1. A found index inserts
         // beside the equal value, which keeps the order.
         int index = Collections.binarySearch( list, value, comp );
         if( index < 0 ) {
            index = -index - 1;
         }
         list.add( index, (Number)value );
      }
   }

   @Override
   Object getCurrentValue() {
      if( list.isEmpty() ) {
         return null;
      }
      int size = list.size();
      double diff = 100 / ((double)size + 1);
      if( pth <= diff ) {
         return list.get( 0 );
      } else if( pth >= 100 - diff ) {
         return list.get( size - 1 );
      }
      // Example: three values give step 25. pth 50 yields index 1.0 and returns the middle element
      // itself, while pth 60 yields 1.4 and averages elements 1 and 2.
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
