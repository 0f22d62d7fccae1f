/*
 * Holds the full set of number display settings for a value and rounds numbers with a few of them.
 * The constructor stores every setting and builds two formats once: a rounding format from the
 * decimal places, rounding digits and rounding mode, and an English-locale parser. roundValue
 * passes a number through the first and reads the text back with the second, so the result carries
 * only the rounding those three settings produce. All other settings are only stored, returned by
 * getters and compared in equals and hashCode; none of them feeds the rounding.
 */
package com.inet.report.renderer.doc;

import com.inet.report.BaseUtils;
import com.inet.report.util.FormatFactory;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberValueFormat {
   private final boolean suppressIfZero;
   private final int nDecimalPlaces;
   private final int numberFormatType;
   private final int negativeType;
   private final int currencySymbolType;
   private final String zeroValueString;
   private final String decimalSeparatorSymbol;
   private final String currencySymbol;
   private final String thousandsSeparatorSymbol;
   private final int roundingMode;
   private final int roundingDigits;
   private final int currencyPosition;
   private final boolean useOneCurrencySymbolPerPage;
   private final boolean useLeadingZero;
   private final boolean useThousandsSeparator;
   private final boolean allowFieldClipping;
   private final boolean reverseSignForDisplay;
   private final int numeralLanguage;
   private final String currencySeparator;

   /**
    * Built once in the constructor from nDecimalPlaces, roundingDigits and roundingMode. It is
    * left out of equals and hashCode because it follows entirely from those three fields, so equal
    * instances still round alike.
    */
   private final Format customNumberFormat;
   /**
    * Reads the rounding format's output back into a number. It matches the Locale.ENGLISH and "."
    * decimal separator given to the rounding format, so the parser reads back the text the
    * rounding format writes.
    */
   private final NumberFormat standardNumberFormat;

   /**
    * No argument is checked; any string may be null, and equals and hashCode treat null as a value
    * of its own.
    */
   public NumberValueFormat( int numberFormatType, boolean suppressIfZero,
                             int negativeType, boolean useThousandsSeparator, boolean useLeadingZero,
                             int nDecimalPlaces, int roundingDigits, int roundingMode, int currencySymbolType,
                             boolean useOneCurrencySymbolPerPage, int currencyPosition,
                             String thousandsSeparatorSymbol, String decimalSeparatorSymbol,
                             String currencySymbol, boolean allowFieldClipping, boolean reverseSignForDisplay,
                             String zeroValueString, int numeralLanguage, String currencySeparator )
   {
      this.numberFormatType = numberFormatType;
      this.suppressIfZero = suppressIfZero;
      this.negativeType = negativeType;
      this.useThousandsSeparator = useThousandsSeparator;
      this.useLeadingZero = useLeadingZero;
      this.nDecimalPlaces = nDecimalPlaces;
      this.roundingDigits = roundingDigits;
      this.roundingMode = roundingMode;
      this.currencySymbolType = currencySymbolType;
      this.useOneCurrencySymbolPerPage = useOneCurrencySymbolPerPage;
      this.currencyPosition = currencyPosition;
      this.thousandsSeparatorSymbol = thousandsSeparatorSymbol;
      this.decimalSeparatorSymbol = decimalSeparatorSymbol;
      this.currencySymbol = currencySymbol;
      this.allowFieldClipping = allowFieldClipping;
      this.reverseSignForDisplay = reverseSignForDisplay;
      this.zeroValueString = zeroValueString;
      this.numeralLanguage = numeralLanguage;
      this.currencySeparator = currencySeparator;
      
      // Must run after the field assignments above, since it reads this.nDecimalPlaces,
      // this.roundingDigits and this.roundingMode. Separators, currency and sign settings do not
      // reach this format.
      this.customNumberFormat = getNumberFormat(this.nDecimalPlaces, this.roundingDigits,this.roundingMode);
      standardNumberFormat = NumberFormat.getInstance(Locale.ENGLISH);
   }

   /**
    * Rounds by a round trip through text: the rounding format writes the value, then the English
    * parser reads it back. For example, if the rounding format writes 2.71828 as "2.72", parse
    * yields 2.72 and the method returns Double 2.72. The result is always a Double whatever Number
    * type comes in, so an Integer 5 written as "5" comes back as 5.0.
    */
   public Number roundValue(Number value) {
      StringBuffer strbuf = new StringBuffer();
      strbuf = customNumberFormat.format(value, strbuf, null);
      Number num = null;
      try {
         // The English parser also accepts "," grouping, so text such as "1,234.57" is read as
         // 1234.57.
         num = standardNumberFormat.parse(strbuf.toString());
      } catch (ParseException e) {
         BaseUtils.printStackTrace(e);
      }
      return new Double(num.doubleValue());
   }
   private Format getNumberFormat( int nDecimalPlaces, int roundingDigits, int roundingMode ) {
      // Only the three rounding inputs vary here. The locale, the "." decimal separator and every
      // other argument are fixed, so this instance's own separators, currency and sign settings
      // play no part in rounding.
      return FormatFactory.createNumberFormat(Locale.ENGLISH, 2, false, 1,
                             false, false,
                             nDecimalPlaces, roundingDigits, roundingMode,
                             0,
                             false, 0,
                             null, ".",
                             null, null, 0,
                             null, false, 0);
   }

   /**
    * @return the numberFormatType
    */
   public int getNumberFormatType() {
      return numberFormatType;
   }

   /**
    * @return the suppressIfZero
    */
   public boolean isSuppressIfZero() {
      return suppressIfZero;
   }

   /**
    * @return the negativeType
    */
   public int getNegativeType() {
      return negativeType;
   }

   /**
    * @return the useThousandsSeparator
    */
   public boolean isUseThousandsSeparator() {
      return useThousandsSeparator;
   }

   /**
    * @return the thousandsSeparatorSymbol
    */
   public String getThousandsSeparatorSymbol() {
      return thousandsSeparatorSymbol;
   }

   /**
    * @return the useLeadingZero
    */
   public boolean isUseLeadingZero() {
      return useLeadingZero;
   }

   /**
    * @return the nDecimalPlaces
    */
   public int getnDecimalPlaces() {
      return nDecimalPlaces;
   }

   /**
    * @return the roundingDigits
    */
   public int getRoundingDigits() {
      return roundingDigits;
   }

   /**
    * @return the roundingMode
    */
   public int getRoundingMode() {
      return roundingMode;
   }

   /**
    * @return the currencySymbolType
    */
   public int getCurrencySymbolType() {
      return currencySymbolType;
   }

   /**
    * @return the useOneCurrencySymbolPerPage
    */
   public boolean isUseOneCurrencySymbolPerPage() {
      return useOneCurrencySymbolPerPage;
   }

   /**
    * @return the currencyPosition
    */
   public int getCurrencyPosition() {
      return currencyPosition;
   }

   /**
    * @return the decimalSeparatorSymbol
    */
   public String getDecimalSeparatorSymbol() {
      return decimalSeparatorSymbol;
   }

   /**
    * @return the currencySymbol
    */
   public String getCurrencySymbol() {
      return currencySymbol;
   }

   /**
    * @return the allowFieldClipping
    */
   public boolean isAllowFieldClipping() {
      return allowFieldClipping;
   }

   /**
    * @return the reverseSignForDisplay
    */
   public boolean isReverseSignForDisplay() {
      return reverseSignForDisplay;
   }

   /**
    * @return the zeroValueString
    */
   public String getZeroValueString() {
      return zeroValueString;
   }

   /**
    * @return the numeralLanguage
    */
   public int getNumeralLanguage() {
      return numeralLanguage;
   }

   /**
    * @return the currencySeparator
    */
   public String getCurrencySeparator() {
      return currencySeparator;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Uses the same 19 fields as equals and neither cached format, so equal instances get equal
      // hashes. Booleans add 1231 for true and 1237 for false, as Boolean.hashCode does, and null
      // strings add 0.
      final int prime = 31;
      int result = 1;
      result = prime * result + ( allowFieldClipping ? 1231 : 1237 );
      result = prime * result + currencyPosition;
      result = prime * result + ( ( currencySeparator == null ) ? 0 : currencySeparator.hashCode() );
      result = prime * result + ( ( currencySymbol == null ) ? 0 : currencySymbol.hashCode() );
      result = prime * result + currencySymbolType;
      result = prime * result + ( ( decimalSeparatorSymbol == null ) ? 0 : decimalSeparatorSymbol.hashCode() );
      result = prime * result + nDecimalPlaces;
      result = prime * result + negativeType;
      result = prime * result + numberFormatType;
      result = prime * result + numeralLanguage;
      result = prime * result + ( reverseSignForDisplay ? 1231 : 1237 );
      result = prime * result + roundingDigits;
      result = prime * result + roundingMode;
      result = prime * result + ( suppressIfZero ? 1231 : 1237 );
      result = prime * result + ( ( thousandsSeparatorSymbol == null ) ? 0 : thousandsSeparatorSymbol.hashCode() );
      result = prime * result + ( useLeadingZero ? 1231 : 1237 );
      result = prime * result + ( useOneCurrencySymbolPerPage ? 1231 : 1237 );
      result = prime * result + ( useThousandsSeparator ? 1231 : 1237 );
      result = prime * result + ( ( zeroValueString == null ) ? 0 : zeroValueString.hashCode() );
      return result;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals( Object obj ) {
      // Compares the same 19 settings that hashCode uses, field by field, and returns false at the
      // first difference.
      if( this == obj )
         return true;
      if( obj == null )
         return false;
      // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
      // NumberValueFormat.
      if( getClass() != obj.getClass() )
         return false;
      NumberValueFormat other = (NumberValueFormat)obj;
      if( allowFieldClipping != other.allowFieldClipping )
         return false;
      if( currencyPosition != other.currencyPosition )
         return false;
      // Null-safe string comparison: two nulls match, a null and a non-null string do not. The
      // same pattern repeats for each string field below.
      if( currencySeparator == null ) {
         if( other.currencySeparator != null )
            return false;
      } else if( !currencySeparator.equals( other.currencySeparator ) )
         return false;
      if( currencySymbol == null ) {
         if( other.currencySymbol != null )
            return false;
      } else if( !currencySymbol.equals( other.currencySymbol ) )
         return false;
      if( currencySymbolType != other.currencySymbolType )
         return false;
      if( decimalSeparatorSymbol == null ) {
         if( other.decimalSeparatorSymbol != null )
            return false;
      } else if( !decimalSeparatorSymbol.equals( other.decimalSeparatorSymbol ) )
         return false;
      if( nDecimalPlaces != other.nDecimalPlaces )
         return false;
      if( negativeType != other.negativeType )
         return false;
      if( numberFormatType != other.numberFormatType )
         return false;
      if( numeralLanguage != other.numeralLanguage )
         return false;
      if( reverseSignForDisplay != other.reverseSignForDisplay )
         return false;
      if( roundingDigits != other.roundingDigits )
         return false;
      if( roundingMode != other.roundingMode )
         return false;
      if( suppressIfZero != other.suppressIfZero )
         return false;
      if( thousandsSeparatorSymbol == null ) {
         if( other.thousandsSeparatorSymbol != null )
            return false;
      } else if( !thousandsSeparatorSymbol.equals( other.thousandsSeparatorSymbol ) )
         return false;
      if( useLeadingZero != other.useLeadingZero )
         return false;
      if( useOneCurrencySymbolPerPage != other.useOneCurrencySymbolPerPage )
         return false;
      if( useThousandsSeparator != other.useThousandsSeparator )
         return false;
      if( zeroValueString == null ) {
         if( other.zeroValueString != null )
            return false;
      } else if( !zeroValueString.equals( other.zeroValueString ) )
         return false;
      return true;
   }
}
