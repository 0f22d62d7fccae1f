package com.inet.report.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Factory for formats.
 */
public class FormatFactory
{

    /**
     * Array of chars that are representing a zero digit. The index is the zeroDigitIndex
     * parameter of the create methods.
     */
    private final static char[] zeroDigits = new char[]{
            '0', // digit 0
            '\u0660', // Arabic-Indic
            '\u06F0', // Extended Arabic-Indic
            '\u0966', // Devanagari
            '\u09e6', // Bengali
            '\u0a66', // Gurmukhi
            '\u0ae6', // Gujarati
            '\u0b66', // Oriya
            '\u0be6', // Tamil
            '\u0c66', // Telugu
            '\u0ce6', // Kannada
            '\u0d66', // Malayalam
            '\u0e50', // Thai
            '\u0ed0', // Lao
            '\u0f20', // Tibetan
            '\u1040', // Myanmar
            '0', // Ethiopic has no digit zero
            '\u17e0', // Khmer
            '\u1810', // Mongolian
    };
    
    /**
     * Create a {@link DateFormat} for the arguments.
     */
    public static DateFormat createDateFormat( Locale locale, int intYearForm, int intMonthForm, int intDayForm,
            int intDowForm, int intEraForm, int intOrder, int intMonthOutput, int intDowOutput, String sYearSep,
            String sMonthSep, String sDaySep, String sDowSep, String sEraSep, int year4digit, int monthLeadingZero,
            int zeroDigitIndex )
    {
        DateFormat dateFormat;
        // 0 selects FULL, 3 MEDIUM and 1 SHORT locale styles. Every other value builds a
        // CustomDateFormat from the detailed arguments.
        switch( intOrder )
        {
            case 0:
                dateFormat = DateFormat.getDateInstance( DateFormat.FULL, locale );
                break;
            case 3:
                dateFormat = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                break;
            case 1:
                dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            default:
                // custom date format
                return new CustomDateFormat( intYearForm, intMonthForm, intDayForm, intDowForm, intEraForm,
                        intMonthOutput, intDowOutput, sYearSep, sMonthSep, sDaySep, sDowSep, sEraSep,
                        year4digit, monthLeadingZero, locale, zeroDigitOrDefault( locale, zeroDigitIndex ) );
        }
        // Locale formats keep their own digits unless an index or Arabic locale supplies a zero
        // digit. Custom formats always receive a concrete digit, '0' by default.
        applyLocaleDigits( dateFormat.getNumberFormat(), locale, zeroDigitIndex );
        return dateFormat;
    }

    /**
     * Create a {@link DateFormat} for the arguments to get the time as string.
     */
    public static DateFormat createTimeFormat( Locale locale, int intTimeMode, int modifier, int releation,
            int hourleadingZero, int minuteleadingZero, int secondleadingZero, String sHoursSeparator,
            String sMinuteSep, String sAMString, String sPMString, int zeroDigitIndex )
    {
        DateFormat result;
        // Mode 2 is the custom format. 0 selects LONG, 1 SHORT, and 3 or any other value MEDIUM.
        if( intTimeMode != 2 )
        {
            int timeExportType = DateFormat.MEDIUM;
            switch( intTimeMode )
            {
                case 0:
                    timeExportType = DateFormat.LONG;
                    break;
                case 1:
                    timeExportType = DateFormat.SHORT;
                    break;
                case 3:
                    timeExportType = DateFormat.MEDIUM;
                    break; // default
            }
            result = DateFormat.getTimeInstance( timeExportType, locale );
            applyLocaleDigits( result.getNumberFormat(), locale, zeroDigitIndex );
        }
        else
        //custom time
        {
            result = new CustomTimeFormat( modifier, releation, hourleadingZero, minuteleadingZero, secondleadingZero,
                    sHoursSeparator, sMinuteSep, sAMString, sPMString, zeroDigitOrDefault( locale, zeroDigitIndex ) );
        }
        return result;
    }

