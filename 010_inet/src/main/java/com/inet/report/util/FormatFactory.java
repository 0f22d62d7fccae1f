/*
 * Builds java.text date, time and number formatters from integer type codes and separator
 * settings, and sets their digits from a numeral-language index. Each create method uses its type
 * code to choose a JDK locale instance or a custom format. The date and time paths then pass the
 * result's NumberFormat through setZeroDigit and apply the time zone when one is given.
 * resolveZeroDigit is the one lookup into the zeroDigits table: getZeroDigit wraps it for the
 * custom formats and setZeroDigit for DecimalFormat symbols. appendDigits writes zero-padded
 * integers in any such digit set, and EXCLUDED_GETTER lists the getter names that the reflective
 * property copy in FormatFactory2 skips.
 */
package com.inet.report.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Create the predefined DateFormat and NumberFormat
 *
 */
public class FormatFactory
{

   /**
    * Zero characters indexed by NumeralLanguage, valid indices 0 to 18. The ten Unicode decimal
    * digits after each zero are consecutive, so adding 0 to 9 to an entry gives that script's
    * digits, as appendDigits does. Entries 0 and 16 are both the ASCII '0'.
    */
   private static final char[] zeroDigits =
                               {
                                          '0',
                                          '\u0660',
                                          '\u06f0',
                                          '\u0966',
                                          '\u09e6',
                                          '\u0a66',
                                          '\u0ae6',
                                          '\u0b66',
                                          '\u0be6',
                                          '\u0c66',
                                          '\u0ce6',
                                          '\u0d66',
                                          '\u0e50',
                                          '\u0ed0',
                                          '\u0f20',
                                          '\u1040',
                                          '0',
                                          '\u17e0',
                                          '\u1810'
                               };

   /**
    * Getter names that FormatFactory2.applyPropertiesToElement leaves out. Entries are matched
    * against the full method name, so get and is forms must appear exactly as declared. getClass
    * is listed because every object has it.
    */
   public static final HashSet<String> EXCLUDED_GETTER = new HashSet<String>();

   static
   {
      EXCLUDED_GETTER.add( "getDateWindowsDefaultType" );
      EXCLUDED_GETTER.add( "getReverseSignForDisplay" );
      EXCLUDED_GETTER.add( "getLineSpacing" );
      EXCLUDED_GETTER.add( "getUseSystemDefaultFormat" );
      EXCLUDED_GETTER.add( "getUnderline" );
      EXCLUDED_GETTER.add( "getEndSection" );//for Hypelink
      EXCLUDED_GETTER.add( "getX2" );
      EXCLUDED_GETTER.add( "getY2" );
      EXCLUDED_GETTER.add( "getX" );
      EXCLUDED_GETTER.add( "getY" );
      EXCLUDED_GETTER.add( "getWidth" );
      EXCLUDED_GETTER.add( "getHeight" );
      EXCLUDED_GETTER.add( "getText" );
      EXCLUDED_GETTER.add( "getField" );
      EXCLUDED_GETTER.add( "getImageKeyFormula" );
      EXCLUDED_GETTER.add( "getImageLocationFormula" );
      EXCLUDED_GETTER.add( "getRealReferencedObjectCount" );
      EXCLUDED_GETTER.add( "getReferencedObjectCount" );
      EXCLUDED_GETTER.add( "getReferencedObjects" );
      EXCLUDED_GETTER.add( "getType" );
      EXCLUDED_GETTER.add( "getTypeAsString" );
      EXCLUDED_GETTER.add( "isInCrossTab" );
      EXCLUDED_GETTER.add( "getHyperlinkType" );

      EXCLUDED_GETTER.add( "getPropertyFormulas" );
      EXCLUDED_GETTER.add( "getEngine" );

      EXCLUDED_GETTER.add( "getParent" );
      EXCLUDED_GETTER.add( "getParentParagraph" );
      EXCLUDED_GETTER.add( "getPartCount" );
      EXCLUDED_GETTER.add( "getPart" );
      EXCLUDED_GETTER.add( "getClass" );
      EXCLUDED_GETTER.add( "isDOMParser" );
   }

