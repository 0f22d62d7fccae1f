package com.inet.report.renderer.doc;

/**
 * Immutable boolean display setting handed to a ValueLayout together with the already formatted string. Two
 * instances with the same output type are equal, so layouts can share one style per type.
 */
public class BooleanValueFormat {

   /**
    * The output type of the boolean value, one of the constants of ValueProperties like TRUE_OR_FALSE or
    * YES_OR_NO.
    */
   private final int outputType;

   /**
    * Creates a boolean format.
    *
    * @param outputType the output type, one of the constants of ValueProperties like TRUE_OR_FALSE
    */
   public BooleanValueFormat( int outputType ) {
      this.outputType = outputType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode() {
      return 31 + outputType;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals( Object obj ) {
      if( this == obj ) {
         return true;
      }
      if( obj == null || getClass() != obj.getClass() ) {
         return false;
      }
      return outputType == ((BooleanValueFormat)obj).outputType;
   }
}
