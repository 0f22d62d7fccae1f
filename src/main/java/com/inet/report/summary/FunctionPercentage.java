package com.inet.report.summary;

/**
 * The function to support the Percentage constant. Its current value is the total row count.
 *
 *
 */
public class FunctionPercentage extends Function {

   /**
    * Values are ignored and reset keeps this, so the result is always totalRows as a Double.
    */
   private final Double totalRowCount;

   /**
    * Constructor.
    * 
    * @param totalRows the total row count
    */
   public FunctionPercentage( int totalRows ) {
      totalRowCount = Double.valueOf( totalRows );
   }

   @Override
   void addValue( Object value, Object weight ) {
   }

   @Override
   Object getCurrentValue() {
      return totalRowCount;
   }

   @Override
   void reset() {
   }
}