   /**
    * dateWinDeftyp selects the formatter. 0, 1 and 3 give the locale's FULL, SHORT and MEDIUM date
    * instance, while 2 and any other value build a CustomDateFormat from the position, separator
    * and day-of-week arguments. The JDK cases ignore those arguments, and only locale,
    * NumeralLanguage and timezone take effect.
    */
   public static DateFormat createDateFormat( Locale locale, int dateorder, int YearPositionType,
                                              int MonthPositionType, int DayPositionType,
                                              int DayOfWeekPositionType, int dateWinDeftyp,
                                              int EraPositionType, int calendarType,
                                              String DateSepPre, String DateSepFirst, String DateSepSec,
                                              String DateSepSuf, String DateDaySep,
                                              int DayOfWeekPrintType,
                                              int DayOfWeekEnclosure, int NumeralLanguage,
                                              TimeZone timezone )
   {
      DateFormat ret;
      switch( dateWinDeftyp )
      {
         case 0 :
            ret = DateFormat.getDateInstance( DateFormat.FULL, locale ); //alle Sprachen?
            break;
         case 1 :
            ret = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            break;
         case 2 :
            // The custom format receives the resolved zero char directly. When no table entry
            // applies, that char is the fallback '0'.
            ret = new CustomDateFormat( dateorder,
                                        YearPositionType,
                                        MonthPositionType,
                                        DayPositionType,
                                        DayOfWeekPositionType, EraPositionType,
                                        calendarType,
                                        DateSepPre, DateSepFirst, DateSepSec,
                                        DateSepSuf, DateDaySep,
                                        DayOfWeekPrintType,
                                        DayOfWeekEnclosure, locale, getZeroDigit( locale, NumeralLanguage ) );
            break;
         case 3 :
            ret = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
            break;
         default :
            ret = new CustomDateFormat( dateorder,
                                        YearPositionType,
                                        MonthPositionType,
                                        DayPositionType,
                                        DayOfWeekPositionType, EraPositionType,
                                        calendarType,
                                        DateSepPre, DateSepFirst, DateSepSec,
                                        DateSepSuf, DateDaySep,
                                        DayOfWeekPrintType,
                                        DayOfWeekEnclosure, locale, getZeroDigit( locale, NumeralLanguage ) );
      }
      //make sure DateFormat is up to date in regard to NumeralLanguage
      setZeroDigit( ret.getNumberFormat(), locale, NumeralLanguage );
      // A null timezone leaves whatever zone the format was created with.
      if( timezone != null )
      {
         ret.setTimeZone( timezone );
      }
      return ret;
   }

   /**
    * TimeType 0, 1 and 3 map to the locale's LONG, SHORT and MEDIUM time instance, and 2 builds a
    * TimeOfDayFormat from the hour, AM/PM and separator arguments. Any other value falls back to
    * MEDIUM, unlike createDateFormat, whose default is the custom format. TimeOfDayFormat gets no
    * locale, only the resolved zero char.
    */
   public static DateFormat createTimeFormat( Locale locale, int TimeType, int hourtype, int AM_PMpos,
                                              int hourClassTyp, int minuteClassTyp, int secondClassType,
                                              String TimeHMSep, String TimeMSSep, String AMPrefix,
                                              String AMSufix, int NumeralLanguage, TimeZone timezone )
   {
      DateFormat ret;
      switch( TimeType )
      {
         case 0 :
            ret = DateFormat.getTimeInstance( DateFormat.LONG, locale ); //alle Sprachen?
            break;
         case 1 :
            ret = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
            break;
         case 2 :
            ret = new TimeOfDayFormat( hourtype, AM_PMpos, hourClassTyp,
                                       minuteClassTyp, secondClassType,
                                       TimeHMSep, TimeMSSep, AMPrefix, AMSufix, getZeroDigit( locale, NumeralLanguage ) );
            break;
         case 3 :
            ret = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
            break;
         default :
            ret = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
      }
      //make sure DateFormat is up to date in regard to NumeralLanguage
      setZeroDigit( ret.getNumberFormat(), locale, NumeralLanguage );
      if( timezone != null )
      {
         ret.setTimeZone( timezone );
      }
      return ret;
   }

