package com.inet.report.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper class to create Dateformat, Timeformat and Numberformat.
 *
 */
public class FormatFactory {

    /**
     * The zero digit characters, indexed by the numeral language.
     * The method {@link #resolveZeroDigit(Locale, int)} uses this array.
     *
     */
    private static final char[]                ZERO_DIGITS         = { '0', //0x30
                                                                           '\u0660', //0x660
                                                                           '\u06f0', //0x6f0
                                                                           '\u0966', //0x966
                                                                           '\u09e6', //0x9e6
                                                                           '\u0a66', //0xa66
                                                                           '\u0ae6', //0xae6
                                                                           '\u0b66', //0xb66
                                                                           '\u0be6', //0xbe6
                                                                           '\u0c66', //0xc66
                                                                           '\u0ce6', //0xce6
                                                                           '\u0d66', //0xd66
                                                                           '\u0e50', //0xe50 
                                                                           '\u0ed0', //0xed0
                                                                           '\u0f20', //0xf20
                                                                           '\u1040', //0x1040
                                                                           '0', //0x0030 Ethiopic has no digit zero
                                                                           '\u17e0', //0x17e0
                                                                           '\u1810' //0x1810
    };

    /**
     * Only used when the numeral index is out of range, so the locale's zero digit is looked up
     * once.
     */
    private static final HashMap<Locale, Character> zeroDigitCache      = new HashMap<Locale, Character>();

    /**
     * List of excluded getter functions
     */
    public static final HashSet<String>             EXCLUDED_GETTER     = new HashSet<String>();

    static {
        EXCLUDED_GETTER.add("getDateWindowsDefaultType");
        EXCLUDED_GETTER.add("getReverseSignForDisplay");
        EXCLUDED_GETTER.add("getLineSpacing");
        EXCLUDED_GETTER.add("getUseSystemDefaultFormat");
        EXCLUDED_GETTER.add("getUnderline");
        EXCLUDED_GETTER.add("getEndSection");
        EXCLUDED_GETTER.add("getX2");
        EXCLUDED_GETTER.add("getY2");
        EXCLUDED_GETTER.add("getX");
        EXCLUDED_GETTER.add("getY");
        EXCLUDED_GETTER.add("getWidth");
        EXCLUDED_GETTER.add("getHeight");
        EXCLUDED_GETTER.add("getText");
        EXCLUDED_GETTER.add("getField");
        EXCLUDED_GETTER.add("getImageKeyFormula");
        EXCLUDED_GETTER.add("getImageLocationFormula");
        EXCLUDED_GETTER.add("getRealReferencedObjectCount");
        EXCLUDED_GETTER.add("getReferencedObjectCount");
        EXCLUDED_GETTER.add("getReferencedObjects");
        EXCLUDED_GETTER.add("getType");
        EXCLUDED_GETTER.add("getTypeAsString");
        EXCLUDED_GETTER.add("isInCrossTab");
        EXCLUDED_GETTER.add("getHyperlinkType");
        EXCLUDED_GETTER.add("getPropertyFormulas");
        EXCLUDED_GETTER.add("getEngine");
        EXCLUDED_GETTER.add("getParent");
        EXCLUDED_GETTER.add("getParentParagraph");
        EXCLUDED_GETTER.add("getPartCount");
        EXCLUDED_GETTER.add("getPart");
        EXCLUDED_GETTER.add("getClass");
        EXCLUDED_GETTER.add("isDOMParser");
    }

