package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.lang.reflect.Method;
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
 * Creates date, time and number formats and copies properties between report elements.
 */
public class FormatFactory {

    /**
     * Zero digits selectable by index; index 1 is also the default for an arabic locale when the
     * index is out of range.
     */
    private static final char[] zeroDigits = { '0', // 48 DIGIT ZERO
            '\u0660', // 1632 ARABIC-INDIC DIGIT ZERO
            '\u06F0', // 1776 EXTENDED ARABIC-INDIC DIGIT ZERO
            '\u0966', // 2406 DEVANAGARI DIGIT ZERO
            '\u09E6', // 2534 BENGALI DIGIT ZERO
            '\u0A66', // 2662 GURMUKHI DIGIT ZERO
            '\u0AE6', // 2790 GUJARATI DIGIT ZERO
            '\u0B66', // 2918 ORIYA DIGIT ZERO
            '\u0BE6', // 3046 TAMIL DIGIT ZERO
            '\u0C66', // 3174 TELUGU DIGIT ZERO
            '\u0CE6', // 3302 KANNADA DIGIT ZERO
            '\u0D66', // 3430 MALAYALAM DIGIT ZERO
            '\u0E50', // 3664 THAI DIGIT ZERO
            '\u0ED0', // 3792 LAO DIGIT ZERO
            '\u0F20', // 3872 TIBETAN DIGIT ZERO
            '\u1040', // 4160 MYANMAR DIGIT ZERO
            '0', // Ethiopic has no digit zero, so Latin digits are used
            '\u17E0', // 6016 KHMER DIGIT ZERO
            '\u1810', // 6160 MONGOLIAN DIGIT ZERO
    };

    /**
     * Create a date format. The date styles 0, 1 and 3 use a predefined format of the locale, all other values
     * create a custom format from the given settings.
     * 
     * @param locale the locale of the format
     * @param windowsDefaultType the windows default type
     * @param dayOfWeekType the day of week type
     * @param prefixType the prefix type
     * @param firstType the type of the first part
     * @param secondType the type of the second part
     * @param dateStyle the date style
     * @param suffixType the suffix type
     * @param hourMinuteType the hour minute type
     * @param dayOfWeekSeperator the day of week separator
     * @param prefixSeperator the prefix separator
     * @param firstSeperator the first separator
     * @param secondSeperator the second separator
     * @param suffixSeperator the suffix separator
     * @param timeSeperator the time separator
     * @param dateTimeSeperator the date time separator
     * @param zeroDigitIndex index of the digit used for 0
     * @param timeZone use this timeZone for new DateFormat
     * @return the new format
     */
    public static DateFormat createDateFormat( Locale locale, int windowsDefaultType, int dayOfWeekType,
                                               int prefixType, int firstType, int secondType, int dateStyle,
                                               int suffixType, int hourMinuteType, String dayOfWeekSeperator,
                                               String prefixSeperator, String firstSeperator, String secondSeperator,
                                               String suffixSeperator, int timeSeperator, int dateTimeSeperator,
                                               int zeroDigitIndex, TimeZone timeZone )
    {
        DateFormat df;
        switch( dateStyle )
        {
            // Styles 0, 1 and 3 use the locale's FULL, SHORT and MEDIUM formats; any other style
            // builds a custom format.
            case 0:
                df = java.text.DateFormat.getDateInstance( java.text.DateFormat.FULL, locale );
                break;
            case 1:
                df = java.text.DateFormat.getDateInstance( java.text.DateFormat.SHORT, locale );
                break;
            case 3:
                df = java.text.DateFormat.getDateInstance( java.text.DateFormat.MEDIUM, locale );
                break;
            default:
                df =
                        new CustomDateFormat( windowsDefaultType, dayOfWeekType, prefixType, firstType, secondType,
                                       suffixType, hourMinuteType, dayOfWeekSeperator, prefixSeperator,
                                       firstSeperator, secondSeperator, suffixSeperator, timeSeperator,
                                       dateTimeSeperator, locale, zeroDigitOrDefault( locale, zeroDigitIndex ) );
                break;
        }
        // Applied after creation so predefined and custom formats both get the selected digits.
        applyZeroDigit( df.getNumberFormat(), locale, zeroDigitIndex );
        // A null time zone keeps the format's default time zone.
        if( timeZone != null )
        {
            df.setTimeZone( timeZone );
        }
        return df;
    }

