/*
 * Maps rows to values in a list sorted by row and answers a lookup with the value of the greatest
 * stored row not after it, or null before the first. Rows added in rising order are appended;
 * others go through a binary search that replaces an equal row or inserts. Lookups keep the last
 * found position, so a lookup at or just after the cached row needs only a look at the next entry.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stores values sorted by row; a row returns the value stored for the nearest row at or before it.
 *
 *
 */
public class StoreRunning extends Store {

   private List<KeyValue> resultList = new ArrayList<KeyValue>();

   private int highest = -1;

   private int lastGetPos = -1;

   @SuppressWarnings("synthetic-access")
   @Override
   public void addValue( Object value, int row ) {
      final KeyValue kv = new KeyValue( row, value );
      if( row > highest ) {
         resultList.add( kv );
         highest = row;
      } else {
         final int pos = Collections.binarySearch( resultList, kv, LIST_COMPARATOR );
         if( pos >= 0 ) {
            resultList.set( pos, kv );
         } else {
            resultList.add( -(pos + 1), kv );
         }
      }
   }

   @SuppressWarnings("synthetic-access")
   @Override
   public Object getValue( int row ) {
      if( lastGetPos < 0 ) {
         lastGetPos = Collections.binarySearch( resultList, new KeyValue( row, null ), LIST_COMPARATOR );
         if( lastGetPos < 0 ) {
            // Insertion point minus one is the last entry with a smaller row. With rows 2, 5, 9,
            // row 7 gives -3, then 1, the entry for 5; row 1 gives -1 and so null.
            lastGetPos = -lastGetPos - 2;
         }
         if( lastGetPos < 0 ) {
            return null;
         }
         return resultList.get( lastGetPos ).value;
      }
      // check if in range of the last position. This ist the most common case
      final KeyValue curKV = resultList.get( lastGetPos );
      // The cached entry still applies while the next entry lies after row. If the next entry is
      // exactly row, the cache advances one step; any other case falls through to a new search.
      if( curKV.key <= row ) {
         if( lastGetPos >= resultList.size() - 1 ) {
            return curKV.value;
         }
         final KeyValue nextKV = resultList.get( lastGetPos + 1 );
         if( nextKV.key > row ) {
            return curKV.value;
         } else if( nextKV.key == row ) {
            lastGetPos++;
            return nextKV.value;
         }
      }
      lastGetPos = Collections.binarySearch( resultList, new KeyValue( row, null ), LIST_COMPARATOR );
      if( lastGetPos < 0 ) {
         lastGetPos = -lastGetPos - 2;
      }
      if( lastGetPos < 0 ) {
         return null;
      }
      return resultList.get( lastGetPos ).value;
   }

   private class KeyValue {

      private final int key;

      private final Object value;

      /**
       * @param row the row used as key
       * @param value the stored value
       */
      private KeyValue( int row, Object value ) {
         key = row;
         this.value = value;
      }

   }

   private static class KeyValueComparator implements Comparator<KeyValue> {

      @Override
      public int compare( KeyValue kv1, KeyValue kv2 ) {
         return kv1.key > kv2.key ? 1 : (kv1.key == kv2.key) ? 0 : -1;
      }

   }

   private static final KeyValueComparator LIST_COMPARATOR = new KeyValueComparator();

   @Override
   public void reset() {
      resultList.clear();
      highest = -1;
      lastGetPos = -1;
   }

}
