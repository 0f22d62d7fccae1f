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
 * Creates various format objects for numbers, currency, dates and times.
 *
 */
public class FormatFactory {
    /**
     * Index is the zeroDigits setting. Formatting adds the digit value to the chosen zero, so each
     * entry must start a run of ten consecutive digit characters.
     */
    private static final char[] ZERO_DIGITS = new char[] {
            '0',    //U+0030	0
            '\u0660',    //U+0660	٠ Arabic-Indic Digit Zero
            '\u06F0',    //U+06F0	۰ Extended Arabic-Indic Digit Zero, also for Urdu
            '\u0966',    //U+0966	० Devanagari Digit Zero
            '\u09E6',    //U+09E6	০ Bengali Digit Zero
            '\u0A66',    //U+0A66	੦ Gurmukhi Digit Zero
            '\u0AE6',    //U+0AE6	૦ Gujarati Digit Zero
            '\u0B66',    //U+0B66	୦ Oriya Digit Zero
            '\u0BE6',    //U+0BE6	௦ Tamil Digit Zero
            '\u0C66',    //U+0C66	౦ Telugu Digit Zero
            '\u0CE6',    //U+0CE6	೦ Kannada Digit Zero
            '\u0D66',    //U+0D66	൦ Malayalam Digit Zero
            '\u0E50',    //U+0E50	๐ Thai Digit Zero
            '\u0ED0',    //U+0ED0	໐ Lao Digit Zero
            '\u0F20',    //U+0F20	༠ Tibetan Digit Zero
            '\u1040',    //U+1040	Myanmar Digit Zero
            '0',    //U+0030	0 Ethiopic has no zero digit and no run of ten digits, so Latin digits are used
            '\u17E0',    //U+17E0	Khmer Digit Zero
            '\u1810' };  //U+1810	Mongolian Digit Zero