    /**
     * Create a time format. The time style 2 creates a custom format from the given settings, all other values use
     * a predefined format of the locale.
     * 
     * @param locale the locale of the format
     * @param timeStyle the time style
     * @param hourFormat the hour format
     * @param minuteFormat the minute format
     * @param secondFormat the second format
     * @param MultiHourMinute the hour minute setting
     * @param amPmFormat the am/pm format
     * @param hourMinuteSeperator the hour minute separator
     * @param minuteSecondSeperator the minute second separator
     * @param prefixSeperator the prefix separator
     * @param suffixSeperator the suffix separator
     * @param zeroDigitIndex index of the digit used for 0
     * @param timeZone use this timeZone for new DateFormat
     * @return the new format
     */
    public static DateFormat createTimeFormat( Locale locale, int timeStyle, int hourFormat, int minuteFormat,
                                               int secondFormat, int MultiHourMinute, int amPmFormat,
                                               String hourMinuteSeperator, String minuteSecondSeperator,
                                               String prefixSeperator, String suffixSeperator, int zeroDigitIndex,
                                               TimeZone timeZone )
    {
        DateFormat df;
        switch( timeStyle )
        {
            case 0:
                df = java.text.DateFormat.getTimeInstance( java.text.DateFormat.LONG, locale );
                break;
            case 1:
                df = java.text.DateFormat.getTimeInstance( java.text.DateFormat.SHORT, locale );
                break;
            // Only style 2 is custom; style 0 maps to LONG, 1 to SHORT and every other value to
            // MEDIUM.
            case 2:
                df =
                        new CustomTimeFormat( hourFormat, minuteFormat, secondFormat, MultiHourMinute, amPmFormat,
                                       hourMinuteSeperator, minuteSecondSeperator, prefixSeperator, suffixSeperator,
                                       zeroDigitOrDefault( locale, zeroDigitIndex ) );
                break;
            default:
                df = java.text.DateFormat.getTimeInstance( java.text.DateFormat.MEDIUM, locale );
                break;
        }
        applyZeroDigit( df.getNumberFormat(), locale, zeroDigitIndex );
        if( timeZone != null )
        {
            df.setTimeZone( timeZone );
        }
        return df;
    }

