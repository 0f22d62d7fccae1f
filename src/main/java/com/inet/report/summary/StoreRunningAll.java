/*
 * Keeps one value per row in a list indexed directly by row number, overwriting a row already
 * present and padding skipped rows with null. Rows beyond the end read as null.
 */
package com.inet.report.summary;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores one value per row, indexed by the row number.
 *
 *
 */
public class StoreRunningAll extends Store {

   private List<Object> store;

   public StoreRunningAll() {
      super();
      store = new ArrayList<Object>( 512 );
   }

   public StoreRunningAll( int capacity ) {
      super();
      store = new ArrayList<Object>( capacity );
   }

   @Override
   public void addValue( Object value, int row ) {
      if( row == store.size() ) {
         store.add( value );
      } else if( row < store.size() ) {
         store.set( row, value );
      } else {
         // Example: with 2 entries, adding at row 5 pads rows 2 to 4 with null before appending.
         while( row > store.size() ) {
            store.add( null );
         }
         store.add( value );
      }
   }

   @Override
   public Object getValue( int row ) {
      if( store.size() > row ) {
         return store.get( row );
      }
      return null;
   }

   @Override
   public void reset() {
      store.clear();
   }

}
