package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The function to support the nthSmallest constant.
 *
 *
 */
public class FunctionNthSmallest extends Function {

   private Comparator comp;

   private int nth;

   /**
    * Ascending by comp and never longer than nth, so the last element is the nth smallest value
    * seen.
    */
   private ArrayList list;

   /**
    * Constructor.
    * 
    * @param nth the count that determines what value is returned
    * @param comp the comparator to compare the elements
    */
   public FunctionNthSmallest( int nth, Comparator comp ) {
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
         int pos = Collections.binarySearch( list, value, comp );
         if( pos < 0 ) {
            pos = -pos - 1;
         }
         int size = list.size();
         // Once the list is full, a value that sorts after every kept one cannot be among the nth
         // smallest and is dropped.
         if( pos != size || size < nth ) {
            list.add( pos, value );
            // size is the length before the insert, so index size is now the largest element, and
            // it is removed. With nth 2, the list [3, 5] becomes [1, 3] when 1 is added.
            if( size + 1 > nth ) {
               list.remove( size );
            }
         }
      }
   }

   @Override
   Object getCurrentValue() {
      int size = list.size();
      // Null until at least nth non-null values were added.
      return size < nth ? null : list.get( size - 1 );
   }

   @Override
   void reset() {
      list.clear();
   }
}