    /**
     * Create a number format. The number format 2 creates a custom format from the given settings, all other
     * values use a predefined format of the locale.
     * 
     * @param locale the locale of the format
     * @param numberFormat the number format type
     * @param reverseSignForDisplay reverse the sign for display
     * @param decimalSeperatorsSymbol the decimal separator setting
     * @param useThousandSeperators use thousand separators
     * @param negativeBrackets show negative values in brackets
     * @param decimalDigits the count of decimal digits
     * @param negativeNumberSignSymbolPosition position of the sign for negative values
     * @param positiveNumberSignSymbolPosition position of the sign for positive values
     * @param symbolPosition the currency symbol setting, 0 for none
     * @param useSystemDefaultFormat use the system default format
     * @param currencySymbolFormat the currency symbol format
     * @param thousandSeperatorsSymbol the thousand separator symbol
     * @param decimalSeperatorsSymbol2 the decimal separator symbol
     * @param negativeFormat the format for negative values
     * @param positiveFormat the format for positive values
     * @param noSymbolFormat not used
     * @param customCurrencySymbol the custom currency symbol
     * @param useLocaleDigits use the digits of the locale
     * @param zeroDigitIndex index of the digit used for 0
     * @return the new format
     */
    public static Format createNumberFormat( Locale locale, int numberFormat, boolean reverseSignForDisplay,
                                             int decimalSeperatorsSymbol, boolean useThousandSeperators,
                                             boolean negativeBrackets, int decimalDigits,
                                             int negativeNumberSignSymbolPosition, int positiveNumberSignSymbolPosition,
                                             int symbolPosition, boolean useSystemDefaultFormat,
                                             int currencySymbolFormat, String thousandSeperatorsSymbol,
                                             String decimalSeperatorsSymbol2, String negativeFormat,
                                             String positiveFormat, int noSymbolFormat,
                                             String customCurrencySymbol, boolean useLocaleDigits, int zeroDigitIndex )
    {
        switch( numberFormat )
        {
            case 2:
                return new CustomNumberFormat( reverseSignForDisplay, decimalSeperatorsSymbol, useThousandSeperators,
                                          negativeBrackets, decimalDigits, negativeNumberSignSymbolPosition,
                                          positiveNumberSignSymbolPosition, symbolPosition, useSystemDefaultFormat,
                                          currencySymbolFormat, thousandSeperatorsSymbol, decimalSeperatorsSymbol2,
                                          negativeFormat, positiveFormat, customCurrencySymbol, useLocaleDigits,
                                          zeroDigitOrDefault( locale, zeroDigitIndex ) );

            default:

                // Number format 2 is returned above, so this branch handles all other types.
                NumberFormat nf;
                // with a currency symbol all formats except 3 and 5 become a currency format
                if( symbolPosition != 0 )
                {
                    // Integer (3) and percent (5) formats keep their type even with a currency
                    // symbol.
                    if( numberFormat != 3 && numberFormat != 5 )
                    {
                        numberFormat = 6;
                    }
                }
                switch( numberFormat )
                {
                    case 3:
                        nf = NumberFormat.getIntegerInstance( locale );
                        break;
                    case 4:
                        nf = NumberFormat.getNumberInstance( locale );
                        nf.setMinimumFractionDigits( decimalDigits );
                        nf.setMaximumFractionDigits( decimalDigits );
                        break;
                    case 5:
                        nf = NumberFormat.getPercentInstance( locale );
                        nf.setMinimumFractionDigits( decimalDigits );
                        nf.setMaximumFractionDigits( decimalDigits );
                        break;
                    case 6:
                        nf = NumberFormat.getCurrencyInstance( locale );
                        if( symbolPosition != 0 )
                        {
                            nf.setMinimumFractionDigits( decimalDigits );
                            nf.setMaximumFractionDigits( decimalDigits );
                        }
                        else
                        {
                            // Without a currency symbol a plain number format is used, with
                            // fraction digits taken from the locale's currency.
                            NumberFormat nf2 = NumberFormat.getNumberInstance( locale );
                            Currency currencyInstance = nf.getCurrency();
                            if( currencyInstance != null )
                            {
                                // Two decimal digits count as the default and are replaced by the
                                // currency's own default, e.g. 0 digits for a currency without
                                // minor units.
                                if( decimalDigits == 2 )
                                {
                                    int defaultFraction = currencyInstance.getDefaultFractionDigits();
                                    // A currency without a defined fraction count reports -1; two
                                    // digits are used instead.
                                    if( defaultFraction == -1 )
                                    {
                                        defaultFraction = 2;
                                    }
                                    int minFraction = nf.getMinimumFractionDigits();
                                    if( minFraction == nf.getMaximumFractionDigits() )
                                    {
                                        nf2.setMinimumFractionDigits( defaultFraction );
                                        nf2.setMaximumFractionDigits( defaultFraction );
                                    }
                                    else
                                    {
                                        // A currency format with a fraction range keeps its lower
                                        // bound, capped at the currency default.
                                        nf2.setMinimumFractionDigits( Math.min( defaultFraction, minFraction ) );
                                        nf2.setMaximumFractionDigits( defaultFraction );
                                    }
                                }
                                else
                                {
                                    nf2.setMinimumFractionDigits( decimalDigits );
                                    nf2.setMaximumFractionDigits( decimalDigits );
                                }
                                nf = nf2;
                            }
                            else
                            {
                                // Without a currency the currency format itself is kept with fixed
                                // two digits.
                                nf.setMinimumFractionDigits( 2 );
                                nf.setMaximumFractionDigits( 2 );
                            }
                            break;
                        }
                        break;
                    default:
                        nf = NumberFormat.getNumberInstance( locale );
                        break;
                }
                applyZeroDigit( nf, locale, zeroDigitIndex );
                return nf;
        }
    }

    /**
     * Set the zero digit of the given format.
     * 
     * @param nf the format, can be null
     * @param locale the locale of the format
     * @param zeroDigitIndex index of the digit used for 0; out of range uses the arabic digits for an arabic locale
     *            and otherwise keeps the format unchanged
     */
    public static void applyZeroDigit( NumberFormat nf, Locale locale, int zeroDigitIndex )
    {
        if( nf == null )
        {
            return;
        }
        char zeroDigit = findZeroDigit( locale, zeroDigitIndex );
        // A zero result means no digit was selected, and the format keeps its own digits.
        if( zeroDigit != 0 )
        {
            // This cast assumes the format is a DecimalFormat.
            DecimalFormat df = (DecimalFormat)nf;
            DecimalFormatSymbols dfSymbols = df.getDecimalFormatSymbols();
            // The symbols are only set again when the digit actually changes.
            if( zeroDigit != dfSymbols.getZeroDigit() )
            {
                dfSymbols.setZeroDigit( zeroDigit );
                df.setDecimalFormatSymbols( dfSymbols );
            }
        }
    }

