package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The function to support the nthLargest constant.
 *
 *
 */
public class FunctionNthLargest extends Function {

   /**
    * Values passed to addValue are compared with this, and it decides both order and duplicates.
    */
   private Comparator comp;

   private int nth;

   /**
    * Ascending by comp and never longer than nth, so index 0 holds the nth largest value seen.
    */
   private ArrayList list;

   /**
    * Constructor.
    * 
    * @param nth the count that determines what value is returned
    * @param comp the comparator to compare the elements
    */
   public FunctionNthLargest( int nth, Comparator comp ) {
      if( nth < 1 ) {
         throw new IllegalArgumentException( "param 'nth' must be >= 1" );
      }
      this.nth = nth;
      this.comp = comp;
      list = new ArrayList( nth + 1 );
   }

   @Override
   void addValue( Object value, Object weight ) {
      if( value != null ) {
         int index = Collections.binarySearch( list, value, comp );
         if( index < 0 ) {
            index = -index - 1;
         }
         // Once the list is full, a value that sorts before every kept one cannot be among the nth
         // largest and is dropped.
         if( index != 0 || list.size() < nth ) {
            list.add( index, value );
            // Dropping index 0 discards the smallest. With nth 2 and values 5, 3, 8 the list ends
            // as [5, 8] and 5 is returned.
            if( list.size() > nth ) {
               list.remove( 0 );
            }
         }
      }
   }

   @Override
   Object getCurrentValue() {
      // Null until at least nth non-null values were added.
      return (list.size() < nth) ? null : list.get( 0 );
   }

   @Override
   void reset() {
      list.clear();
   }
}