    /**
     * Create a dateformat object.
     * 
     * @param locale the locale in the UR used to format the datefield.
     * @param weekday maskattribute 1,2 or 0
     * @param year maskattribute 1,2 or 0
     * @param month maskattribute 1,2 or 0
     * @param day maskattribute 1,2 or 0
     * @param size maskattribute 1,2 or 0
     * @param dateWindowsDefaultType 0 = long, 1 = short, 3 = default system, other values = user defined
     * @param era maskattribute 1,2 or 0
     * @param calendarType the type of calendar that should be used 0=gregorian,1=hijri and 2=hebrew
     * @param datePrefix the prefix string for the date
     * @param dateFirstSeparator the first separator string
     * @param dateSecondSeparator the second separator string
     * @param dateSufix the suffix string
     * @param weekSep the weekday separator string
     * @param pos the position of the weekday string
     * @param encl the enclosure for the weekday string
     * @param numeralLanguage the index of the language in the UR used to represent the digits
     * @param timezone if not <code>null</code>, the timezone is set to the new format. If <code>null</code>, the format keeps its default timezone.
     * @return the new DateFormat object
     */
    public static DateFormat createDateFormat( Locale locale, int weekday, int year, int month, int day, int size, int dateWindowsDefaultType, int era,
                                               int calendarType, String datePrefix, String dateFirstSeparator, String dateSecondSeparator, String dateSufix,
                                               String weekSep, int pos, int encl, int numeralLanguage, TimeZone timezone ) {
        // Types 3, 0 and 1 map to the JDK MEDIUM, FULL and SHORT styles; any other value builds
        // the custom format from the mask attributes.
        DateFormat newSimpleDateFormat;
        switch( dateWindowsDefaultType ) {
            case 3: //default windows system setting
                newSimpleDateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                break;
            case 0: //long format
                newSimpleDateFormat = DateFormat.getDateInstance( DateFormat.FULL, locale );
                break;
            case 1: //short format
                newSimpleDateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            default:
                newSimpleDateFormat = new CustomDateFormat( weekday, year, month, day, size, era, calendarType, datePrefix, dateFirstSeparator,
                        dateSecondSeparator, dateSufix, weekSep, pos, encl, locale, getZeroDigit( locale, numeralLanguage ) );
                break;
        }
        // Applied after construction so the JDK styles also get the chosen numeral script.
        setZeroDigit( newSimpleDateFormat.getNumberFormat(), locale, numeralLanguage );
        // A null timezone keeps the format's default zone.
        if( timezone != null ) {
            newSimpleDateFormat.setTimeZone( timezone );
        }
        return newSimpleDateFormat;
    }

    /**
     * Create a timeformat object.
     * 
     * @param locale the locale in the UR used to format the datefield.
     * @param type 0 = long, 1 = short, 2 = user defined, 3 = default system
     * @param mode the time mode 12h or 24h
     * @param pos the position of the PM and AM string
     * @param hmask the mask attribute for the hours
     * @param minmask the mask attribute for the minutes
     * @param secmask the mask attribute for the seconds
     * @param timeSeparatorone first seperator for the Timestring
     * @param timeSeparatortwo second seperator for the Timestring
     * @param am the string for the am.
     * @param pm the string for the pm.
     * @param numeralLanguage the index of the language in the UR used to represent the digits
     * @param timezone if not <code>null</code>, the timezone is set to the new format. If <code>null</code>, the format keeps its default timezone.
     * @return the new TimeFormat object
     */
    public static DateFormat createTimeFormat( Locale locale, int type, int mode, int pos, int hmask, int minmask, int secmask, String timeSeparatorone,
                                               String timeSeparatortwo, String am, String pm, int numeralLanguage, TimeZone timezone ) {
        int style;
        DateFormat timeFormat;
        switch( type) {
            case 3: //default windows system setting
                style = DateFormat.MEDIUM;
                break;
            case 0: //Long format
                style = DateFormat.LONG;
                break;
            case 1: //Short format
                style = DateFormat.SHORT;
                break;
            case 2: //user defined format
                timeFormat = new CustomTimeFormat( mode, pos, hmask, minmask, secmask, timeSeparatorone, timeSeparatortwo, am, pm, getZeroDigit( locale,
                        numeralLanguage ) );
                setZeroDigit( timeFormat.getNumberFormat(), locale, numeralLanguage );
                if( timezone != null ) {
                    timeFormat.setTimeZone( timezone );
                }
                // The custom branch returns early because it has no JDK style to pass to
                // getTimeInstance.
                return timeFormat;
            // Unknown types fall back to DEFAULT, unlike createDateFormat, where any other value
            // means user defined.
            default:
                style = DateFormat.DEFAULT;
                break;
        }
        timeFormat = DateFormat.getTimeInstance( style, locale );
        setZeroDigit( timeFormat.getNumberFormat(), locale, numeralLanguage );
        if( timezone != null ) {
            timeFormat.setTimeZone( timezone );
        }
        return timeFormat;
    }