    private static char zeroDigitOrDefault( Locale locale, int zeroDigitIndex )
    {
        char result = findZeroDigit( locale, zeroDigitIndex );
        // Custom formats always need a digit, so ASCII '0' is the fallback.
        if( result == 0 )
        {
            result = '0';
        }
        return result;
    }

    private static char findZeroDigit( Locale locale, int zeroDigitIndex )
    {
        // An out of range index selects the arabic digit only for an arabic locale, otherwise 0
        // meaning "no change".
        if( zeroDigitIndex < 0 || zeroDigitIndex >= zeroDigits.length )
        {
            if( "ar".equals( locale.getLanguage() ) )
            {
                return zeroDigits[1];
            }
        }
        else
        {
            return zeroDigits[zeroDigitIndex];
        }
        return 0;
    }

    /**
     * Append the value with the given count of digits, using the given digit for 0.
     * 
     * @param buffer the buffer to append to
     * @param value the value to append
     * @param minimumDigits the count of digits; if not positive it is increased by the count of digits of the value
     * @param zeroDigit digit used for 0
     * @return buffer itself
     */
    static StringBuffer appendPaddedDigits( StringBuffer buffer, int value, int minimumDigits, char zeroDigit )
    {
        // A non positive count is raised by the digit count of the value, e.g. 0 and 123 gives 3,
        // -1 and 123 gives 2.
        if( minimumDigits <= 0 )
        {
            int v = value;
            do
            {
                minimumDigits++;
                v /= 10;
            }
            while( v > 0 );
        }

        // offsetDigit starts at 10^(minimumDigits-1), e.g. 100 for three digits.
        int offsetDigit = 1;
        for( int d = 1; d < minimumDigits; d++ )
        {
            offsetDigit *= 10;
        }
        for( int d = 0; d < minimumDigits; d++, offsetDigit /= 10 )
        {
            // Each digit is added to the zero digit, so a non ASCII zero gives digits of the same
            // script, e.g. 7 with 3 digits gives "007".
            buffer.append( (char)( zeroDigit + ( value / offsetDigit ) % 10 ) );
        }
        return buffer;
    }

    /**
     * Apply properties we can handle from the given object / add
     * 
     * @param source object who has properties for configurate the text element (multiple border, color etc)
     * @param textElement the {@link Element} which should get the properties
     * @param excludedMethods method names of the source which should not be used for applying properties
     */
    public static void applyPropertiesToElement( Object source, Element textElement, HashSet<String> excludedMethods )
    {
        Method[] methods = source.getClass().getMethods();

        Class<?> targetClass = textElement.getClass();
        for( int i = 0; i < methods.length; i++ )
        {
            Method method = methods[i];
            String simpleName = method.getName();
            // reflect over getters of the source
            String targetName;
            // Only getters and boolean "is" methods are transferred; the property name is the rest
            // of the method name.
            if( simpleName.startsWith( "get" ) )
            {
                targetName = simpleName.substring( "get".length() );
            }
            else if( simpleName.startsWith( "is" ) )
            {
                targetName = simpleName.substring( "is".length() );
            }
            else
            {
                //skip other methods
                continue;
            }

            // A missing setter or a failing call skips just this property; the other properties
            // are still copied.
            try
            {
                if( isExcludedMethod( source, method, excludedMethods ) )
                {
                    continue;
                }
                // looking for the corresponding setter in the target
                Method m =
                        targetClass.getMethod( "set" + targetName, new Class[] { method.getReturnType() } );
                // Invoke the getter for the object
                Object result = method.invoke( source );
                // Support Formulas that are located in other engine
                if( result instanceof FormulaField )
                {
                    // A formula of another engine is recreated in the target engine; on failure
                    // null is set.
                    result = createFormulaField( (FormulaField)result, textElement.getEngine() );
                }
                // invoke the setter for the field
                m.invoke( textElement, new Object[] { result } );
            }
            catch( Exception e )
            {
                // ignore all transfer errors
            }
        }
    }