   /**
    * format_type 2 yields a PatternNumberFormat2 built from the full set of pattern options. Every
    * other value yields a locale NumberFormat, where only locale, symbolType, decimals and
    * NumeralLanguage matter.
    */
   public static Format createNumberFormat( Locale locale, int format_type, boolean suppressIfZero,
                                            int negativeSymbol, boolean useIntegerFont, boolean useTrailingZeros,
                                            int decimals, int roundingDigits, int rounding_type,
                                            int symbolType, boolean oneCurrencySymbolPerPage,
                                            int SymbolPlacement,
                                            String thou_sep, String dec_sep, String symbol,
                                            String currencyNegativeSign, int typ, String onzeroIfNull,
                                            boolean reverseSignForDisplay, int NumeralLanguage )
   {
      if( format_type != 2 )
      {
         NumberFormat ret;
         // A non-zero symbolType turns the type into currency (6) unless it is integer (3) or
         // percent (5). For example, format_type 4 with symbolType 1 becomes 6, so the value gets
         // the locale currency symbol and exactly decimals fraction digits.
         if( symbolType != 0 && format_type != 3 && format_type != 5 )
         {
            //a currency symbol is requested, so use the currency format
            format_type = 6;
         }
         switch( format_type )
         {
            case 3 :
               ret = NumberFormat.getIntegerInstance( locale );
               break;
            case 4 :
               ret = NumberFormat.getNumberInstance( locale );
               ret.setMinimumFractionDigits( decimals );
               ret.setMaximumFractionDigits( decimals );
               break;
            case 5 :
               ret = NumberFormat.getPercentInstance( locale );
               ret.setMinimumFractionDigits( decimals );
               ret.setMaximumFractionDigits( decimals );
               break;
            case 6 :
               ret = NumberFormat.getCurrencyInstance( locale );
               // This branch is reached only when format_type was already 6 on entry, because the
               // conversion above requires a non-zero symbolType.
               if( symbolType == 0 )
               {
                  // without a symbol a plain number format with the digits of the currency is used
                  NumberFormat numberFormat = NumberFormat.getNumberInstance( locale );
                  Currency curr = ret.getCurrency();
                  if( curr != null )
                  {
                     // decimals equal to 2 means the currency's own precision is used, and a
                     // Currency that reports -1 digits falls back to 2. If the currency format
                     // fixes its fraction digits, both bounds become digits; otherwise the minimum
                     // is the smaller of digits and that format's minimum. Example: a currency
                     // with 0 default digits and min=max=0 gives a number format with no fraction.
                     if( decimals == 2 )
                     {
                        int digits = curr.getDefaultFractionDigits();
                        if( digits == -1 )
                        {
                           digits = 2;//defaultDigits
                        }
                        int currDecimals = ret.getMinimumFractionDigits();
                        if (currDecimals == ret.getMaximumFractionDigits())
                        {
                           numberFormat.setMinimumFractionDigits(digits);
                           numberFormat.setMaximumFractionDigits(digits);
                        }
                        else
                        {
                           numberFormat.setMinimumFractionDigits( Math.min(digits,currDecimals) );
                           numberFormat.setMaximumFractionDigits( digits );
                        }
                     }
                     else
                     {
                        numberFormat.setMinimumFractionDigits( decimals );
                        numberFormat.setMaximumFractionDigits( decimals );
                     }
                     // The symbol-free number instance replaces the currency format only when a
                     // Currency exists; without one the currency format itself is kept with two
                     // fraction digits.
                     ret = numberFormat;
                  }
                  else
                  {
                     //was gibt es f?r sinnvolle default werte (defaultDigits)
                     ret.setMinimumFractionDigits( 2 );
                     ret.setMaximumFractionDigits( 2 );
                  }
               }
               else
               {
                  // With a symbol, the currency format keeps the locale's symbol and uses exactly
                  // decimals fraction digits.
                  ret.setMinimumFractionDigits( decimals );
                  ret.setMaximumFractionDigits( decimals );
               }
               break;
            default :
               // This branch is reached only with symbolType 0 and a type other than 3 to 6. It
               // gives the plain locale number format and ignores decimals.
               ret = NumberFormat.getNumberInstance( locale );
         }

         // Unlike the date paths, the pattern branch below does not call setZeroDigit; it passes
         // the zero char to its constructor instead.
         setZeroDigit( ret, locale, NumeralLanguage );
         return ret;
      }
      else
      {
         // this is a pattern
         return new PatternNumberFormat2( suppressIfZero, negativeSymbol, useIntegerFont,
                                          useTrailingZeros, decimals, roundingDigits, rounding_type, symbolType,
                                          oneCurrencySymbolPerPage, SymbolPlacement,
                                          thou_sep, dec_sep, symbol, currencyNegativeSign,
                                          onzeroIfNull, reverseSignForDisplay, getZeroDigit( locale, NumeralLanguage ) );
      }
   }

