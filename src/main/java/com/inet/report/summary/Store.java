package com.inet.report.summary;

import com.inet.report.SummaryField;

/**
 * A simple store for summary fields.
 *
 *
 */
public abstract class Store {

   /**
    * Creates a store that fits the given summary field.
    * 
    * @param field the summary field, can be null
    * @param cacheSize the initial capacity for a running total without change field, a negative value uses 512
    * @return Store the new store, or null if field is null
    */
   static Store create( SummaryField field, int cacheSize ) {
      // Running totals without a change field keep one value per row. Running totals with a change
      // field, and summaries with a change field or group, keep values per change row. Everything
      // else keeps one value.
      if( field == null ) {
         return null;
      }
      if( field.getRunningTotal() ) {
         if( field.getChangeField() == null ) {
            return new StoreRunningAll( cacheSize >= 0 ? cacheSize : 512 );
         } else {
            return new StoreRunning();
         }
      } else if( field.getChangeField() != null || field.getGroup() != null ) {
         return new StoreRunning();
      } else {
         return new StoreSingular();
      }
   }

   public abstract void addValue( Object value, int row );

   public abstract Object getValue( int row );

   public abstract void reset();

}