    /**
     * Copy a formulaField to another engine.
     * 
     * @param field the fielddefinition to copy
     * @param engine the target of the copy action
     * @return the created new field or null on error.
     */
    private static Object createFormulaField( FormulaField field, Engine engine )
    {
        FormulaField newField = null;
        try
        {
            newField =
                    engine.getFields().addFormulaField( field.getName(), field.getFormula(), field.getFormulaType() );
        }
        catch( Exception e )
        {
            // Errors are logged and null returned instead of thrown, so the property copy
            // continues.
            BaseUtils.error( "Error by creating formula" + field.getName() );
            BaseUtils.printStackTrace( e );
        }
        return newField;
    }

    private static boolean isExcludedMethod( Object source, Method method, HashSet<String> excludedMethods )
    {
        // check excluded methods
        String name = method.getName();
        // The fixed list is checked first, then the caller's list, which may be null.
        if( excludedPropertyNames.contains( name ) )
        {
            return true;
        }
        if( excludedMethods != null && excludedMethods.contains( name ) )
        {
            return true;
        }
        // exclude unset line spacing values
        if( name.equals( "getLineSpacingRelative" ) )
        {
            try
            {
                // -Double.MAX_VALUE marks an unset relative line spacing, which is not copied.
                double property = (Double)method.invoke( source );
                if( property != -Double.MAX_VALUE )
                {
                    return false;
                }
                return true;
            }
            catch( Exception e1 )
            {
                return false;
            }
        }

        if( name.equals( "getLineSpacingAbsolute" ) )
        {
            try
            {
                // Integer.MIN_VALUE marks an unset absolute line spacing, which is not copied.
                int property = (Integer)method.invoke( source );
                if( property != Integer.MIN_VALUE )
                {
                    return false;
                }
                return true;
            }
            catch( Exception e1 )
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Getters that are never copied, among them position, size, text, structure and engine
     * references.
     */
    private static final HashSet<String> excludedPropertyNames = new HashSet<String>();

    static
    {
        excludedPropertyNames.add( "getDateWindowsDefaultType" );
        excludedPropertyNames.add( "getDayOfWeekSeperator" );
        excludedPropertyNames.add( "getDatePrefixSeperator" );
        excludedPropertyNames.add( "getDateFirstSeperator" );
        excludedPropertyNames.add( "getDateSecondSeperator" );
        excludedPropertyNames.add( "getDateSuffixSeperator" );
        excludedPropertyNames.add( "getHourMinuteSeperator" );
        excludedPropertyNames.add( "getMinuteSecondSeperator" );
        excludedPropertyNames.add( "getDateTimeSeperator" );
        excludedPropertyNames.add( "getDecimalSeperatorsSymbol" );
        excludedPropertyNames.add( "getReverseSignForDisplay" );
        excludedPropertyNames.add( "getUseThousandSeperators" );
        excludedPropertyNames.add( "getThousandSeperatorsSymbol" );
        excludedPropertyNames.add( "getLineSpacing" );
        excludedPropertyNames.add( "getUseSystemDefaultFormat" );

        excludedPropertyNames.add( "getUnderline" );
        excludedPropertyNames.add( "getEndSection" );
        excludedPropertyNames.add( "getX2" );
        excludedPropertyNames.add( "getY2" );
        excludedPropertyNames.add( "getX" );
        excludedPropertyNames.add( "getY" );
        excludedPropertyNames.add( "getWidth" );
        excludedPropertyNames.add( "getHeight" );
        excludedPropertyNames.add( "getText" );
        excludedPropertyNames.add( "getField" );
        excludedPropertyNames.add( "getRealReferencedObjectCount" );
        excludedPropertyNames.add( "getReferencedObjectCount" );
        excludedPropertyNames.add( "getReferencedObjects" );
        excludedPropertyNames.add( "getType" );
        excludedPropertyNames.add( "getTypeAsString" );
        excludedPropertyNames.add( "isInCrossTab" );
        excludedPropertyNames.add( "getHyperlinkType" );
        excludedPropertyNames.add( "getPropertyFormulas" );
        excludedPropertyNames.add( "getEngine" );
        excludedPropertyNames.add( "getParent" );
        excludedPropertyNames.add( "getParentParagraph" );
        excludedPropertyNames.add( "getPartCount" );
        excludedPropertyNames.add( "getPart" );
        excludedPropertyNames.add( "getClass" );
        excludedPropertyNames.add( "isDOMParser" );
    }

}
