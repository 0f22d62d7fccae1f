package com.inet.report.formula;

import com.inet.error.ErrorCode;
import com.inet.lib.util.LocaleUtils;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.ast.BinaryNode;
import com.inet.report.formula.ast.DateConverter;
import com.inet.report.formula.ast.Node2;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.summary.ArrayOperator;

import java.io.Serializable;
import java.sql.Time;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper for functions on data and strings
 */
public class FormulaValueHelper implements Serializable, Comparator<Object>
{
    /**
     * The kind of a type mismatch with its message key.
     */
    public enum TypeMismatchKind
    {
        function( "TypeMissmatchFuntion" ), operation( "TypeMissmatchOperation" ), array( "TypeMissmatchArray" );

        private final String messageKey;

        private TypeMismatchKind( String messageKey )
        {
            this.messageKey = messageKey;
        }

        public String getMessageKey()
        {
            return messageKey;
        }
    }

    private static final ConcurrentHashMap<Locale, RuleBasedCollator> COLLATOR_CACHE = new ConcurrentHashMap<>();

    //An instance with Collator.SECONDARY-collator for US locale
    private static final ThreadLocal<RuleBasedCollator> lenientCollator = ThreadLocal.withInitial( () -> {
        RuleBasedCollator c = getCollator( Locale.US );
        c.setStrength( Collator.SECONDARY );
        return c;
    } );

    //An instance with strong Collator.TERTIARY-collator for US locale
    private static final ThreadLocal<RuleBasedCollator> strictCollator = ThreadLocal.withInitial( () -> {
        RuleBasedCollator c = getCollator( Locale.US );
        c.setStrength( Collator.TERTIARY );
        return c;
    } );

    private final FormulaContext context;

    private ArrayOperator summaryHelper;

    /**
     * Creates a new Value helper with the given evaluation context.
     * 
     * @param context The evaluation context to use.
     */
    public FormulaValueHelper( FormulaContext context )
    {
        this.context = context;
    }

    /**
     * Returns the lenient collator for US locale of the current thread.
     *
     * @return a collator for US locale.
     */
    public static RuleBasedCollator getLenientCollator()
    {
        return lenientCollator.get();
    }

    /**
     * Create a collator for specified locale. If the rules for the locale can not be parsed, the collator for US locale
     * is returned.
     * 
     * @param locale the locale on which the Collator is used for
     * @return a copy of the cached RuleBasedCollator for the locale
     */
    public static RuleBasedCollator getCollator( Locale locale )
    {
        RuleBasedCollator rbc = COLLATOR_CACHE.get( locale );
        if( rbc == null )
        {
            String rule = ( (RuleBasedCollator)Collator.getInstance( locale ) ).getRules()
                + "&\u00af<' ';'\u00a0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200a';'\u3000';'\ufeff'"
                + ";'\r';'\t';'\n';'\f';'\u000b'"
                + "<'-';'\u00ad';'\u2010';'\u2011';'\u2012';'\u2013';'\u2014';'\u2015';'\u2212'"
                + "<','";
            try
            {
                rbc = new RuleBasedCollator( rule );
                COLLATOR_CACHE.put( locale, rbc );
            }
            catch( ParseException ex )
            {
                if( Locale.US.equals( locale ) )
                {
                    ErrorCode.throwAny( ex );
                }
                return getCollator( Locale.US );
            }
        }
        return (RuleBasedCollator)rbc.clone();
    }

    private static final String trimTrailingSpaces( String x )
    {
        int length = x.length();
        while( length > 0 && x.charAt( length - 1 ) == ' ' )
        {
            length--;
        }
        return x.substring( 0, length );
    }

    /**
     * Compares the two input objects for ordering.
     *
     * @param aO1 the first object to be compared
     * @param aO2 the second object to be compared
     * @return a negative integer if o1 comes before o2, a positive integer if
     *         o2 comes before o1 or 0 if both are equal
     */
    public static final int compareValues( Object aO1, Object aO2 )
    {
        return compareValuesInternal( aO1, aO2, null, false );
    }

    /**
     * Compares the two input objects for ordering.
     *
     * @param aO1 the first object to be compared
     * @param aO2 the second object to be compared
     * @return a negative integer if o1 comes before o2, a positive integer if
     *         o2 comes before o1 or 0 if both are equal
     */
    public final int compareWithContext( Object aO1, Object aO2 )
    {
        return compareValuesInternal( aO1, aO2, this, false );
    }

