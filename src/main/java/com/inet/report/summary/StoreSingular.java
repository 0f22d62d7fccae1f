/*
 * Keeps only the last value added, ignoring the row, and returns it for every row until reset
 * clears it.
 */
package com.inet.report.summary;

/**
 * Stores a single value for all rows.
 *
 *
 */
public class StoreSingular extends Store {

   private Object value;

   @Override
   public void addValue( Object value, int row ) {
      this.value = value;
   }

   @Override
   public Object getValue( int row ) {
      return value;
   }

   @Override
   public void reset() {
      value = null;
   }

}