    /**
     * @param locale the locale in the UR used to format the datefield.
     * @param currency the currency or <code>null</code>
     * @param numberFormatypeType type of NumberFormat
     * @param bSuppressNoSignIfZero suppress no sign, if value is zero
     * @param bNegativeType the format of negative numbers
     * @param bUseThousandSeparator use the thousands separator
     * @param bLeadingZero use the leading digit
     * @param iDecimals the number of decimal places
     * @param iDigits the number of leading digits
     * @param bRounding the rounding mode
     * @param bCurrencySymbolType the type of the currency symbol
     * @param bOneCurrencySymbolPerPage Should the currency symbol be displayed only Once per page?
     * @param bCurrencyAttribute The currency position
     * @param sThousandSeparator the separator character string for thousands
     * @param sDecimalSeparator the decimal separator character string
     * @param sCurrencySymbol the currency symbol
     * @param sCurrencySeparator the string that separates the currency symbol from the number
     * @param iValueType type of Value (Date, String, Numeric)
     * @param sShowZeroAs the string which replaces a zero in numericfields
     * @param bReverseSign do we need to reverse the sign
     * @param numeralLanguage the index of the language in the UR used to represent the digits
     * @return the NumberFormat object in the right Format
     */
    public static Format createNumberFormat( Locale locale, Currency currency, int numberFormatypeType, boolean bSuppressNoSignIfZero, int bNegativeType,
                                             boolean bUseThousandSeparator, boolean bLeadingZero, int iDecimals, int iDigits, int bRounding,
                                             int bCurrencySymbolType, boolean bOneCurrencySymbolPerPage, int bCurrencyAttribute,
                                             String sThousandSeparator, String sDecimalSeparator, String sCurrencySymbol, String sCurrencySeparator,
                                             int iValueType, String sShowZeroAs, boolean bReverseSign, int numeralLanguage ) {

        NumberFormat newSimpleDecimalFormat;
        int iMinmumFraction;
        int iMaximumFraction;
        // Type 2 is the fully user-defined format; every other value goes through a JDK
        // NumberFormat first.
        if( numberFormatypeType != 2 ) { // it is a standard NumberFormat

            if( bCurrencySymbolType != 0 // a currency symbol is displayed
                    && numberFormatypeType != 3 // not NumberFormat Integer
                    && numberFormatypeType != 5 ) { // not NumberFormat Percent

                // Any requested currency symbol turns standard number formats (other than integer
                // and percent) into the currency format, so the symbol and fraction digits come
                // from the currency rules.
                numberFormatypeType = 6;
            }

            switch( numberFormatypeType ) {
                case 3: // NumberFormat Integer
                    newSimpleDecimalFormat = NumberFormat.getIntegerInstance( locale );
                    break;
                case 4: // NumberFormat Number
                    newSimpleDecimalFormat = NumberFormat.getNumberInstance( locale );
                    iMinmumFraction = iDecimals;
                    iMaximumFraction = iDecimals;
                    newSimpleDecimalFormat.setMinimumFractionDigits( iMinmumFraction );
                    newSimpleDecimalFormat.setMaximumFractionDigits( iMaximumFraction );
                    break;
                case 5: // NumberFormat Percent
                    newSimpleDecimalFormat = NumberFormat.getPercentInstance( locale );
                    iMinmumFraction = iDecimals;
                    iMaximumFraction = iDecimals;
                    newSimpleDecimalFormat.setMinimumFractionDigits( iMinmumFraction );
                    // Percent is only reached when no currency symbol was requested, so this reset
                    // just keeps the variable consistent for the custom format below.
                    newSimpleDecimalFormat.setMaximumFractionDigits( iMaximumFraction );
                    bCurrencySymbolType = 0;
                    break;
                case 6: // NumberFormat Currency
                    newSimpleDecimalFormat = NumberFormat.getCurrencyInstance( locale );
                    int fractions = 2;
                    if( currency != null ) {
                        sCurrencySymbol = currency.getSymbol( locale );
                        fractions = currency.getDefaultFractionDigits();
                        // getDefaultFractionDigits returns -1 for currencies without a fraction
                        // concept, so the common two digits are used instead of passing a negative
                        // count.
                        if( fractions == -1 ) {
                            fractions = 2;
                        }
                    }
                    if( bCurrencySymbolType == 0 ) { // no currency symbol displayed
                        sCurrencySymbol = ""; // remove "$"
                        // Without a symbol the caller's decimal count wins, except that exactly 2
                        // is treated as "no choice" and the currency's own default is kept.
                        if( iDecimals != 2 ) {
                            fractions = iDecimals;
                        }
                    }
                    newSimpleDecimalFormat.setMinimumFractionDigits( fractions );
                    newSimpleDecimalFormat.setMaximumFractionDigits( fractions );
                    break;
                default:
                    // NumberFormat Custom
                    newSimpleDecimalFormat = NumberFormat.getNumberInstance( locale );
                    break;
            }
            // The pattern and symbols come from a DecimalFormat, so the locale must yield a
            // DecimalFormat instance or this cast throws ClassCastException.
            return new CustomNumberFormat( ( (DecimalFormat)newSimpleDecimalFormat ).toPattern(),
                                           ( (DecimalFormat)newSimpleDecimalFormat ).getDecimalFormatSymbols(), sCurrencySymbol );

        } else { // it is a custom NumberFormat
            return new CustomNumberFormat( bSuppressNoSignIfZero, bNegativeType, bUseThousandSeparator, bLeadingZero, iDecimals, iDigits, bRounding,
                                           bCurrencySymbolType, bCurrencyAttribute, sThousandSeparator, sDecimalSeparator, sCurrencySymbol,
                                           sCurrencySeparator, sShowZeroAs, bReverseSign, getZeroDigit( locale, numeralLanguage ) );
        }
    }