   /**
    * Sets the zero digit according to the NumeralLanguage
    * @param nf the number format to change, can be null
    * @param locale the locale
    * @param NumeralLanguage the language index
    */
   public static void setZeroDigit( NumberFormat nf, Locale locale, int NumeralLanguage )
   {
      if( nf == null )
      {
         return;
      }

      // A 0 char from resolveZeroDigit means the locale's own zero digit stays in place.
      char zeroDigit = resolveZeroDigit( locale, NumeralLanguage );
      if( zeroDigit != 0 )
      {
         // Whenever a zero digit is resolved, nf must be a DecimalFormat, or this cast throws
         // ClassCastException.
         DecimalFormat decFormat = (DecimalFormat)nf;
         DecimalFormatSymbols decimalFormatSymbols = decFormat.getDecimalFormatSymbols();
         // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back on the
         // format. The comparison skips that step when the digit already matches.
         if( zeroDigit != decimalFormatSymbols.getZeroDigit() )
         {
            decimalFormatSymbols.setZeroDigit( zeroDigit );
            decFormat.setDecimalFormatSymbols( decimalFormatSymbols );
         }
      }
   }

   /**
    * Does the same lookup as setZeroDigit but always returns a usable char: the 0 marker that
    * means keep the locale's digit becomes ASCII '0'. For example, NumeralLanguage -1 with an
    * English locale yields '0'.
    */
   public static char getZeroDigit( Locale locale, int NumeralLanguage )
   {
      char zeroDigit = resolveZeroDigit( locale, NumeralLanguage );
      if( zeroDigit == 0 )
      {
         zeroDigit = '0';
      }
      return zeroDigit;
   }

   /**
    * Retrieves the zero digit to NumeralLanguage setting.
    * 
    * @param locale the locale, used if the language index is out of range
    * @param NumeralLanguage the language index
    * @return the zero digit or the 0 char
    */
   private static char resolveZeroDigit( Locale locale, int NumeralLanguage )
   {
      //calculate here to which NumeralLanguage
      if( NumeralLanguage < 0 || NumeralLanguage >= zeroDigits.length )
      {
         if( "ar".equals( locale.getLanguage() ) )
         {
            NumeralLanguage = 1; //Arabic-Indian
         }
         else
         {
            // use the orginal char form the SimpleDateFormat 
            return 0;
         }
      }
      // Valid indices 0 to 18 return the table entry directly, whatever the locale.
      return zeroDigits[NumeralLanguage];
   }

   /**
    * Appends the digits of the specified <code>number</code> to the specified <code>buffer</code>.
    * If <code>mindigit</code> is greater then zero, extra <code>zeros</code> will be prepend. If <code>mindigit</code> is
    * not greater than zero, the minimum count of digits for the specified number will be used.
    * 
    * 
    * @param buffer buffer to append the digts to. The digits will be appended unformated at the end.
    * @param number number to print out
    * @param mindigit minimum count of digits. If the number has less digits, than <code>mindigit</code> extra zeros
    *            are prepend. If <code>mindigit</code> is not positive, the minimal non zero count of digits will be used.
    * @param zero character to interpret a <code>0</code>
    * @return <code>buffer</code>
    */
   static StringBuffer appendDigits( StringBuffer buffer, int number, int mindigit, char zero )
   {
      // With no minimum, the digit count of number comes from repeated division by 10. The
      // do-while counts 0 as one digit, so number 0 prints a single zero.
      if( mindigit <= 0 )
      {
         // find out count of digits in value
         int n = number;
         mindigit = 0;
         do
         {
            mindigit++;
            n = n / 10;
         }
         while( n > 0 );
      }
      // d becomes 10 to the power mindigit-1, the place value of the leftmost digit written.
      int d = 1;
      for( int i = 1; i < mindigit; i++ )
      {
         d *= 10;
      }
      for( int i = 0; i < mindigit; i++ )
      {
         // Each step takes one decimal place and offsets it from zero. Example: number 7, mindigit
         // 3, zero '0' gives d=100 and writes 0, 0, 7. A number wider than mindigit loses its
         // leading digits, so 1234 with mindigit 2 writes 34.
         buffer.append( (char)( zero + number / d % 10 ) );
         d = d / 10;
      }
      return buffer;
   }
}