    /**
     * Compares the two input objects for ordering under the condition, that is, useMatchCase is true then the case
     * sensitivity is applied.
     * 
     * @param aO1
     * @param aO2
     * @param aUseMatchCase if true then the String compare method is case sensitive, else case insensitive
     * @return a negative integer if o1 comes before o2, a positive integer if
     *         o2 comes before o1 or 0 if both are equal
     */
    public final int compareValuesWithCase( Object aO1, Object aO2, boolean aUseMatchCase )
    {
        return compareValuesInternal( aO1, aO2, this, aUseMatchCase );
    }

    /**
     * Compares the two input objects for ordering. Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal to,
     * or greater than the second.
     * 
     * If the given argument are java.lang.String then the average java
     * collator comparison for two strings will be used.
     *
     * @param aO1 the first object to be compared
     * @param aO2 the second object to be compared
     * @param aContext
     * @param aUseMatchCase if true then the String compare method is case sensitive, else case insensitive
     * @return a negative integer if o1 comes before o2, a positive integer if
     *         o2 comes before o1 or 0 if both are equal
     */
    private static final int compareValuesInternal( Object aO1, Object aO2, FormulaValueHelper aContext, boolean aUseMatchCase )
    {
        if( aO1 == aO2 )
        {
            return 0;
        }
        if( aO1 == null )
        {
            if( "".equals( aO2 ) )
            {
                // empty strings are sometimes null, we treat them the same
                return 0;
            }
            return -1;
        }
        if( aO2 == null )
        {
            if( "".equals( aO1 ) )
            {
                // empty strings are sometimes null, we treat them the same
                return 0;
            }
            return 1;
        }
        Class<?> class1 = aO1.getClass();
        Class<?> class2 = aO2.getClass();
        if( class1 == String.class )
        {
            String s1 = trimTrailingSpaces( (String)aO1 );
            if( ( aO2 instanceof Object[] ) )
            {
                final Object[] arr = (Object[])aO2;
                if( ( arr[0] instanceof String ) )
                {
                    for( int i = 0; i < arr.length; i++ )
                    {
                        if( s1.equals( trimTrailingSpaces( (String)arr[i] ) ) )
                        {
                            return 0;
                        }
                    }
                }
                return 1;
            }
            if( class2 == String.class )
            {
                String s2 = trimTrailingSpaces( (String)aO2 );
                try
                {
                    if( aUseMatchCase )
                    {
                        return strictCollator.get().compare( s1, s2 );
                    }
                    return lenientCollator.get().compare( s1, s2 );
                }
                catch( Exception ex )
                {
                    // fall back to a simple case insensitive comparison
                    return s1.toLowerCase().compareTo( s2.toLowerCase() );
                }
            }
            throw new ClassCastException( "can not compare string and " + class2 );
        }
        if( class1 == FormulaRange.class )
        {
            Locale numberLocale = aContext != null ? aContext.context.getNumberLocale() : Locale.getDefault();
            final Object compResult = BinaryNode.isInRange( aO2, (FormulaRange)aO1, numberLocale );
            return compResult.equals( Boolean.TRUE ) ? 0 : 1;
        }
        if( class2 == FormulaRange.class )
        {
            Locale numberLocale = aContext != null ? aContext.context.getNumberLocale() : Locale.getDefault();
            final Object compResult = BinaryNode.isInRange( aO1, (FormulaRange)aO2, numberLocale );
            return compResult.equals( Boolean.TRUE ) ? 0 : 1;
        }
        if( ( class1 == Time.class ) && ( class2 == Time.class ) )
        {
            try
            {
                return (int)Math.signum( BinaryNode.timeDifference( (Time)aO1, (Time)aO2 ) );
            }
            catch( Exception ex )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( ex );
                }
                return 1;
            }
        }
        if( ( aO1 instanceof Comparable ) && ( class1 == class2 ) )
        {
            return ( (Comparable<Object>)aO1 ).compareTo( aO2 );
        }
        if( aO1 instanceof Number )
        {
            // Number comparisons are made as double's
            double value1 = ( (Number)aO1 ).doubleValue();
            if( aO2 instanceof Number )
            {
                double value2 = ( (Number)aO2 ).doubleValue();
                if( value1 < value2 )
                {
                    return -1;
                }
                if( value1 > value2 )
                {
                    return 1;
                }
                return 0;
            }
            throw new ClassCastException( "Type error: trying to compare a number to a " + class2 + "." );
        }
        if( aO1 instanceof Date && aO2 instanceof Date )
        {
            long diff = ( (Date)aO1 ).getTime() - ( (Date)aO2 ).getTime();
            if( diff < 0 )
            {
                return -1;
            }
            if( diff > 0 )
            {
                return 1;
            }
            return 0;
        }
        // anything else can only be equal or not equal
        return aO1.equals( aO2 ) ? 0 : 1;
    }

    /**
     * @param aValue the value to convert
     * @return the date value of the input value
     * @throws FormulaException In case of calculation errors
     */
    public final Date toDate( Object aValue ) throws FormulaException
    {
        return DateConverter.toDate( aValue, context.getDateContext() );
    }

    /**
     * @param aValue the value to convert
     * @param isICR use locale specific function, this is only different for date/time
     * @return the given object formatted as a String.
     */
    public String toDisplayString( Object aValue, boolean isICR )
    {
        if( aValue == null )
        {
            return null;
        }
        if( aValue instanceof java.sql.Date )
        {
            return FormatFactory.getDateFormat( context.getLocale() ).format( aValue );
        }
        if( aValue instanceof Time )
        {
            if( isICR )
            {
                return FormatFactory.getIcrTimeFormat( context.getLocale() ).format( aValue );
            }
            return FormatFactory.getTimeFormat( context.getLocale() ).format( aValue );
        }
        if( aValue instanceof Date )
        {
            if( isICR )
            {
                return FormatFactory.getIcrDateTimeFormat( context.getLocale() ).format( aValue );
            }
            return FormatFactory.getDateTimeFormat( context.getLocale() ).format( aValue );
        }
        if( FormulaNumber.isCurrency( aValue ) )
        {
            return FormatFactory.getCurrencyFormat( context.getLocale(), context.getCurrency() ).format( aValue );
        }
        if( aValue instanceof Number )
        {
            // other numbers are formatted with 2 decimal digits
            return formatNumber( (Number)aValue, Integer.valueOf( 2 ) );
        }
        if( aValue instanceof FormulaRange )
        {
            return formatRange( (FormulaRange)aValue );
        }

        if( aValue == Node2.EMPTY_VALUE )
        {
            return new String();
        }

        return aValue.toString();
    }

    /**
     * Returns the text for date ranges like a month, a quarter, a week or a year.
     * 
     * @param aFormulaRange the range to convert
     * @return the formatted text or null
     */
    public String formatDateRangeText( FormulaRange aFormulaRange )
    {
        int type = -1;
        try
        {
            type = aFormulaRange.getValueType( null );
        }
        catch( ReportException e1 )
        {
            BaseUtils.printStackTrace( e1 );
        }
        // value type of a date range
        if( type == 137 )
        {
            long from = ( (Date)aFormulaRange.getFrom() ).getTime();
            long to = ( (Date)aFormulaRange.getTo() ).getTime();
            Calendar calFrom = FormatFactory.getCalendar( context.getNumberLocale() );
            calFrom.setTimeInMillis( from );
            if( !aFormulaRange.isLowLimitIncluded() )
            {
                calFrom.add( Calendar.DAY_OF_MONTH, 1 ); // if ]from;*[ then from = from + 1 (from is start)
            }
            Calendar calTo = Calendar.getInstance();
            calTo.setTimeInMillis( to );
            if( !aFormulaRange.isHighLimitIncluded() )
            {
                calTo.add( Calendar.DAY_OF_MONTH, -1 ); // if [*;to[ then t = to - 1 (to is end)
            }

            int dayFrom = calFrom.get( Calendar.DATE );
            int weekdayFrom = calFrom.get( Calendar.DAY_OF_WEEK );
            int weekFrom = calFrom.get( Calendar.WEEK_OF_YEAR );
            int monthFrom = calFrom.get( Calendar.MONTH );
            int yearFrom = calFrom.get( Calendar.YEAR );
            int weekTo = calTo.get( Calendar.WEEK_OF_YEAR );
            int monthTo = calTo.get( Calendar.MONTH );
            int yearTo = calTo.get( Calendar.YEAR );

            // special checks for month ranges:
            if( dayFrom == 1 )
            {
                calTo.add( Calendar.DAY_OF_MONTH, 1 );
                if( calTo.get( Calendar.DATE ) == 1 )
                {
                    if( ( monthFrom == monthTo ) && ( yearFrom == yearTo ) )
                    {
                        // February 2008
                        return FormatFactory.getDatePatternFormat( "MMMM yyyy", context.getLocale() ).format( calFrom.getTime() );
                    }
                }
                calTo.add( Calendar.DAY_OF_MONTH, -1 );
            }

            // special checks for quarter ranges:
            if( dayFrom == 1 && ( monthFrom % 3 ) == 0 )
            {
                calTo.add( Calendar.DAY_OF_MONTH, 1 );
                if( calTo.get( Calendar.DATE ) == 1 )
                {
                    if( ( monthFrom + 2 == monthTo ) && ( yearFrom == yearTo ) )
                    {
                        // 2nd Quarter of 2008
                        int quarter = ( monthFrom / 3 ) + 1;
                        String msg = null;
                        switch( quarter )
                        {
                            case 1:
                                msg = "1stQuarterOfYear";
                                break;
                            case 2:
                                msg = "2ndQuarterOfYear";
                                break;
                            case 3:
                                msg = "3rdQuarterOfYear";
                                break;
                            case 4:
                                msg = "4thQuarterOfYear";
                                break;
                        }
                        return Msg.getMsg( context.getLocale(), msg, Integer.toString( yearFrom ) );
                    }
                }
                calTo.add( Calendar.DAY_OF_MONTH, -1 );
            }

            // special checks for week ranges:
            if( ( weekdayFrom == calFrom.getFirstDayOfWeek() ) )
            {
                calTo.add( Calendar.DAY_OF_MONTH, 1 );
                if( ( calTo.get( Calendar.DAY_OF_WEEK ) == calFrom.getFirstDayOfWeek() ) )
                {
                    if( ( weekFrom == weekTo ) )
                    {
                        calTo.add( Calendar.DAY_OF_MONTH, -7 );
                        if( ( calTo.get( Calendar.YEAR ) == yearFrom ) )
                        {
                            if( weekFrom == 1 )
                            {
                                yearFrom = yearTo;
                            }
                            return Msg.getMsg( "CalendarWeekOfYear", weekFrom, yearFrom + "" );
                        }
                    }
                }
                calTo.add( Calendar.DAY_OF_MONTH, -1 );
            }

            // special checks for year ranges:
            if( dayFrom == 1 && monthFrom == 0 && monthTo == 11 && yearTo == yearFrom )
            {
                calTo.add( Calendar.DAY_OF_MONTH, 1 );
                if( calTo.get( Calendar.DATE ) == 1 )
                {
                    return Msg.getMsg( "RangeYear", FormatFactory.getDatePatternFormat( "yyyy", context.getLocale() ).format( calFrom.getTime() ) );
                }
                calTo.add( Calendar.DAY_OF_MONTH, -1 );
            }
        }
        return null;
    }

    /**
     * Formats the given {@link FormulaRange} into a string.<br>
     * This function treats date ranges and value ranges separate<br>
     * Value range output will be: "from [from value] to [to value]" or simply "from [from value]" if unbounded.
     * 
     * @param aRange The range
     */
    public String formatRange( FormulaRange aRange )
    {
        String dateRange = formatDateRangeText( aRange );
        if( dateRange != null )
        {
            return dateRange;
        }
        return joinRange( toDisplayString( aRange.getFrom(), false ), toDisplayString( aRange.getTo(), false ) );
    }

    /**
     * Formats the given number with the given amount of decimal digits.
     * 
     * @param aArgument The number to format
     * @param aDigits The digits to use
     */
    public String formatNumber( Number aArgument, Number aDigits )
    {
        if( aArgument == null )
        {
            return null;
        }
        int digits = aDigits.intValue();
        NumberFormat f = FormatFactory.getNumberFormat( context.getLocale() );
        f.setMaximumFractionDigits( digits );
        f.setMinimumFractionDigits( digits );
        return f.format( aArgument );
    }

    /**
     * Formats the given value with given pattern. The format is based on the pattern syntax used in the
     * {@link SimpleDateFormat} and the {@link NumberFormat}. The formatting is done with the users locale.
     * 
     * @param aArgument The value to convert
     * @param aPattern The pattern to use, not null
     * @see SimpleDateFormat
     * @see NumberFormat
     */
    public String formatWithPattern( Object aArgument, String aPattern )
    {
        if( aArgument == null )
        {
            return null;
        }
        if( aPattern == null )
        {
            return null;
        }

        if( aArgument instanceof java.sql.Date )
        {
            return FormatFactory.getDatePatternFormat( aPattern, context.getLocale() ).format( aArgument );
        }
        if( aArgument instanceof Time )
        {
            return FormatFactory.getTimePatternFormat( aPattern, context.getLocale() ).format( aArgument );
        }
        if( aArgument instanceof Date )
        {
            return FormatFactory.getDateTimePatternFormat( aPattern, context.getLocale() ).format( aArgument );
        }
        if( aArgument instanceof Number )
        {
            try
            {
                return FormatFactory.getNumberPatternFormat( aPattern, context.getNumberLocale() ).format( aArgument );
            }
            catch( Exception e )
            {
                // the pattern could not be used, in this case we return the standard output
                return aArgument.toString();
            }
        }
        if( aArgument instanceof FormulaRange )
        {
            String[] fromAndTo = aPattern.split( "(?i)\\s+to\\s+" );

            FormulaRange range = (FormulaRange)aArgument;
            String from = range.getFrom() != null ? formatWithPattern( range.getFrom(), fromAndTo[0] ) : null;
            String to = range.getTo() != null ? formatWithPattern( range.getTo(), fromAndTo[fromAndTo.length >= 2 ? 1 : 0] ) : null;
            return joinRange( from, to );
        }

        return aArgument.toString();
    }

    /**
     * Formats the given value with given pattern. The format is based on the pattern syntax used in the
     * {@link SimpleDateFormat} and the {@link NumberFormat}. If the given pattern is empty, a specific pattern is used.
     * The formatting is done with the users or the given locale.
     * 
     * @param aArgument The value to convert
     * @param aPattern The pattern to use, not null
     * @param localeDescriptor the newLocale as string to produce the number format
     * @return the formatted string.
     * @throws FormulaException if the given locale is not valid
     * @see SimpleDateFormat
     * @see NumberFormat
     */
    public String formatWithPatternAndLocale( Object aArgument, Object aPattern, Object localeDescriptor ) throws FormulaException
    {
        if( aArgument == null )
        {
            return null;
        }
        if( aPattern == null )
        {
            return null;
        }

        String pattern = aPattern.toString();
        Locale locale = null;
        if( localeDescriptor != null && localeDescriptor.toString().length() > 0 )
        {
            String localeDescriptorString = localeDescriptor.toString();
            String error = LocaleUtils.checkLocaleString( localeDescriptorString );
            if( error != null )
            {
                throw FormulaException.create( ReportErrorCode.ArithmeticException, null, error );
            }
            locale = LocaleUtils.valueOf( localeDescriptorString );
        }

        if( aArgument instanceof java.sql.Date )
        {
            locale = ( locale != null ) ? locale : context.getLocale();
            if( pattern.length() > 0 )
            {
                return FormatFactory.getDatePatternFormat( pattern, locale ).format( aArgument );
            }
            return FormatFactory.getDateFormat( locale ).format( aArgument );
        }
        if( aArgument instanceof Time )
        {
            locale = ( locale != null ) ? locale : context.getLocale();
            if( pattern.length() > 0 )
            {
                return FormatFactory.getTimePatternFormat( pattern, locale ).format( aArgument );
            }
            return FormatFactory.getTimeFormat( locale ).format( aArgument );
        }
        if( aArgument instanceof Date )
        {
            locale = ( locale != null ) ? locale : context.getLocale();
            if( pattern.length() > 0 )
            {
                return FormatFactory.getDateTimePatternFormat( pattern, locale ).format( aArgument );
            }
            return FormatFactory.getDateTimeFormat( locale ).format( aArgument );
        }
        if( FormulaNumber.isCurrency( aArgument ) )
        {
            Locale currencyLocale = ( locale != null ) ? locale : context.getLocale();
            if( pattern.length() == 0 )
            {
                return FormatFactory.getCurrencyFormat( currencyLocale, context.getCurrency() ).format( aArgument );
            }
        }
        if( aArgument instanceof Number )
        {
            locale = ( locale != null ) ? locale : context.getNumberLocale();
            try
            {
                if( pattern.length() > 0 )
                {
                    return FormatFactory.getNumberPatternFormat( pattern, locale ).format( aArgument );
                }
                NumberFormat f = FormatFactory.getNumberFormat( locale );
                f.setMaximumFractionDigits( 2 );
                f.setMinimumFractionDigits( 2 );
                return f.format( aArgument );
            }
            catch( Exception e )
            {
                // the pattern could not be used, in this case we return the standard output
                return aArgument.toString();
            }
        }
        if( aArgument instanceof FormulaRange )
        {
            String[] fromAndTo = pattern.split( "(?i)\\s+to\\s+" );

            FormulaRange range = (FormulaRange)aArgument;
            String from = range.getFrom() != null ? formatWithPatternAndLocale( range.getFrom(), fromAndTo[0], localeDescriptor ) : null;
            String to = range.getTo() != null ? formatWithPatternAndLocale( range.getTo(), fromAndTo[fromAndTo.length >= 2 ? 1 : 0], localeDescriptor ) : null;
            return joinRange( from, to );
        }

        return aArgument.toString();
    }

    private String joinRange( String aFrom, String aTo )
    {
        if( aTo != null )
        {
            return ( ( aFrom != null ) ? aFrom + " " : "" ) + Msg.getMsg( "to" ).toLowerCase() + " " + aTo;
        }
        return Msg.getMsg( "from" ).toLowerCase() + " " + aFrom;
    }

    /**
     * Replace all in the given string.
     * 
     * @param aTarget The string to modify
     * @param aSearch The search string
     * @param aReplace The replace string
     * @param aOffset The search offset
     * @param aCount The maximum replace count
     * @return The new string
     * @see #replaceText(Object, Object, Object, Object, Object, Object)
     */
    static final Object replaceText( Object aTarget, Object aSearch, Object aReplace, Object aOffset, Object aCount )
    {
        return replaceText( aTarget, aSearch, aReplace, aOffset, aCount, null );
    }

    /**
     * Replace all in the given string.
     * 
     * @param aTarget The string to modify
     * @param aSearch The search string
     * @param aReplace The replace string
     * @param aOffset The search offset
     * @param aCount The maximum replace count
     * @param aIgnoreCase compare ignoring case
     * @return The new string
     */
    public static final Object replaceText( Object aTarget, Object aSearch, Object aReplace, Object aOffset, Object aCount, Object aIgnoreCase )
    {
        if( ( aTarget == null ) || ( aSearch == null ) || ( aReplace == null ) )
        {
            return null;
        }
        if( !( aTarget instanceof String && aSearch instanceof String && aReplace instanceof String ) )
        {
            throw new ArithmeticException( "Replace: Strings are required here: " + aTarget + " " + aSearch + " " + aReplace );
        }

        final boolean ignoreCase;
        if( aIgnoreCase == null || !( aIgnoreCase instanceof Number ) )
        {
            ignoreCase = false;
        }
        else
        {
            ignoreCase = ( (Number)aIgnoreCase ).intValue() != 0;
        }

        // String Replace( source, what, by, optional start, optional numReplacements)
        // source [String] String to be modified.
        // what [String] String to be replaced.
        // by [String] String to replace with.
        // start [Number] Starting position in source. Default = 1.
        // numReplacements [Number] Number of replacements to make. Default = -1
        // [String] Returns a copy of source with all the occurrences of what substituted by by,
        // starting at start.

        int start = 1;
        if( aOffset instanceof Number )
        {
            start = ( (Number)aOffset ).intValue();
            if( start <= 0 )
            {
                start = 1;
            }
            if( start > ( (String)aTarget ).length() )
            {
                start = ( (String)aTarget ).length();
            }
        }
        int count = -1;
        if( aCount instanceof Number )
        {
            count = ( (Number)aCount ).intValue();
            if( ( count == 0 ) && ( start == 1 ) )
            {
                return aTarget;
            }
            if( count < -1 )
            {
                count = -1;
            }
        }

        String target;
        try
        {
            target = ( (String)aTarget ).substring( start - 1 );
        }
        catch( StringIndexOutOfBoundsException exc )
        {
            return aTarget;
        }

        if( count == 0 )
        {
            return target;
        }

        final String search = (String)aSearch;
        final String replace = (String)aReplace;

        if( search.length() == 0 )
        {
            // nothing to search for
            return target;
        }

        int position = 1;
        int searchLength = search.length();
        StringBuilder strbuff = new StringBuilder();
        int controlcounter = 0;
        while( count != 0 )
        {
            int index;
            if( !ignoreCase )
            {
                index = target.indexOf( search, position - 1 ) + 1;
            }
            else
            {
                index = ( target.toLowerCase() ).indexOf( search.toLowerCase(), position - 1 ) + 1;
            }
            if( index != 0 )
            {
                strbuff.append( target.substring( position - 1, index - 1 ) ).append( replace );
                position = index + searchLength;
                count--;
            }
            else if( controlcounter == 0 )
            {
                return target;
            }
            controlcounter++;
            if( index != 0 && count != 0 )
            {
                continue;
            }
            try
            {
                // add the rest of the String if available
                strbuff.append( target.substring( position - 1 ) );
            }
            catch( StringIndexOutOfBoundsException exc )
            {
                // ignore
            }
            break;
        }
        return strbuff.toString();
    }

    /**
     * Applies the given operation to the items of two arrays.
     *
     * @param aComparisonType the operation to be applied
     * @param aFirstArray the value array
     * @param aSecondValueArray the second value array
     * @param aHorizontal the orientation of the arrays
     * @return the result of the operation
     */
    public Object evaluateArrayOp( int aComparisonType, Object[] aFirstArray, Object[] aSecondValueArray, int aHorizontal )
    {
        return evaluateArrayOpRange( aComparisonType, aFirstArray, aSecondValueArray, 0, ( aFirstArray != null ) ? aFirstArray.length : 0, aHorizontal );
    }

    /**
     * @see #evaluateArrayOp(int, Object[], Object[], int)
     */
    public Object evaluateArrayOpRange( int aComparisonType, Object[] aFirstArray, Object[] aSecondValueArray, int aFirstIndex, int aEndIndex, int aHorizontal )
    {
        return getSummaryHelper().evaluate( aComparisonType, aFirstArray, aSecondValueArray, aFirstIndex, aEndIndex, aHorizontal );
    }

    private ArrayOperator getSummaryHelper()
    {
        if( summaryHelper == null )
        {
            summaryHelper = new ArrayOperator();
        }
        return summaryHelper;
    }

    /**
     * @see Comparator#compare(Object, Object)
     */
    @Override
    public int compare( Object o1, Object o2 )
    {
        try
        {
            return compareWithContext( o1, o2 );
        }
        catch( ClassCastException thr )
        {
            BaseUtils.error( "Objects: " + o1.getClass().toString() + " <-> " + o2.getClass().toString() );
            throw new RuntimeException( Msg.getMsg( "InvalidDataType", o1, o2 ), thr );
        }
    }

    /**
     * Create a exception of type {@link FormulaException} from a {@link ReportException} or an other exception.
     * 
     * @param aCode the error code
     * @param aCause the cause to create the exception for
     * @param aEvaluable used for text in the message (if null no text for the message available)
     * @return the created formula exception
     */
    public static ReportException createFormulaError( ReportErrorCode aCode, Throwable aCause, Evaluable aEvaluable )
    {
        String txt = aCause != null ? aCause.getMessage() != null ? aCause.getMessage() : aCause.toString() : null;
        return createFormulaErrorWithArgs( aCode, aCause, aEvaluable, txt );
    }

    /**
     * Create a exception of type {@link FormulaException} from a {@link ReportException} or an other exception.
     * 
     * @param aCode the error code
     * @param aCause the cause to create the exception for
     * @param aEvaluable used for text in the message (if null no text for the message available)
     * @param args arguments for the message format
     * @return the created formula exception
     */
    public static ReportException createFormulaErrorWithArgs( ReportErrorCode aCode, Throwable aCause, final Evaluable aEvaluable, Object... args )
    {
        ReportException f = ReportExceptionFactory.createReportExceptionWithCause( aCause, aCode, args );
        if( aCause instanceof FormulaException )
        {
            FormulaException fcause = (FormulaException)aCause;
            return new FormulaException( f, new SourcePosition( fcause.getRow(), fcause.getColumn(), fcause.getLength(), fcause.getStartIndex() ) );
        }
        if( aEvaluable instanceof Node2 )
        {
            return new FormulaException( f, ( (Node2)aEvaluable ).getPosition() );
        }
        return f;
    }

    /**
     * Wrap the given {@link ReportException} in an {@link FormulaException} with the given {@link SourcePosition} set.
     * 
     * @param aException the exception to wrap
     * @param position position associated with the current node
     * @return the wrapped exception
     */
    public static FormulaException wrapFormulaException( ReportException aException, final SourcePosition position )
    {
        return new FormulaException( aException, position );
    }

    /**
     * Create a exception of type {@link FormulaException}.
     * 
     * @param aCode the error code
     * @param position position associated with the current node
     * @param args arguments for the message format
     * @return the created formula exception
     */
    public static FormulaException createFormulaException( ReportErrorCode aCode, final SourcePosition position, Object... args )
    {
        ReportException f = ReportExceptionFactory.createReportException( aCode, args );
        return new FormulaException( f, position );
    }

    /**
     * Create an array starting with the date range of the given type.
     *
     * @param aPeriodId the period id to check
     * @param aDate the date to set in the array.
     * @return an array starting with two dates representing the section or null if section is null
     * @throws FormulaException if the given object could not be converted to a date
     */
    public final Date[] getPeriodBounds( int aPeriodId, Object aDate ) throws FormulaException
    {
        if( aDate == null )
        {
            return null;
        }

        Calendar cal = FormatFactory.getCalendar( context.getNumberLocale() );
        if( aDate instanceof Date )
        {
            cal.setTime( (Date)aDate );
        }
        else
        {
            cal.setTime( toDate( aDate ) );
        }
        Date date = null;
        Date date2 = null;
        cal.set( Calendar.MILLISECOND, 0 );
        switch( aPeriodId )
        {
            case 0: // day
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.DAY_OF_MONTH, 1 );
                date2 = cal.getTime();
                break;
            case 1: // week (US-style: Sunday - Saturday)
                int day = cal.get( Calendar.DAY_OF_MONTH );
                int weekday = getWeekday( cal.getTime() );
                day -= weekday;
                day++;
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), day, 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.WEEK_OF_MONTH, 1 );
                date2 = cal.getTime();
                break;
            case 2: // 2-weeks (US-style: Sunday - Saturday)
                day = cal.get( Calendar.DAY_OF_MONTH );
                int weekno = getWeekOfYear( cal.getTime() );
                weekday = getWeekday( cal.getTime() );
                day -= weekno % 2 == 0 ? weekday + 7 : weekday;
                day++;
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), day, 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.WEEK_OF_MONTH, 2 );
                date2 = cal.getTime();
                break;
            case 3: // semi-month, the 1st to the 15th or the 16th to the month's end
                day = cal.get( Calendar.DAY_OF_MONTH );
                if( day < 16 )
                {
                    cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), 1, 0, 0, 0 );
                }
                else
                {
                    cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), 16, 0, 0, 0 );
                }
                date = cal.getTime();
                cal.add( Calendar.DAY_OF_YEAR, day < 16 ? 15 : cal.getActualMaximum( Calendar.DAY_OF_MONTH ) - 15 );
                date2 = cal.getTime();
                break;
            case 4: // month
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), 1, 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.MONTH, 1 );
                date2 = cal.getTime();
                break;
            case 5: // quarter
                day = cal.get( Calendar.MONTH );
                if( day < 3 )
                {
                    day = 0;
                }
                else if( day < 6 )
                {
                    day = 3;
                }
                else if( day < 9 )
                {
                    day = 6;
                }
                else
                {
                    day = 9;
                }
                cal.set( cal.get( Calendar.YEAR ), day, 1, 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.MONTH, 3 );
                date2 = cal.getTime();
                break;
            case 6: // half-year
                day = cal.get( Calendar.MONTH ) < 6 ? 0 : 6;
                cal.set( cal.get( Calendar.YEAR ), day, 1, 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.MONTH, 6 );
                date2 = cal.getTime();
                break;
            case 7: // year
                cal.set( cal.get( Calendar.YEAR ), 0, 1, 0, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.YEAR, 1 );
                date2 = cal.getTime();
                break;
            case 8: // second
                cal.set( Calendar.MILLISECOND, 0 );
                date = cal.getTime();
                cal.add( Calendar.SECOND, 1 );
                date2 = cal.getTime();
                break;
            case 9: // minute
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), 0 );
                date = cal.getTime();
                cal.add( Calendar.MINUTE, 1 );
                date2 = cal.getTime();
                break;
            case 10: // hour
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ), 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.HOUR_OF_DAY, 1 );
                date2 = cal.getTime();
                break;
            case 11: // AM/PM
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.AM_PM ) == Calendar.AM ? 0 : 12, 0, 0 );
                date = cal.getTime();
                cal.add( Calendar.AM_PM, 1 );
                date2 = cal.getTime();
                break;
            default:
                throw new UnsupportedOperationException( "Unsupported sectionWillBePrinted: " + aPeriodId );
        }
        return new Date[] { date, date2 };
    }

    /**
     * @param x the date
     * @return the day of the week of the date
     */
    private static final int getWeekday( Date x )
    {
        if( x == null )
        {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek( getFirstDayOfWeek() );
        c.setTime( x );

        return c.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * @return the first day of the week
     */
    public static final int getFirstDayOfWeek()
    {
        return Calendar.SUNDAY;
    }

    /**
     * @param x the date
     * @return the week of the year of the date
     */
    private static final int getWeekOfYear( Date x )
    {
        if( x == null )
        {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar c = Calendar.getInstance();
        c.setTime( x );
        c.clear( Calendar.HOUR );
        c.clear( Calendar.HOUR_OF_DAY );
        c.clear( Calendar.MINUTE );
        c.clear( Calendar.SECOND );

        c.setFirstDayOfWeek( getFirstDayOfWeek() );
        c.setMinimalDaysInFirstWeek( 1 );

        return c.get( Calendar.WEEK_OF_YEAR );
    }

    /**
     * Compares two strings in the standard way taking diacritics and ligatures into account too.
     * 
     * @param string1 The first string to compare
     * @param string2 The second string to compare
     * @return -1 / 0 / 1 similar to String.
     */
    public int compareStrings( String string1, String string2 )
    {
        return strictCollator.get().compare( string1, string2 );
    }

    /**
     * Two FormulaField are equal if its formulas are equal.
     * 
     * @param field one
     * @param other two
     * @return true if both formula fields are equal
     */
    public static boolean isFormulaEqual( FormulaField field, FormulaField other )
    {
        if( field == null )
        {
            return other == null;
        }
        return other != null && field.getFormula().equals( other.getFormula() );
    }
}