    /**
     * Getter names that applyPropertiesToElement never copies to a target element. The set is
     * public and mutable, so additions affect every default call.
     */
    public static final HashSet<String> EXCLUDED_GETTER = new HashSet<String>();
    static {
        EXCLUDED_GETTER.add( "getDateWindowsDefaultType" );
        EXCLUDED_GETTER.add( "getReverseSignForDisplay" );
        EXCLUDED_GETTER.add( "getLineSpacing" );
        EXCLUDED_GETTER.add( "getUseSystemDefaultFormat" );
        EXCLUDED_GETTER.add( "getUnderline" );
        EXCLUDED_GETTER.add( "getEndSection" );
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


    public static DateFormat createDateFormat( Locale locale, int day, int month, int year, int weekDay, int dateStyle, int dataType, int hourBase, int amPmOrder, String dayMonthSeparator, String monthYearSeparator, String yearWeekDaySeparator, String weekDayMonthSeparator, String weekDayYearSeparator, int placeholderDMY, int placeholderWMY, int zeroDigits, TimeZone timeZone ) {
        DateFormat df;
        // Types 0, 1 and 3 use the locale's built-in styles; every other type, including 2, builds
        // a CustomDateFormat from the separate settings.
        switch( dataType ) {
            case 0:
                df = DateFormat.getDateInstance( DateFormat.FULL, locale );
                break;
            case 1:
                df = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            case 3:
                df = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                break;
            default:
                df = new CustomDateFormat( day, month, year, weekDay, dateStyle, hourBase, amPmOrder, dayMonthSeparator, monthYearSeparator, yearWeekDaySeparator, weekDayMonthSeparator, weekDayYearSeparator, placeholderDMY, placeholderWMY, locale, getZeroDigit(locale,zeroDigits) );
        }
        // sets the zero digit character of the inner number format
        setZeroDigit( df.getNumberFormat(), locale, zeroDigits );

        // A null time zone keeps the default zone of the format.
        if( timeZone != null ) {
            df.setTimeZone( timeZone );
        }
        return df;
    }

    /**
     * Creates a new time format.
     *
     * @param locale the locale
     * @param timeStyle 0 = long, 1 = short, 2 = custom, otherwise medium
     * @param hours one of the TimeValueFormat.HOUR_TIME_BASE constants
     * @param amPmOrder one of the TimeValueFormat.AM_PM constants
     * @param hourType one of the TimeValueFormat.HOUR... constants
     * @param minuteType one of the TimeValueFormat.MINUTE... constants
     * @param secondType one of the TimeValueFormat.SECOND... constants
     * @param hourMinuteSeparator the hour minute separator
     * @param minuteSecondSeparator the minute second separator
     * @param amString the AM string
     * @param pmString the PM string
     * @param zeroDigits one of the TimeValueFormat.ZERO_DIGIT_TYPE constants
     * @param timeZone the TimeZone
     * @return a new Format
     */
    public static DateFormat createTimeFormat( Locale locale, int timeStyle, int hours, int amPmOrder, int hourType, int minuteType, int secondType, String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString, int zeroDigits, TimeZone timeZone ) {
        DateFormat df;
        // Only style 2 uses the custom settings; 3 and every unknown style fall back to MEDIUM.
        if( timeStyle == 2 ) {
            df = new CustomTimeFormat( hours, amPmOrder, hourType, minuteType, secondType, hourMinuteSeparator, minuteSecondSeparator, amString, pmString, getZeroDigit(locale,zeroDigits) );
        } else {
            int style;
            switch( timeStyle ) {
                case 0:
                    style = DateFormat.LONG;
                    break;
                case 1:
                    style = DateFormat.SHORT;
                    break;
                case 3:
                default:
                    style = DateFormat.MEDIUM;
            }
            df = DateFormat.getTimeInstance( style, locale );
        }
        // sets the zero digit character of the inner number format
        setZeroDigit( df.getNumberFormat(), locale, zeroDigits );
        if( timeZone != null ) {
            df.setTimeZone( timeZone );
        }
        return df;
    }

    public static Format createNumberFormat( Locale locale, int numberFormatType, boolean suppressIfZero, int thousandsSeparatorType, boolean reverseSignForDisplay, boolean mirroredSignForDisplay, int decimalPlaces, int currencyPosition, int negativeFormat, int currencySymbolFormat, boolean negativeFrame, int roundFormat, String decimalSeparator, String thousandsSeparatorString, String decimalPlaceHolder, String digitPlaceHolder, int decimalPlaceHolderColor, String adjustInput, boolean useInputDecimalSeparator, int zeroDigits ) {
        // Type 2 returns a custom format right away, so the currency rule and setZeroDigit below
        // do not apply to it.
        if( numberFormatType == 2 ) {
            // custom format
            char zeroDigit = getZeroDigit( locale, zeroDigits );
            return new CustomNumberFormat( suppressIfZero, thousandsSeparatorType, reverseSignForDisplay, mirroredSignForDisplay, decimalPlaces, currencyPosition, negativeFormat, currencySymbolFormat, negativeFrame, roundFormat, decimalSeparator, thousandsSeparatorString, decimalPlaceHolder, digitPlaceHolder, adjustInput, useInputDecimalSeparator, zeroDigit );
        }

        // a currency symbol turns all types except integer and percent into a currency format
        if( currencySymbolFormat != 0 && numberFormatType != 3 && numberFormatType != 5 ) {
            // For example type 4 with a currency symbol becomes a currency format; integer (3) and
            // percent (5) keep their type.
            numberFormatType = 6;
        }

        NumberFormat numberFormat;
        switch( numberFormatType ) {
            case 3:
                numberFormat = NumberFormat.getIntegerInstance( locale );
                break;
            case 4:
                numberFormat = NumberFormat.getNumberInstance( locale );
                numberFormat.setMinimumFractionDigits( decimalPlaces );
                numberFormat.setMaximumFractionDigits( decimalPlaces );
                break;
            case 5:
                numberFormat = NumberFormat.getPercentInstance( locale );
                numberFormat.setMinimumFractionDigits( decimalPlaces );
                numberFormat.setMaximumFractionDigits( decimalPlaces );
                break;
            case 6:
                numberFormat = NumberFormat.getCurrencyInstance( locale );
                // Currency format without a symbol: a plain number format is built using the
                // fraction digits of the locale's currency.
                if( currencySymbolFormat == 0 ) {
                    // without a currency symbol a number format with the fraction digits of the currency is used
                    NumberFormat nf;

                    // find the default number of decimal digits for the currency
                    Currency currency = numberFormat.getCurrency();
                    if( currency != null ) {
                        // get the number format for the currency
                        nf = NumberFormat.getNumberInstance( locale );
                        // default number of decimal digits
                        if( decimalPlaces == 2 ) {
                            int decimalDigits = currency.getDefaultFractionDigits();
                            // -1 means the currency has no defined fraction digits; 2 is then
                            // used.
                            if( decimalDigits == -1 ) {
                                decimalDigits = 2;
                            }
                            // set min/max
                            int lowerLimit = numberFormat.getMinimumFractionDigits();
                            // If the locale's currency format has fixed fraction digits, the
                            // currency digits are used as both minimum and maximum; otherwise the
                            // smaller minimum is kept.
                            if( lowerLimit == numberFormat.getMaximumFractionDigits() ) {
                                nf.setMinimumFractionDigits( decimalDigits );
                                nf.setMaximumFractionDigits( decimalDigits );
                            } else {
                                nf.setMinimumFractionDigits( Math.min( decimalDigits, lowerLimit ) );
                                nf.setMaximumFractionDigits( decimalDigits );
                            }
                        } else {
                            nf.setMinimumFractionDigits( decimalPlaces );
                            nf.setMaximumFractionDigits( decimalPlaces );
                        }
                    } else {
                        // Without a currency the currency instance itself is reused with two fixed
                        // digits, so it may still show a symbol.
                        nf = numberFormat;
                        nf.setMinimumFractionDigits( 2 );
                        nf.setMaximumFractionDigits( 2 );
                    }
                    numberFormat = nf;
                } else {
                    numberFormat.setMinimumFractionDigits( decimalPlaces );
                    numberFormat.setMaximumFractionDigits( decimalPlaces );
                }
                break;
            default:
                numberFormat = NumberFormat.getNumberInstance( locale );
        }
        setZeroDigit( numberFormat, locale, zeroDigits );
        return numberFormat;
    }

    /**
     * Applies the zeroDigit setting to the DecimalFormat object.
     *
     * @param nf  the NumberFormat
     * @param locale the Locale
     * @param zeroDigits index to zero digits array
     */
    public static void setZeroDigit( NumberFormat nf, Locale locale, int zeroDigits ) {
        if( nf == null ) {
            return;
        }
        // A result of 0 means no explicit setting, so the locale's own zero digit stays.
        char zeroDigit = getZeroDigitSetting( locale, zeroDigits );
        if( zeroDigit != 0 ) {
            // The cast assumes a DecimalFormat; any other NumberFormat subclass throws
            // ClassCastException here.
            DecimalFormat decFormat = (DecimalFormat)nf;
            DecimalFormatSymbols decSymbols = decFormat.getDecimalFormatSymbols();
            // The symbols are set back only when the digit actually differs, so unchanged formats
            // are not touched.
            if( zeroDigit != decSymbols.getZeroDigit() ) {
                decSymbols.setZeroDigit( zeroDigit );
                decFormat.setDecimalFormatSymbols( decSymbols );
            }
        }
    }

    /**
     * Returns the zeroDigit for a given setting and locale.
     *
     * @param locale the Locale
     * @param zeroDigits index to zero digits array
     * @return the zero digit
     */
    public static char getZeroDigit( Locale locale , int zeroDigits) {
        char zeroDigit = getZeroDigitSetting( locale, zeroDigits );
        // Unlike setZeroDigit, this never returns 0; it falls back to the ASCII '0' for the custom
        // formats.
        if( zeroDigit == 0 ) {
            zeroDigit = '0';
        }
        return zeroDigit;
    }

    /**
     * Rules:
     * <li>Index value -1 use locale's default to get an exact result</li>
     * <li>All undefined index values returns the arabic DigitZero if and only if the language is 'ar'</li>
     * <li>All other undefined index values returns the default zero digit.</li>
     *
     * @param locale the Locale
     * @param zeroDigits index to zero digits array
     * @return the zero digit
     */
    private static char getZeroDigitSetting( Locale locale, int zeroDigits ) {
        // An index inside the table wins; out of range values, such as -1, fall back by locale.
        if( zeroDigits >=0 && zeroDigits < ZERO_DIGITS.length ) {
            return ZERO_DIGITS[zeroDigits];
        } else if( "ar".equals( locale.getLanguage() ) ) {
            // index value -1 use locale's default to get an exact result; all undefined index values returns the arabic DigitZero
            return ZERO_DIGITS[1];
        }
        // 0 is a "no setting" marker for callers, not a digit.
        return 0;
    }

    /**
     * Appends the value with a fixed count of digits, filled with leading zeros.
     * @param toAppendTo the buffer to append to
     * @param value the value
     * @param minDigits the count of digits; values less than 1 reduce the count of the value's own digits
     * @param baseChar the zero digit character
     * @return the buffer
     */
    static StringBuffer appendIntExactDigitsFillWithZero( StringBuffer toAppendTo, int value, final int minDigits, char baseChar ) {
        final int countDigits;
        // With minDigits 0 or below the count is the value's digit count plus minDigits; for
        // example value 345 with 0 gives 3 digits, and with -1 gives 2.
        if( minDigits <= 0 ) {
            int count = minDigits;
            int i = value;
            // The do-while counts at least one digit, so a value of 0 still writes one zero digit.
            do {
                count++;
                i = i / 10;
            } while( i > 0 );
            countDigits = count;
        }else {
            countDigits = minDigits;
        }
        //calculate factor
        int f = 1;
        // f becomes 10 to the power countDigits-1; for example countDigits 2 gives f = 10.
        for( int power=1; power<countDigits; power++ ) {
            f = f*10;
        }
        //loop digits
        for( int d=0; d<countDigits; d++ ) {
            // Higher digits beyond countDigits are dropped: value 123 with 2 digits writes "23".
            // Negative values give negative digits and wrong characters.
            final int digit = value / f % 10;
            // Each digit is offset from baseChar, so baseChar must be the zero of a run of ten
            // consecutive digits.
            toAppendTo.append( (char)(digit + baseChar) );
            f = f / 10;
        }

        return toAppendTo;
    }
}
