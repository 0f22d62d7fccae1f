package com.inet.report.util;

/**
 * Pair of a name and its value.
 */
class NameValue
{

   /**
    * Both fields are only assigned; this class exposes no accessors.
    */
   private Object name;
   private Object value;

   /**
    * Creates a name value pair.
    *
    * @param name the name
    * @param value the value
    */
   NameValue( Object name, Object value )
   {
      this.name = name;
      this.value = value;
   }
}
