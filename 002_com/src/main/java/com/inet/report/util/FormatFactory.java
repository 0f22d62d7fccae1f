package com.inet.report.util;

import com.inet.lib.util.DotNetUtils;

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
 * Not for external usage!!!<br>
 * <br>
 * This class will be used from applications the Engine to get the
 * Format-classes from Java corresponding to a given formating.<br>
 * An Applications may use derived classes from FormatFactory to provide his own
 * implementation of formating
 *
 */
public class FormatFactory {

    /**
     * The zero digits of the supported digit sets, indexed by the zero digit setting.
     */
    private static final char[] zeroDigits = new char[]{ 0x0030, 0x0660, 0x06F0, 0x0966, 0x09E6, 0x0A66, 0x0AE6, 0x0B66,
            0x0BE6, 0x0C66, 0x0CE6, 0x0D66, 0x0E50, 0x0ED0, 0x0F20, 0x1040, 0x0030, 0x17E0, 0x1810 };

    /**
     * Methods that are not related to a property and should not be invoked in the applyPropertiesToElement method. To
     * avoid errors, we add in the HashSet the getters that don't have any use in the applyPropertiesToElement method.
     */
    public static final HashSet<String> EXCLUDED_GETTER = new HashSet<String>();

    /**
     * Getter names that applyPropertiesToElement must not copy, because they describe position,
     * content or structure and not format properties.
     */
    static
    {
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

        // On .NET the method names start with an upper-case letter, so each entry is
        // recapitalized, for example "getX" becomes "GetX".
        if( DotNetUtils.isDotNet() ) {
            HashSet<String> newSet = new HashSet<String>( EXCLUDED_GETTER );
            EXCLUDED_GETTER.clear();
            for( String string : newSet ) {
                EXCLUDED_GETTER.add( Character.toUpperCase( string.charAt( 0 ) ) + string.substring( 1 ) );
            }
        }
    }

    /**
     * Returns a DateFormat object formating and parsing dates or time, which
     * corresponds to the given style.
     */
    public static DateFormat createDateFormat( Locale locale, int Month, int day, int weekday, int year, int hour,
            int Dateformat, int second, int minute, String AM, String PM, String Era, String DateSeparator,
            String TimeSeparator, int calndar, int startday, int zeroDigit, TimeZone timeZone )
    {
        DateFormat format;
        // Style codes: 0 is FULL, 1 is SHORT and 3 is MEDIUM; any other code, including 2, builds
        // a CustomDateFormat from the individual fields.
        switch( Dateformat ) {
            case 0: {
                format = DateFormat.getDateInstance( DateFormat.FULL, locale );
                break;
            }
            case 1: {
                format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            }
            case 3: {
                format = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                break;
            }
            default: {
                format = new CustomDateFormat( Month, day, weekday, year, hour, second, minute, AM, PM, Era,
                        DateSeparator, TimeSeparator, calndar, startday, locale, getZeroDigit( locale, zeroDigit ) );
            }
        }
        // Applied after the switch so that locale instances and the custom format both use the
        // same digit set.
        setZeroDigit( format.getNumberFormat(), locale, zeroDigit );
        if( timeZone != null ) {
            format.setTimeZone( timeZone );
        }
        return format;
    }

