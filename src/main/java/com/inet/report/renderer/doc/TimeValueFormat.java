/*
 * Holds the settings for showing a time value under the FormatSettings type: time base, AM/PM
 * order, hour, minute and second types, the two separators, the AM and PM strings and a format
 * type. Every setting is fixed by the constructor and read back through a getter. equals and
 * hashCode cover all ten fields, so two instances built from the same arguments are
 * interchangeable, for example as map keys.
 */
package com.inet.report.renderer.doc;

public class TimeValueFormat implements FormatSettings {
   private final int timeBase;
   private final int amPmOrder;
   private final int hourType;
   private final int minuteType;
   private final int secondType;
   private final String hourMinuteSeparator;
   private final String minuteSecondSeparator;
   private final String amString;
   private final String pmString;
   private final int timeFormatType;

   
   /**
    * Stores the arguments as given with no checks; any of the four strings may be null, and equals
    * and hashCode treat null as a value of its own. The first parameter is the format type, even
    * though its field is declared last.
    */
   public TimeValueFormat( int timeFormatType, int timeBase, int amPmOrder, int hourType, int minuteType, int secondType, String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString) {
      this.timeFormatType = timeFormatType;
      this.timeBase = timeBase;
      this.amPmOrder = amPmOrder;
      this.hourType = hourType;
      this.minuteType = minuteType;
      this.secondType = secondType;
      this.hourMinuteSeparator = hourMinuteSeparator;
      this.minuteSecondSeparator = minuteSecondSeparator;
      this.amString = amString;
      this.pmString = pmString;      
   }

   /**
    * @return the timeBase
    */
   public int getTimeBase() {
      return timeBase;
   }

   /**
    * @return the amPmOrder
    */
   public int getAmPmOrder() {
      return amPmOrder;
   }

   /**
    * @return the hourType
    */
   public int getHourType() {
      return hourType;
   }

   /**
    * @return the minuteType
    */
   public int getMinuteType() {
      return minuteType;
   }

   /**
    * @return the secondType
    */
   public int getSecondType() {
      return secondType;
   }

   /**
    * @return the hourMinuteSeparator
    */
   public String getHourMinuteSeparator() {
      return hourMinuteSeparator;
   }

   /**
    * @return the minuteSecondSeparator
    */
   public String getMinuteSecondSeparator() {
      return minuteSecondSeparator;
   }

   /**
    * @return the amString
    */
   public String getAmString() {
      return amString;
   }

   /**
    * @return the pmString
    */
   public String getPmString() {
      return pmString;
   }

   /**
    * @return the timeFormatType
    */
   public int getTimeFormatType() {
      return timeFormatType;
   }

   @Override
   public int hashCode() {
      // Folds all ten fields into the result, multiplying by 31 before adding each one; int
      // overflow simply wraps, which is harmless for a hash. A null string adds 0.
      final int prime = 31;
      int result = 1;
      result = prime * result + amPmOrder;
      result = prime * result + ( ( amString == null ) ? 0 : amString.hashCode() );
      result = prime * result + ( ( hourMinuteSeparator == null ) ? 0 : hourMinuteSeparator.hashCode() );
      result = prime * result + hourType;
      result = prime * result + ( ( minuteSecondSeparator == null ) ? 0 : minuteSecondSeparator.hashCode() );
      result = prime * result + minuteType;
      result = prime * result + ( ( pmString == null ) ? 0 : pmString.hashCode() );
      result = prime * result + secondType;
      result = prime * result + timeBase;
      result = prime * result + timeFormatType;
      return result;
   }

   @Override
   public boolean equals( Object obj ) {
      // Checks exactly the fields hashCode uses, so equal objects always have equal hashes. The
      // getClass check rather than instanceof means a subclass instance never equals a
      // TimeValueFormat.
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      if( getClass() != obj.getClass() )
         return false;
      TimeValueFormat other = (TimeValueFormat)obj;
      if( amPmOrder != other.amPmOrder )
         return false;
      // Null-safe comparison: two nulls match, a null and a non-null string do not; the other
      // string fields below follow the same pattern.
      if( amString == null ) {
         if( other.amString != null )
            return false;
      } else if( !amString.equals( other.amString ) )
         return false;
      if( hourMinuteSeparator == null ) {
         if( other.hourMinuteSeparator != null )
            return false;
      } else if( !hourMinuteSeparator.equals( other.hourMinuteSeparator ) )
         return false;
      if( hourType != other.hourType )
         return false;
      if( minuteSecondSeparator == null ) {
         if( other.minuteSecondSeparator != null )
            return false;
      } else if( !minuteSecondSeparator.equals( other.minuteSecondSeparator ) )
         return false;
      if( minuteType != other.minuteType )
         return false;
      if( pmString == null ) {
         if( other.pmString != null )
            return false;
      } else if( !pmString.equals( other.pmString ) )
         return false;
      if( secondType != other.secondType )
         return false;
      if( timeBase != other.timeBase )
         return false;
      if( timeFormatType != other.timeFormatType )
         return false;
      return true;
   }
   
   
}
