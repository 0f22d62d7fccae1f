/*
 * Reports the nth most frequent non-null value from a list of value-count wrappers kept in
 * ascending order on every add, so reads need no sort. Values are matched by a linear scan with
 * the comparator. A matched entry's count only grows, so it can only move toward the end, and one
 * forward bubbling pass restores the order.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The function to support the nthMostFrequentN constant.
 *
 *
 */
public class FunctionNthMostFrequentN extends Function {

   private Comparator comp;

   private ArrayList<ValueWrapper> list;

   @SuppressWarnings("all")
   private class ValueWrapper implements Comparable<ValueWrapper> {

      private Object value;

      private int count;

      ValueWrapper( Object value ) {
         this.value = value;
         count = 1;
      }

      /**
       * Orders by count, then by value in reverse, so among equal counts the larger value sorts
       * first and the smaller one sits nearer the end.
       */
      @Override
      public int compareTo( ValueWrapper o ) {
         int diff = count - o.count;
         if( diff != 0 ) {
            return diff;
         }
         return comp.compare( o.value, value );
      }

      void increment() {
         count++;
      }

   }

   private int nth;

   /**
    * Constructor.
    * 
    * @param nth the count that determines what value is returned
    * @param comp the comparator to compare the elements
    */
   public FunctionNthMostFrequentN( int nth, Comparator comp ) {
      if( nth < 1 ) {
         throw new IllegalArgumentException( "param 'nth' must be >= 1" );
      }
      this.nth = nth;
      this.comp = comp;
      list = new ArrayList<ValueWrapper>();
   }

   @SuppressWarnings("unchecked")
   @Override
   void addValue( Object value, Object weight ) {
      if( value == null ) {
         return;
      }
      ValueWrapper v;
      for( int i = 0, n = list.size(); i < n; i++ ) {
         v = list.get( i );
         if( comp.compare( v.value, value ) == 0 ) {
            v.increment();
            conformList( i + 1 );
            return;
         }
      }
      // A new value has count 1, the lowest possible, so it starts at the front and bubbles only
      // past count-1 entries holding a larger value.
      list.add( 0, new ValueWrapper( value ) );
      conformList( 1 );
   }

   private void conformList( int startIndex ) {
      for( int i = startIndex; i < list.size(); i++ ) {
         ValueWrapper vw1 = list.get( i ), vw2 = list.get( i - 1 );
         if( vw2.compareTo( vw1 ) <= 0 ) {
            break; // its sorted after inserting, so break if the lower index
                   // value is lower than the upper.
         } else {
            list.set( i, vw2 );
            list.set( i - 1, vw1 );
         }
      }
   }

   @Override
   Object getCurrentValue() {
      int size = list.size();
      // Reads from the end: counts x=1, y=3, z=2 give the list [x, z, y], so nth 1 returns y and
      // nth 2 returns z; fewer entries than nth returns null.
      return size < nth ? null : list.get( size - nth ).value;
   }

   @Override
   void reset() {
      list.clear();
   }
}