    /**
     * Returns a DateFormat object formating and parsing dates or time, which
     * corresponds to the given style.
     */
    public static DateFormat createTimeFormat( Locale locale, int Timeformat, int hour, int second, int minute,
            int AMorPm, int TZ, String AM, String PM, String TimeSeparator, String DateSeparator, int zeroDigit,
            TimeZone timeZone )
    {
        DateFormat format;
        // Style 2 is the custom time format; 0 maps to LONG, 1 to SHORT, and any other code falls
        // back to MEDIUM.
        if( Timeformat == 2 ) {
            format = new CustomTimeFormat( hour, second, minute, AMorPm, TZ, AM, PM, TimeSeparator, DateSeparator,
                    getZeroDigit( locale, zeroDigit ) );
        } else {
            int dateFormatStyle;
            switch( Timeformat ) {
                case 0:
                    dateFormatStyle = DateFormat.LONG;
                    break;
                case 1:
                    dateFormatStyle = DateFormat.SHORT;
                    break;
                case 3:
                default:
                    dateFormatStyle = DateFormat.MEDIUM;
                    break;
            }
            format = DateFormat.getTimeInstance( dateFormatStyle, locale );
        }

        setZeroDigit( format.getNumberFormat(), locale, zeroDigit );
        if( timeZone != null ) {
            format.setTimeZone( timeZone );
        }
        return format;
    }

    /**
     * Returns a NumberFormat object formating and parsing numbers, which
     * corresponds to the given style. If the style is not a known constant, the
     * number is formated with the given decimal places.
     */
    public static Format createNumberFormat( Locale locale, int formatstyle, boolean negativeBrackets,
            int digitsBefore, boolean zero, boolean digits999Separator, int decimalPlaces, int decimalSeperator,
            int thousendSeperator, int currencySymbol, boolean decimals999Separator, int digitsAfter,
            String positivPrefix, String positivSuffix, String negativPrefix, String negativSufix, int maxDecimals,
            String currency, boolean showZeroValuesAsDash, int zeroDigit )
    {
        // Style 2 ignores the locale styles and builds the format entirely from the given fields.
        if( formatstyle == 2 ) {
            return new CustomNumberFormat( negativeBrackets, digitsBefore, zero, digits999Separator, decimalPlaces,
                    decimalSeperator, thousendSeperator, currencySymbol, decimals999Separator, digitsAfter,
                    positivPrefix, positivSuffix, negativPrefix, negativSufix, currency, showZeroValuesAsDash,
                    getZeroDigit( locale, zeroDigit ) );
        }
        // a currency symbol switches to the currency style, except for integer and percent styles
        if( currencySymbol != 0 && formatstyle != 3 && formatstyle != 5 ) {
            formatstyle = 6;
        }
        boolean setDec = false;
        NumberFormat format = null;
        switch( formatstyle ) {
            case 3: {
                format = NumberFormat.getIntegerInstance( locale );
                break;
            }
            case 4: {
                format = NumberFormat.getNumberInstance( locale );
                setDec = true;
                break;
            }
            case 5: {
                format = NumberFormat.getPercentInstance( locale );
                setDec = true;
                break;
            }
            case 6: {
                // With an explicit currency symbol, the locale's currency format is used with
                // exactly decimalPlaces fraction digits.
                if( currencySymbol != 0 ) {
                    format = NumberFormat.getCurrencyInstance( locale );
                    setDec = true;
                } else {
                    // Without a currency symbol, a plain number format is used that only borrows
                    // the currency's fraction digits.
                    format = NumberFormat.getCurrencyInstance( locale );
                    NumberFormat numberInst = null;
                    Currency curr = format.getCurrency();
                    if( curr != null ) {
                        numberInst = NumberFormat.getNumberInstance( locale );
                        // A value of 2 is taken to mean the currency default, for example 0 digits
                        // for JPY; a currency with no default (-1) falls back to 2.
                        if( decimalPlaces == 2 ) {
                            int posFractionDigits = curr.getDefaultFractionDigits();
                            if( posFractionDigits == -1 ) {
                                posFractionDigits = 2; // This is the default currency behavior
                            }
                            int minDigits = format.getMinimumFractionDigits();
                            // If the locale pattern has a fixed digit count, the number is fixed
                            // to the currency's digits; otherwise the minimum is kept no higher
                            // than the currency's count.
                            if( minDigits == format.getMaximumFractionDigits() ) {
                                numberInst.setMinimumFractionDigits( posFractionDigits );
                                numberInst.setMaximumFractionDigits( posFractionDigits );
                            } else {
                                numberInst.setMinimumFractionDigits( Math.min( posFractionDigits, minDigits ) );
                                numberInst.setMaximumFractionDigits( posFractionDigits );
                            }
                        } else {
                            numberInst.setMinimumFractionDigits( decimalPlaces );
                            numberInst.setMaximumFractionDigits( decimalPlaces );
                        }
                        format = numberInst;
                    } else {
                        format.setMinimumFractionDigits( 2 );
                        format.setMaximumFractionDigits( 2 );
                    }
                }
                break;
            }
            default: {
                format = NumberFormat.getNumberInstance( locale );
                break;
            }
        }
        // Only the number, percent and symbol-bearing currency formats take decimalPlaces; the
        // integer style and the default style keep their locale settings.
        if( setDec ) {
            format.setMinimumFractionDigits( decimalPlaces );
            format.setMaximumFractionDigits( decimalPlaces );
        }
        setZeroDigit( format, locale, zeroDigit );
        return format;
    }

