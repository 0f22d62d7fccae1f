package com.inet.report.summary;

/**
 * The function to support the noSummary constant. This function will just take
 * the first element.
 *
 *
 */
public class FunctionNoSummary extends Function {

   private Object currentValue = null;

   private boolean wasSet = false;

   /**
    * Only the first call is kept; the flag, not a null check, marks it, so a leading null stays
    * the result until reset.
    */
   @Override
   void addValue( Object value, Object weight ) {
      if( !wasSet ) {
         currentValue = value;
         wasSet = true;
      }
   }

   @Override
   Object getCurrentValue() {
      return currentValue;
   }

   @Override
   void reset() {
      currentValue = null;
      wasSet = false;
   }

}