    /**
     * Set the correct zero digit for the NumberFormat in the right locale.
     * 
     * @param format The NumberFormat
     * @param locale the locale in the UR used to format the datefield.
     * @param numeralLanguage the index of the language in the UR used to represent the digits
     */
    public static void setZeroDigit( NumberFormat format, Locale locale, int numeralLanguage ) {

        if( format == null ) {
            return;
        }
        char newZeroDigit = resolveZeroDigit( locale, numeralLanguage );
        // Character.MIN_VALUE means no zero digit was resolved; the format then keeps its locale
        // digits untouched.
        if( newZeroDigit != Character.MIN_VALUE ) {
            // The cast assumes every NumberFormat passed in is a DecimalFormat; another subclass
            // throws ClassCastException.
            final DecimalFormat decimalFormat = (DecimalFormat)format;
            DecimalFormatSymbols newDecimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
            // getDecimalFormatSymbols hands back a copy, so the changed symbols must be set back
            // on the format to take effect; when the digit is already right this is skipped.
            if( newZeroDigit != newDecimalFormatSymbols.getZeroDigit() ) {
                newDecimalFormatSymbols.setZeroDigit( newZeroDigit );
                decimalFormat.setDecimalFormatSymbols( newDecimalFormatSymbols );
            }
        }
    }

    /**
     * Returns the correct zero digit for the NumberFormat in the right locale.
     * 
     * @param locale the locale in the UR used to format the datefield.
     * @param numeralLanguage the index of the language in the UR used to represent the digits
     * @return The zero digit for the specified locale.
     */
    public static char getZeroDigit( Locale locale, int numeralLanguage ) {
        char zeroDigit = resolveZeroDigit( locale, numeralLanguage );
        // Callers that need a real character fall back to ASCII '0' when nothing was resolved.
        if( zeroDigit == Character.MIN_VALUE ) {
            zeroDigit = '0';
        }
        return zeroDigit;
    }

    /**
     * Determine the zerodigit in the NumberFormat.
     * 
     * @param locale the locale in the UR used to format the datefield.
     * @param numeralLanguage the index of the language in the UR used to represent the digits
     * @return The correkt zero digit
     */
    private static char resolveZeroDigit( Locale locale, int numeralLanguage ) {

        char zeroDigit;
        // An index within the table picks a fixed numeral script; any other value, including
        // negative, uses the locale's own zero digit.
        if( numeralLanguage >= 0 && numeralLanguage < ZERO_DIGITS.length ) {
            zeroDigit = ZERO_DIGITS[numeralLanguage];
        } else {
            // with Java-API:
            Character cachedZeroDigit = zeroDigitCache.get( locale );
            if( cachedZeroDigit == null ) {
                NumberFormat resolver = NumberFormat.getNumberInstance( locale );
                // Assumes getNumberInstance returns a DecimalFormat for this locale, otherwise
                // ClassCastException.
                zeroDigit = ( (DecimalFormat)resolver ).getDecimalFormatSymbols().getZeroDigit();
                zeroDigitCache.put( locale, Character.valueOf( zeroDigit ) );
            } else {
                zeroDigit = cachedZeroDigit.charValue();
            }
        }
        return zeroDigit;
    }

    /**
     * Append the digits 0..9.
     * 
     * @param buffer the stringbuffer to append the digit.
     * @param value the integer to append.
     * @param minDigits the minimum number of leading digits
     * @param zeroDigit the code of the char which represents 0
     * @return the given StringBuffer
     */
    static StringBuffer appendDigits( StringBuffer buffer, int value, int minDigits, char zeroDigit ) {
        // A non-positive minimum means "as many digits as the value has": 0 yields 1 digit, 345
        // yields 3.
        if( minDigits <= 0 ) {
            // get min digits from value.
            int minValue = value;
            do {
                ++minDigits;
                minValue = minValue / 10;
            } while( minValue > 0 );
        }

        int base = 1;
        // base reaches 10^(minDigits-1); int overflows once minDigits is above 10.
        for( int i = 1; i < minDigits; i++ ) {
            base *= 10;
        }
        for( int i = 0; i < minDigits; i++ ) {
            // Digits are written from the highest place down by adding the offset to the script's
            // zero, so value 7 with minDigits 3 gives "007" in that script; a negative value, or
            // more digits than minDigits allows, gives wrong characters.
            buffer.append( (char)( value / base % 10 + zeroDigit ) );
            base /= 10;
        }
        return buffer;
    }
}