    /**
     * Sets the zero digit in the symbols of the number format.
     *
     * @param format the format
     * @param locale the locale to be used
     * @param zeroDigit the digit to be used
     */
    public static void setZeroDigit( final NumberFormat format, final Locale locale, final int zeroDigit )
    {
        if( format == null ) {
            return;
        }
        char zDigit = resolveZeroDigit( locale, zeroDigit );
        // A value of 0 means no override; the format keeps its locale digits.
        if( zDigit != 0 ) {
            // The cast assumes the locale factories return a DecimalFormat.
            final DecimalFormat decFormat = (DecimalFormat)format;
            DecimalFormatSymbols symbols = decFormat.getDecimalFormatSymbols();
            // The symbols are written back only when the digit actually changes, because
            // getDecimalFormatSymbols hands back a copy.
            if( zDigit != symbols.getZeroDigit() ) {
                symbols.setZeroDigit( zDigit );
                decFormat.setDecimalFormatSymbols( symbols );
            }
        }
    }

    /**
     * Returns the zero digit in the symbols of the number format.
     *
     * @param locale the locale to be used
     * @param zeroDigit the digit to be used
     * @return the given zeroDigit or '0' if there is no given digit.
     */
    public static char getZeroDigit( final Locale locale, final int zeroDigit )
    {
        char result = resolveZeroDigit( locale, zeroDigit );
        if( result == 0 ) {
            result = '0';
        }
        return result;
    }

    /**
     * Resolves the zero digit for the given values
     *
     * @param locale the language
     * @param zeroDigit the zero digit index from the report definition
     * @return the digit or 0 of not available
     */
    private static char resolveZeroDigit( final Locale locale, final int zeroDigit )
    {
        // An index in range always wins over the locale; Arabic locales otherwise default to the
        // Arabic-Indic digits at index 1.
        if( zeroDigit >= 0 && zeroDigit < zeroDigits.length ) {
            return zeroDigits[zeroDigit];
        }
        if( "ar".equals( locale.getLanguage() ) ) {
            return zeroDigits[1];
        }
        return 0;
    }

    static StringBuffer appendDigits( StringBuffer sb, int val, int len, char zeroDigit )
    {
        // A len of 0 or less means use as many digits as val has, with at least one, so 0 gives
        // "0".
        if( len <= 0 ) {
            int rest = val;
            do {
                len++;
                rest /= 10;
            } while( rest > 0 );
        }
        int log = 1;
        // log ends as 10^(len-1); for example, val=7 with len=3 appends "007".
        for( int i = 1; i < len; i++ ) {
            log *= 10;
        }
        int tenth;
        for( int i = 0; i < len; i++ ) {
            tenth = val / log;
            // Each decimal digit is shifted onto the zero digit, so non-ASCII digit sets such as
            // Arabic-Indic work.
            char digit = (char)( tenth % 10 + zeroDigit );
            sb.append( digit );
            log = log / 10;
        }
        return sb;
    }
}