    /**
     * Create a {@link NumberFormat} for the arguments
     */
    public static Format createNumberFormat( Locale loc, int locNumberSetting, boolean bThousandSeparator,
            int intNegativePrefix, boolean bThousandSeparator2, boolean bTwoZeros, int intRoundingType,
            int intGroupLength, int intDecimalSep, int intCurrencyPosition, boolean bZeroValueString, int empty_hidden,
            String before, String after, String beforeNeg, String afterNeg, int percentStyle, String currencySymbol,
            boolean showCurrencyIfZero, int zeroDigitIndex )
    {
        NumberFormat format;
        if( locNumberSetting == 2 )
        { //custom number format
            return new CustomNumberFormat( bThousandSeparator, intNegativePrefix, bThousandSeparator2, bTwoZeros,
                    intRoundingType, intGroupLength, intDecimalSep, intCurrencyPosition, bZeroValueString, empty_hidden,
                    before, after, beforeNeg, afterNeg, currencySymbol, showCurrencyIfZero, zeroDigitOrDefault( loc,
                            zeroDigitIndex ) );
        }

        // Any currency position forces the currency style, except for integer (3) and percent (5)
        // formats.
        if( intCurrencyPosition != 0 && locNumberSetting != 3 && locNumberSetting != 5 )
        {
            locNumberSetting = 6;
        }

        switch( locNumberSetting )
        {
            case 3: //number without fraction
                format = NumberFormat.getIntegerInstance( loc );
                break;
            case 5: //percent
                format = NumberFormat.getPercentInstance( loc );
                // For percent and fractional numbers, intRoundingType fixes the exact number of
                // fraction digits.
                format.setMinimumFractionDigits( intRoundingType );
                format.setMaximumFractionDigits( intRoundingType );
                break;
            case 4: //number with fraction
                format = NumberFormat.getNumberInstance( loc );
                format.setMinimumFractionDigits( intRoundingType );
                format.setMaximumFractionDigits( intRoundingType );
                break;
            case 6: //currency
                format = NumberFormat.getCurrencyInstance( loc );
                // Position 0 keeps the currency's digit count but drops its symbol, by switching
                // to a plain number format.
                if( intCurrencyPosition == 0 )
                {
                    // replace the currency format with a number format
                    final NumberFormat newFormat = NumberFormat.getNumberInstance( loc );

                    // use default fraction digits of the currency
                    final Currency currency = format.getCurrency();
                    if( currency != null )
                    {
                        int defaultFractionDigits = currency.getDefaultFractionDigits();
                        // Currencies without a fixed digit count report -1, which is treated as 2.
                        if( defaultFractionDigits == -1 )
                        {
                            defaultFractionDigits = 2;
                        }

                        final int minFrac = format.getMinimumFractionDigits();
                        if( minFrac == format.getMaximumFractionDigits() )
                        {
                            // if min and max are same then the default currency fraction digits should used
                            newFormat.setMinimumFractionDigits( defaultFractionDigits );
                            newFormat.setMaximumFractionDigits( defaultFractionDigits );
                        }
                        else
                        {
                            // Min is capped at the currency default, so min never exceeds max.
                            newFormat.setMinimumFractionDigits( Math.min( defaultFractionDigits, minFrac ) );
                            newFormat.setMaximumFractionDigits( defaultFractionDigits );
                        }
                        format = newFormat;
                    }
                    else
                    {
                        format.setMinimumFractionDigits( 2 );
                        format.setMaximumFractionDigits( 2 );
                    }
                }
                break;
            default: //number
                format = NumberFormat.getNumberInstance( loc );
                break;
        }
        applyLocaleDigits( format, loc, zeroDigitIndex );
        return format;
    }

    /**
     * Set zero digit for a number format. This method may be invoked for every {@link NumberFormat} instance and internally test
     * if the settings has to be changed. If Localed are used then this method has to be used to get the right digits depending
     * of the requested zeroDigitIndex. 
     * 
     * @param format the NumberFormat
     * @param loc the local on which the creation of the numberFormat based
     * @param zeroDigitIndex zero digit index in the {@link #zeroDigits} array
     */
    public static void applyLocaleDigits( final NumberFormat format, final Locale loc, final int zeroDigitIndex )
    {
        final char zeroDigit = findZeroDigit( loc, zeroDigitIndex );
        if( zeroDigit != '\0' )
        {
            // This cast assumes the format is a DecimalFormat, which holds for the JDK's number
            // instances.
            final DecimalFormat numberFormat = ( DecimalFormat )format;
            final DecimalFormatSymbols symbols = numberFormat.getDecimalFormatSymbols();
            if( zeroDigit != symbols.getZeroDigit() )
            {
                // The symbols object is a copy, so it has to be set back on the format to take
                // effect.
                symbols.setZeroDigit( zeroDigit );
                numberFormat.setDecimalFormatSymbols( symbols );
            }
        }
    }

    /**
     * Get zero digit for the index or the default 0 digit. The language is used to find the correct zero digits if the zeroDigitIndex
     * is not used directly. If the language is Arabic it is the arab-indian zero, in all other languages the 0 is used.
     * 
     * @param loc the locale
     * @param zeroDigitIndex zero digit index in the {@link #zeroDigits} array
     * @return the char representing the zero digit
     */
    private static char zeroDigitOrDefault( final Locale loc, final int zeroDigitIndex )
    {
        final char zeroDigit = findZeroDigit( loc, zeroDigitIndex );
        return zeroDigit == '\0' ? '0' : zeroDigit;
    }

    /**
     * Get zero digit for the index. The language is used to find the correct zero digits if the zeroDigitIndex
     * is not used directly. If the language is Arabic it is the arab-indian zero, in all other languages '\0' is returned.
     * 
     * @param loc the locale
     * @param zeroDigitIndex zero digit index in the {@link #zeroDigits} array
     * @return the char representing the zero digit or '\0' if none
     */
    private static char findZeroDigit( final Locale loc, final int zeroDigitIndex )
    {
        // An index within the table wins. A negative or too large index falls back to the locale
        // language.
        if( zeroDigitIndex >= 0 && zeroDigitIndex < zeroDigits.length )
        {
            return zeroDigits[zeroDigitIndex];
        }
        if( "ar".equals(loc.getLanguage()) )
        {
            return zeroDigits[1];
        }
        return '\0';
    }

    /**
     * Append padded the int value
     * 
     * @param buffer into which to append
     * @param value to print in the buffer
     * @param width count of the lowest digits to print; if 0 the digit count of the value is used
     * @param zeroDigit zero digit on which the printed digits are based
     * @return the buffer for chaining 
     */
    static StringBuffer appendPadded( StringBuffer buffer, int value, int width, char zeroDigit )
    {
        // When width is 0 or less, it is set to the digit count of value. For example, 305 gives 3
        // and 0 gives 1.
        if( width <= 0 )
        {
            int newWidth = width;
            int j = value;
            do
            {
                newWidth++;
            }
            while( ( j /= 10 ) > 0 );
            width = newWidth;
        }
        // Only the lowest width digits are printed. For example, 7 with width 2 gives "07", and
        // 123 with width 2 gives "23".
        int weight = 1;
        for( int i = 1; i < width; i++ )
        {
            weight *= 10;
        }
        for( int i = 0; i < width; i++ )
        {
            // Each digit is added to the zero char. This relies on every script in the table
            // encoding 0 to 9 consecutively.
            buffer.append( ( char )( value / weight % 10 + zeroDigit ) );
            weight /= 10;
        }
        return buffer;
    }

}
