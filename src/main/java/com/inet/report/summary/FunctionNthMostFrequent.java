/*
 * Counts how often each non-null value occurs and reports the value ranked nth by frequency, or
 * null while there are fewer distinct values than nth. Values the comparator calls equal share one
 * counter in the sorted map. Each read sorts a snapshot of the entries.
 */
package com.inet.report.summary;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The function to support the nthMostFrequent constant.
 *
 *
 */
public class FunctionNthMostFrequent extends Function {

   private Comparator comp;

   private TreeMap<Object, Integer> map;

   private int nth;

   /**
    * Constructor.
    * 
    * @param nth the count that determines what value is returned
    * @param comp the comparator to compare the elements
    */
   public FunctionNthMostFrequent( int nth, Comparator comp ) {
      if( nth < 1 ) {
         throw new IllegalArgumentException( "param 'nth' must be >= 1" );
      }
      this.nth = nth;
      this.comp = comp;
      map = new TreeMap<Object, Integer>( comp );
   }

   @Override
   void addValue( Object value, Object weight ) {
      if( value == null ) {
         return;
      }
      Object val = map.get( value );
      int count = val == null ? 0 : ((Integer)val).intValue();
      map.put( value, ++count );
   }

   @Override
   Object getCurrentValue() {
      int size = map.size();
      if( size < nth ) {
         return null;
      }
      Map.Entry<Object, Integer>[] sa = map.entrySet().toArray( new Map.Entry[size] );
      // Sorts ascending by count; on equal counts the larger key comes first, so reading from the
      // end gives the most frequent value and, on a tie, the smaller one. Example: counts a=2,
      // b=3, c=3 with a<b<c sort to [a, c, b]; nth 1 yields b, nth 2 yields c, nth 3 yields a.
      Arrays.sort( sa, new Comparator<Map.Entry<Object, Integer>>() {
         @Override
         public int compare( Map.Entry<Object, Integer> o1, Map.Entry<Object, Integer> o2 ) {
            int c = o1.getValue().intValue() - o2.getValue().intValue();
            if( c != 0 ) {
               return c;
            }
            return comp.compare( o2.getKey(), o1.getKey() );
         }
      } );
      return sa[size - nth].getKey();
   }

   @Override
   void reset() {
      map.clear();
   }
}
