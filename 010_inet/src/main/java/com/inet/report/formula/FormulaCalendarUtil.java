package com.inet.report.formula;

import com.inet.lib.util.LocaleUtils;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.summary.SummaryCalculator;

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

@SuppressWarnings({"unchecked", "rawtypes"})
public class FormulaCalendarUtil implements Serializable, Comparator<Object>
{

    /** Some default collators **/
    private static Comparator sharedPrimaryCollator;

    private static Comparator sharedSecondaryCollator;

    private final FormulaContext2 context;

    /** Per-instance copies of the default collators. **/
    private Comparator primaryCollator;

    private Comparator secondaryCollator;

    /** Context-less helper class for summaries **/
    private SummaryCalculator summaryCalculator;

    static
    {
        try
        {
            RuleBasedCollator primary = (RuleBasedCollator)createCollator( Locale.US ).clone();
            RuleBasedCollator secondary = (RuleBasedCollator)primary.clone();
            primary.setStrength( Collator.SECONDARY );
            secondary.setStrength( Collator.TERTIARY );

            sharedPrimaryCollator = primary;
            sharedSecondaryCollator = secondary;
        }
        catch( Throwable ex )
        {
            sharedPrimaryCollator = String.CASE_INSENSITIVE_ORDER;
        }
    }

    /**
     * @param context FormulaContext2: context could be null: constants only!
     */
    public FormulaCalendarUtil( FormulaContext2 context )
    {
        this.context = context;

        if( sharedPrimaryCollator instanceof RuleBasedCollator )
        {
            primaryCollator = (Comparator)((RuleBasedCollator)sharedPrimaryCollator).clone();
        }
        else
        {
            primaryCollator = String.CASE_INSENSITIVE_ORDER;
        }

        if( sharedSecondaryCollator != null && sharedSecondaryCollator instanceof RuleBasedCollator )
        {
            secondaryCollator = (Comparator)((RuleBasedCollator)sharedSecondaryCollator).clone();
        }
        else
        {
            secondaryCollator = null;
        }
    }

    /**
     * public access to the primary formula collator
     * @return Comparator the getter
     */
    public static Comparator<?> createPrimaryCollator()
    {
        return sharedPrimaryCollator instanceof RuleBasedCollator
            ? (Comparator)((RuleBasedCollator)sharedPrimaryCollator).clone()
            : String.CASE_INSENSITIVE_ORDER;
    }

    /**
     * Create a collator from the rules of the given locale with additional rules for whitespace, dashes and comma.
     * @throws ParseException
     */
    public static RuleBasedCollator createCollator( final Locale loc ) throws ParseException
    {
        String rule = ((RuleBasedCollator)Collator.getInstance( loc )).getRules();
        rule += "&\u00af<' ';'\u00a0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200a';'\u3000';'\ufeff';'\r';'\t';'\n';'\f';'\u000b'<'-';'\u00ad';'\u2010';'\u2011';'\u2012';'\u2013';'\u2014';'\u2015';'\u2212'<','";
        return new RuleBasedCollator( rule );
    }

    private static final String trimTrailingSpaces( String s )
    {
        int l = s.length();
        for( ; l > 0 && s.charAt( l - 1 ) == ' '; l-- )
        {
            //nothing to do
        }
        return s.substring( 0, l );
    }

    /**
     * compare without context
     * @param o1 Object one
     * @param o2 Object two
     * @return int Value for compare "-1, +1 or 0"
     */
    public static final int compareValues( Object o1, Object o2 )
    {
        return compareValuesImpl( o1, o2, null, false );
    }

    /**
     * compare with given context and primary collate
     * @param o1 Object one
     * @param o2 Object two
     * @return int Value for compare "-1, +1 or 0"
     */
    final public int compareValuesWithContext( Object o1, Object o2 )
    {
        return compareValuesImpl( o1, o2, this, false );
    }

    /**
     * compare with given context with case sensitive
     * @param o1 Object one
     * @param o2 Object two
     * @param bSensitive
     * @return int Value for compare "-1, +1 or 0"
     */
    final public int compareValuesCase( Object o1, Object o2, boolean bSensitive )
    {
        return compareValuesImpl( o1, o2, this, bSensitive );
    }

    private final static int compareValuesImpl( Object o1, Object o2, FormulaCalendarUtil ctx, boolean bSensitive )
    {
        if( o1 == o2 )
        {
            return 0;
        }
        else if( o1 == null && "".equals( o2 ) )
        { //null is loosely compatible to empty string
            return 0;
        }
        else if( o1 == null )
        {
            return -1;
        }
        else if( o2 == null && "".equals( o1 ) )
        {
            return 0;
        }
        else if( o2 == null )
        {
            return 1;
        }

        Class<?> c1 = o1.getClass();
        Class<?> c2 = o2.getClass();

        /*
         * string compare
         */

        if( c1 == String.class )
        {
            String s1 = trimTrailingSpaces( (String)o1 );

            if( o2 instanceof Object[] )
            {
                /*
                 * in operator (in followed by array)
                 */
                Object[] os = (Object[])o2;
                if( os[0] instanceof String )
                {
                    for( int i = 0; i < os.length; i++ )
                    {
                        if( s1.equals( trimTrailingSpaces( (String)os[i] ) ) )
                        {
                            return 0;
                        }
                    }
                }
                return 1;
            }
            else if( c2 == String.class )
            {
                String s2 = trimTrailingSpaces( (String)o2 );
                try
                {
                    if( bSensitive )
                    {
                        if( ctx != null )
                        {
                            return ctx.compareWithSecondary( s1, s2 );
                        }
                        else
                        {
                            return sharedSecondaryCollator.compare( s1, s2 );
                        }
                    }
                    else
                    {
                        if( ctx != null )
                        {
                            return ctx.primaryCollator.compare( s1, s2 );
                        }
                        else
                        {
                            return sharedPrimaryCollator.compare( s1, s2 );
                        }
                    }
                }
                catch( Exception e )
                {
                    return s1.toLowerCase().compareTo( s2.toLowerCase() );
                }
            }
            else
            {
                throw new ClassCastException( "can not compare string and " + c2 );
            }
        }

        /*
         * range compare in condition boolean result
         */
        if( c1 == FormulaRange.class )
        {
            final Locale formatLocale = ctx != null ? ctx.context.getFormatLocale() : Locale.getDefault();
            return com.inet.report.formula.ast.BinaryOperator.inRange( o2, (FormulaRange)o1, formatLocale ).equals( Boolean.TRUE )
                ? 0
                : 1;
        }
        else if( c2 == FormulaRange.class )
        {
            final Locale formatLocale = ctx != null ? ctx.context.getFormatLocale() : Locale.getDefault();
            return com.inet.report.formula.ast.BinaryOperator.inRange( o1, (FormulaRange)o2, formatLocale ).equals( Boolean.TRUE )
                ? 0
                : 1;
        }
        else if( c1 == Time.class && c2 == Time.class )
        {
            // time of day compare
            int run = 1;
            try
            {
                double d = com.inet.report.formula.ast.BinaryOperator.timeDifference( (Time)o1, (Time)o2 );
                run = (int)Math.signum( d );
            }
            catch( Exception e )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( e );
                }
            }
            return run;
        }
        else if( o1 instanceof Comparable && c1 == c2 )
        { // compare possible number types and sql date 8 timestamps
            return ((Comparable)o1).compareTo( o2 );
        }
        else if( o1 instanceof Number )
        {
            double v1 = ((Number)o1).doubleValue();
            if( o2 instanceof Number )
            {
                double v2 = ((Number)o2).doubleValue();
                return v1 < v2 ? -1 : (v1 > v2 ? 1 : 0);
            }
            else // for example "number and Sting(date)"
            {
                throw new ClassCastException( "Type error: trying to compare a number to a " + c2 + "." );
            }
        }
        else if( o1 instanceof Date && o2 instanceof Date )
        { // compare possible number types and sql date 8 timestamps
            long t1 = ((Date)o1).getTime() - ((Date)o2).getTime();
            return t1 < 0 ? -1 : (t1 > 0 ? 1 : 0);
        }
        else
        {
            // No idea what may differ. Basically everything
            // can differ. So if the classes are not equal
            // the objects are not equal
            return o1.equals( o2 ) ? 0 : 1;
        }

    }

    /**
     * convert to date
     * @param field the value
     * @return Date the getter
     * @throws FormulaException if something goes wrong
     */
    public final Date toDate( Object field ) throws FormulaException
    {
        return com.inet.report.formula.ast.FunctionCall.toDate( field, context.getSettings() );
    }

    /**
     * String representation of the given object.
     * @param o Object the object
     * @param short2 boolean if it is false DateFormat does getMediumTimeFormat() instead of short
     * @return String
     */
    public String formatValue( Object o, boolean short2 )
    {
        if( o == null )
        {
            return null;
        }
        else if( o instanceof java.sql.Date )
        {
            return DateFormatCache.getShortDateFormat( context.getDisplayLocale() ).format( o );
        }
        else if( o instanceof Time )
        {
            if( short2 )
            {
                return DateFormatCache.getShortTimeFormat( context.getDisplayLocale() ).format( o );
            }
            else
            {
                return DateFormatCache.getMediumTimeFormat( context.getDisplayLocale() ).format( o );
            }
        }
        else if( o instanceof Date )
        {
            if( short2 )
            {
                return DateFormatCache.getShortDateTimeFormat( context.getDisplayLocale() ).format( o );
            }
            else
            {
                return DateFormatCache.getMixedDateTimeFormat( context.getDisplayLocale() ).format( o );
            }
        }
        else if( com.inet.report.formula.number.FormulaNumber.isCurrencyValue( o ) )
        {
            return DateFormatCache.getCurrencyFormat( context.getMessageLocale() ).format( o );
        }
        else if( o instanceof Number )
        {
            return formatNumber( (Number)o, Integer.valueOf( 2 ) );
        }
        else if( o instanceof FormulaRange )
        {
            return formatRange( (FormulaRange)o );
        }
        else if( o == com.inet.report.formula.ast.ChildNode.marker )
        {
            return new String();
        }
        else
        {
            return o.toString();
        }
    }

    /**
     * @param range FormulaRange the range
     * @return description of range eg. "last month" or null if no description is possible: range is not a date range or no description exists
     */
    public String describeDatePeriod( FormulaRange range )
    {
        int type = -1;
        try
        {
            type = range.getValueType( null );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }

        // date value type
        if( type == 137 )
        {
            long fromLong = ((Date)range.getFrom()).getTime();
            long toLong = ((Date)range.getTo()).getTime();
            Calendar fromCalendar = DateFormatCache.getCalendar( context.getFormatLocale() );
            fromCalendar.clear();
            fromCalendar.setTimeInMillis( fromLong );
            Calendar toCalendar = Calendar.getInstance();
            toCalendar.setTimeInMillis( toLong );
            int fromDayOfMonth = fromCalendar.get( Calendar.DAY_OF_MONTH );
            int fromDayOfWeek = fromCalendar.get( Calendar.DAY_OF_WEEK );
            int fromWeekOfYear = fromCalendar.get( Calendar.WEEK_OF_YEAR );
            int fromMonth = fromCalendar.get( Calendar.MONTH );
            int fromYear = fromCalendar.get( Calendar.YEAR );
            int toWeekOfYear = toCalendar.get( Calendar.WEEK_OF_YEAR );
            int toMonth = toCalendar.get( Calendar.MONTH );
            int toYear = toCalendar.get( Calendar.YEAR );
            String key = null;

            if( fromDayOfMonth == 1 )
            { //try describe range as monthly range like "June 2013"
                toCalendar.add( Calendar.DAY_OF_MONTH, 1 );
                if( toCalendar.get( Calendar.DAY_OF_MONTH ) == 1 )
                {
                    if( fromMonth == toMonth && fromYear == toYear )
                    {
                        String date = DateFormatCache.getNamedDateFormat( "MMMM yyyy", context.getMessageLocale() ).format(
                            fromCalendar.getTime() );
                        return date;
                    }
                }
                toCalendar.add( Calendar.DAY_OF_MONTH, -1 );
            }
            if( fromDayOfMonth == 1 && fromMonth % 3 == 0 )
            { //try describe range as quarterly range like "1st quarter of 2013"
                toCalendar.add( Calendar.DAY_OF_MONTH, 1 );
                if( toCalendar.get( Calendar.DAY_OF_MONTH ) == 1 )
                {
                    if( fromMonth + 2 == toMonth && fromYear == toYear )
                    {
                        int quarter = fromMonth / 3 + 1;
                        switch( quarter )
                        {
                            case 1 :
                                key = "1stQuarterOfYear";
                                break;
                            case 2 :
                                key = "2ndQuarterOfYear";
                                break;
                            case 3 :
                                key = "3rdQuarterOfYear";
                                break;
                            case 4 :
                                key = "4thQuarterOfYear";
                                break;
                        }
                        return Msg.getMsg( context.getMessageLocale(), key, Integer.toString( fromYear ) );
                    }
                }
                toCalendar.add( Calendar.DAY_OF_MONTH, -1 );
            }
            if( fromDayOfWeek == fromCalendar.getFirstDayOfWeek() )
            { //try describe range as week-based range like "calendar week 3 of 2013"
                toCalendar.add( Calendar.DAY_OF_MONTH, 1 );
                if( toCalendar.get( Calendar.DAY_OF_WEEK ) == fromCalendar.getFirstDayOfWeek() )
                {
                    if( fromWeekOfYear == toWeekOfYear )
                    {
                        toCalendar.add( Calendar.DAY_OF_MONTH, -7 );
                        if( toCalendar.get( Calendar.YEAR ) == fromYear )
                        {
                            int year = fromWeekOfYear == 1 ? toYear : fromYear;
                            return Msg.getMsg( "CalendarWeekOfYear", fromWeekOfYear, "" + year );
                        }
                    }
                }
                toCalendar.add( Calendar.DAY_OF_MONTH, -1 );
            }
            if( fromDayOfMonth == 1 && fromMonth == Calendar.JANUARY && toMonth == Calendar.DECEMBER
                && toYear == fromYear )
            { //try describe range as yearly range like "year 2013"
                toCalendar.add( Calendar.DAY_OF_MONTH, 1 );
                if( toCalendar.get( Calendar.DAY_OF_MONTH ) == 1 )
                {
                    String date = DateFormatCache.getNamedDateFormat( "yyyy", context.getMessageLocale() ).format(
                        fromCalendar.getTime() );
                    String result = Msg.getMsg( "RangeYear", date );
                    return result;
                }
                toCalendar.add( Calendar.DAY_OF_MONTH, -1 );
            }
        }
        return null;
    }

    /**
     * String representation of the given range.
     * @param f FormulaRange the range
     * @return String
     */
    public String formatRange( FormulaRange f )
    {
        String descr = describeDatePeriod( f );
        if( descr != null )
        {
            return descr;
        }
        String s1 = formatValue( f.getFrom(), false );
        String s2 = formatValue( f.getTo(), false );
        return joinRange( s1, s2 );
    }

    /**
     * format a number with the given count of fraction digits
     * @param value Number the value is null -&gt;&gt; null
     * @param num Number the number of fraction digits
     * @return the string
     */
    public String formatNumber( Number value, Number num )
    {
        if( value == null )
        {
            return null;
        }
        int digits = num.intValue();
        NumberFormat format = DateFormatCache.getNumberFormat( context.getDisplayLocale() );
        format.setMaximumFractionDigits( digits );
        format.setMinimumFractionDigits( digits );
        return format.format( value );
    }

    /**
     * @param o Object the obj
     * @param f String the format
     * @return String the result
     */

    public String formatWithPattern( Object o, String f )
    {
        if( o == null )
        {
            return null;
        }
        else if( f == null )
        {
            return null;
        }

        /*
         * sql dateEN=yyyy-MM-dd
         */

        if( o instanceof java.sql.Date )
        {
            return DateFormatCache.getNamedDateFormat( f, context.getDisplayLocale() ).format( o );
        }

        /*
         * java time EN=HH:mm:ss
         */

        else if( o instanceof Time )
        {
            return DateFormatCache.getNamedTimeFormat( f, context.getDisplayLocale() ).format( o );
        }

        /*
         * java.util.Date EN=yyyy-MM-dd HH:mm:ss
         */

        else if( o instanceof Date )
        {
            return DateFormatCache.getNamedDateTimeFormat( f, context.getDisplayLocale() ).format( o );
        }

        /*
         * Numbers more or less thates java decimal format for double
         */

        else if( o instanceof Number )
        {
            try
            {
                return DateFormatCache.getNamedDecimalFormat( f, context.getFormatLocale() ).format( o );
            }
            catch( Exception e )
            {
                return o.toString();
            }
        }

        /*
         * range string format need to split pattern for each value
         */

        else if( o instanceof FormulaRange )
        {
            String[] fs = f.split( "(?i)\\s+to\\s+" );
            FormulaRange range = (FormulaRange)o;
            String s1 = range.getFrom() != null ? formatWithPattern( range.getFrom(), fs[0] ) : null;
            String s2 = range.getTo() != null ? formatWithPattern( range.getTo(), fs[fs.length >= 2 ? 1 : 0] ) : null;
            return joinRange( s1, s2 );
        }

        else
        {
            return o.toString();
        }
    }

    /**
     * String representation of the given object. but for Formulas
     * @param o Object the value
     * @param f Object the pattern
     * @param l Object the locale
     * @return String the result
     * @throws FormulaException if something goes wrong
     */
    public String formatWithPatternAndLocale( Object o, Object f, Object l ) throws FormulaException
    {
        if( o == null )
        {
            return null;
        }
        else if( f == null )
        {
            return null;
        }

        String patternStr = f.toString();
        Locale loc = null;
        if( l != null && l.toString().length() > 0 )
        {
            String localeStr = l.toString();
            String errString = LocaleUtils.checkLocaleString( localeStr );
            if( errString != null )
            {
                throw FormulaException.create( ErrorCode.ArithmeticException, null, errString );
            }
            loc = LocaleUtils.valueOf( localeStr );
        }

        /*
         * sql date EN=yyyy-MM-dd
         */

        if( o instanceof java.sql.Date )
        {
            Locale formatLocale = loc != null ? loc : context.getDisplayLocale();
            if( patternStr.length() > 0 )
            {
                return DateFormatCache.getNamedDateFormat( patternStr, formatLocale ).format( o );
            }
            return DateFormatCache.getShortDateFormat( formatLocale ).format( o );
        }

        /*
         * java time EN=HH:mm:ss
         */

        else if( o instanceof Time )
        {
            Locale formatLocale = loc != null ? loc : context.getDisplayLocale();
            if( patternStr.length() > 0 )
            {
                return DateFormatCache.getNamedTimeFormat( patternStr, formatLocale ).format( o );
            }
            return DateFormatCache.getMediumTimeFormat( formatLocale ).format( o );

        }

        /*
         * java.util.Date EN=yyyy-MM-dd HH:mm:ss
         */

        else if( o instanceof Date )
        {
            Locale formatLocale = loc != null ? loc : context.getDisplayLocale();
            if( patternStr.length() > 0 )
            {
                return DateFormatCache.getNamedDateTimeFormat( patternStr, formatLocale ).format( o );
            }
            return DateFormatCache.getMixedDateTimeFormat( formatLocale ).format( o );
        }

        /*
         * Currency values need special format pattern what depends on locale but initiated without pattern
         */

        if( com.inet.report.formula.number.FormulaNumber.isCurrencyValue( o ) )
        {
            Locale formatLocale = loc != null ? loc : context.getMessageLocale();
            if( patternStr.length() == 0 )
            {
                return DateFormatCache.getCurrencyFormat( formatLocale ).format( o );
            }
        }

        /*
         * Numbers more or less thates java decimal format for double
         */

        if( o instanceof Number )
        {
            Locale formatLocale = loc != null ? loc : context.getFormatLocale();
            try
            {
                if( patternStr.length() > 0 )
                {
                    return DateFormatCache.getNamedDecimalFormat( patternStr, formatLocale ).format( o );
                }
                else
                {
                    NumberFormat format = DateFormatCache.getNumberFormat( formatLocale );
                    format.setMinimumFractionDigits( 2 );
                    format.setMaximumFractionDigits( 2 );
                    return format.format( o );
                }
            }
            catch( Exception e )
            {
                return o.toString();
            }
        }

        /*
         * range string format need to split pattern for each value
         */

        else if( o instanceof FormulaRange )
        {
            String[] fs = patternStr.split( "(?i)\\s+to\\s+" );
            FormulaRange range = (FormulaRange)o;
            String s1 =
                range.getFrom() != null ? formatWithPatternAndLocale( range.getFrom(), fs[0], l ) : null;
            String s2 = range.getTo() != null ? formatWithPatternAndLocale( range.getTo(), fs[fs.length >= 2 ? 1
                : 0], l ) : null;
            return joinRange( s1, s2 );
        }

        else
        {
            return o.toString();
        }
    }

    private String joinRange( String fromStr, String toStr )
    {
        if( toStr != null )
            return (fromStr != null ? (fromStr + " ") : "") + Msg.getMsg( "to" ).toLowerCase() + " " + toStr;
        else
            return Msg.getMsg( "from" ).toLowerCase() + " " + fromStr;
    }

    /**
     * Replaces a substring of a string with another substring any number of times.
     *
     * @param input - The string to modify
     * @param target - The string to be replaced
     * @param replacement - The string to replace it with
     * @param range - The index to start the replacement at
     * @param counter - The maximum number of replacements (-1 = no limit, 0 = no replacement)
     * @return The string with the replacement(s) executed
     */
    final static Object substituteDefault( Object input, Object target, Object replacement, Object range, Object counter )
    {
        return substitute( input, target, replacement, range, counter, null );
    }

    /**
     * Replaces a substring of a string with another substring any number of times.
     *
     * @param input - The string to modify
     * @param target - The string to be replaced
     * @param replacement - The string to replace it with
     * @param range - The index to start the replacement at
     * @param counter - The maximum number of replacements (-1 = no limit, 0 = no replacement)
     * @param caseExact - a nonzero number makes the search case-insensitive
     * @return The string with the replacement(s) executed
     */
    public final static Object substitute( Object input, Object target, Object replacement, Object range, Object counter, Object caseExact )
    {
        if( input == null || target == null || replacement == null )
        {
            return null;
        }
        else if( !(input instanceof String) || !(target instanceof String) || !(replacement instanceof String) )
        {
            throw new ArithmeticException( "Replace: Strings are required here: " + input + " " + target + " "
                + replacement );
        }

        boolean caseInsensitive = false;
        if( (caseExact != null) && (caseExact instanceof Number) )
        {
            int i = ((Number)caseExact).intValue();
            if( i != 0 )
            {
                i = 1;
            }
            caseInsensitive = (i != 0);
        }

        int rangeIndex = 1;
        if( range instanceof Number )
        {
            rangeIndex = ((Number)range).intValue();
            if( rangeIndex <= 0 )
            {
                rangeIndex = 1;
            }
            if( rangeIndex > ((String)input).length() )
            {
                rangeIndex = ((String)input).length();
            }
        }

        int replaceCount = -1;
        if( counter instanceof Number )
        {
            replaceCount = ((Number)counter).intValue();

            if( replaceCount == 0 && rangeIndex == 1 )
            {
                return input;
            }
            if( replaceCount < -1 )
            {
                replaceCount = -1;
            }
        }
        String ext = ""; //NOSONAR
        try
        {
            ext = ((String)input).substring( rangeIndex - 1 );
        }
        catch( StringIndexOutOfBoundsException ex )
        {
            return input;
        }
        if( replaceCount == 0 )
        {
            return ext;
        }

        String fm = (String)target;
        String ds = (String)replacement;
        int ini = 1;

        int len = fm.length();
        if( len == 0 && replaceCount < 0 )
        {
            return ext;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while( replaceCount != 0 )
        {
            String help = "";
            int inc = help.length();
            int j = 0;
            if( !caseInsensitive )
            {
                j = ext.indexOf( fm, ini - 1 ) + 1;
            }
            else
            {
                j = ext.toLowerCase().indexOf( fm.toLowerCase(), ini - 1 ) + 1;
            }

            if( j != 0 )
            {
                help = ext.substring( ini - 1, j - 1 ) + ds;
                ini = j + len;
                replaceCount--;
            }
            else
            {
                if( i == 0 )
                {
                    return ext;
                }
            }
            sb.append( help );

            i++;

            if( j == 0 || replaceCount == 0 )
            {
                // append the rest after the last replacement
                help = "";
                try
                {
                    help = ext.substring( ini - 1 );
                }
                catch( StringIndexOutOfBoundsException e )
                {
                    // NOP
                }
                sb.append( help );
                break;
            }
        }
        return sb.toString();

    }

    /**
     * 
     * @param type
     * @param values
     * @param control
     * @param sortOrder
     * @return Object the callreturn
     */
    public Object callWithArrays( int type, Object[] values, Object[] control, int sortOrder )
    {
        return callWithArrayRange( type, values, control, 0, values != null ? values.length : 0, sortOrder );
    }

    /**
     * 
     * @param type
     * @param values
     * @param control
     * @param fromIndex
     * @param toIndex
     * @param sortOrder
     * @return Object the callreturn
     */
    public Object callWithArrayRange( int type, Object[] values, Object[] control, int fromIndex, int toIndex,
                                      int sortOrder )
    {
        return getSummaryCalculator().calculate( type, values, control, fromIndex, toIndex, sortOrder );
    }

    private SummaryCalculator getSummaryCalculator()
    {
        if( summaryCalculator == null )
        {
            summaryCalculator = new SummaryCalculator();
        }
        return summaryCalculator;
    }

    /**
     * Special Comparator for formula
     */
    @Override
    public int compare( Object o1, Object o2 )
    {
        try
        {
            return compareValuesWithContext( o1, o2 );
        }
        catch( ClassCastException ex )
        {
            BaseUtils.error( "Objects: " + o1.getClass().toString() + " <-> " + o2.getClass().toString() );
            throw new RuntimeException( Msg.getMsg( "InvalidDataType", o1, o2 ), ex );
        }
    }

    /**
     * create a final Formula exception:<br>
     * @param xCode the constant error code
     * @param impl_xException the Java Level Exception if it is not null
     * @param xField the Formula Field to Resolve Name if pos is available
     * @return ReportException the expection
     */
    public static ReportException createFormulaException( ErrorCode xCode, Throwable impl_xException, Evaluable xField )
    {
        String value = null;
        if( impl_xException != null )
        {
            value = impl_xException.getMessage() != null ? impl_xException.getMessage() : impl_xException.toString();
        }
        return createFormulaExceptionWithArgs( xCode, impl_xException, xField, value );
    }

    public static ReportException createFormulaExceptionWithArgs( ErrorCode code, Throwable cause, Evaluable field,
                                                                  Object... arguments )
    {
        ReportException result = ReportExceptionFactory.createReportExceptionWithCause( cause, code, arguments );
        if( cause instanceof FormulaException )
        {
            FormulaException cause2 = (FormulaException)cause;
            return new FormulaException( result, new FormulaPosition( cause2.getRow(), cause2.getColumn(), cause2.getLength(), cause2.getStartIndex() ) );
        }
        else if( field instanceof com.inet.report.formula.ast.ChildNode )
        {
            return new FormulaException( result, ((com.inet.report.formula.ast.ChildNode)field).getPosition() );
        }
        return result;
    }

    public static FormulaException wrapFormulaException( ReportException cause, FormulaPosition field )
    {
        return new FormulaException( cause, field );
    }

    /**
     * 
     * @param xCode
     * @param xField
     * @param arguments
     * @return ReportException the expection
     */
    public static FormulaException createPositionedException( ErrorCode xCode, FormulaPosition xField,
                                                              Object... arguments )
    {
        ReportException ex = ReportExceptionFactory.createReportException( xCode, arguments );
        return new FormulaException( ex, xField );
    }

    /**
     * get the period start and end date time
     * @param f - predefined range field type 0-11
     * @param val - date time for calculation
     * @return Date[] 0:from 1:to
     * @throws FormulaException
     */
    final public Date[] getPeriodRange( int f, Object val ) throws FormulaException
    {
        if( val == null )
        {
            return null;
        }

        Calendar cal = DateFormatCache.getCalendar( context.getFormatLocale() );
        if( val instanceof Date )
        {
            cal.setTime( (Date)val );
        }
        else
        {
            cal.setTime( toDate( val ) );
        }
        cal.set( Calendar.MILLISECOND, 0 );

        Date startDate = null;
        Date endDate = null;

        switch( f )
        {
            case 0 : // day;
            {
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ), 0, 0,
                         0 );
                startDate = cal.getTime();
                cal.add( Calendar.DAY_OF_MONTH, 1 );
                endDate = cal.getTime();
                break;
            }
            case 1 : // week;
            {
                int date = cal.get( Calendar.DATE ) - getDayOfWeek( cal.getTime() ) + 1;
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), date, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.WEEK_OF_MONTH, 1 );
                endDate = cal.getTime();
                break;
            }
            case 2 : // 2 week;
            {
                int weekOfYear = getWeekOfYear( cal.getTime() );
                int dayOfWeek = getDayOfWeek( cal.getTime() );
                if( weekOfYear % 2 == 0 )
                {
                    dayOfWeek += 7;
                }
                int day = cal.get( Calendar.DAY_OF_MONTH ) - dayOfWeek + 1;
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), day, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.WEEK_OF_MONTH, 2 );
                endDate = cal.getTime();
                break;
            }
            case 3 : // half month;
            {
                int day = cal.get( Calendar.DAY_OF_MONTH );

                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), day < 16 ? 1 : 16, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.DAY_OF_YEAR, day < 16 ? 15 : cal.getActualMaximum( Calendar.DAY_OF_MONTH ) - 15 );
                endDate = cal.getTime();
                break;
            }
            case 4 : // month;
            {
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), 1, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.MONTH, 1 );
                endDate = cal.getTime();
                break;
            }
            case 5 : // Quarter;
            {
                int month = cal.get( Calendar.MONTH );
                int quarter;
                if( month < Calendar.APRIL )
                {
                    quarter = Calendar.JANUARY;
                }
                else if( month < Calendar.JULY )
                {
                    quarter = Calendar.APRIL;
                }
                else if( month < Calendar.OCTOBER )
                {
                    quarter = Calendar.JULY;
                }
                else
                {
                    quarter = Calendar.OCTOBER;
                }
                cal.set( cal.get( Calendar.YEAR ), quarter, 1, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.MONTH, 3 );
                endDate = cal.getTime();
                break;
            }
            case 6 : // Half-year;
            {
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ) < Calendar.JULY ? 0 : 6, 1, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.MONTH, 6 );
                endDate = cal.getTime();
                break;
            }
            case 7 : // year;
            {
                cal.set( cal.get( Calendar.YEAR ), 0, 1, 0, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.YEAR, 1 );
                endDate = cal.getTime();
                break;
            }
            case 8 : // second;
            {
                cal.set( Calendar.MILLISECOND, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.SECOND, 1 );
                endDate = cal.getTime();
                break;
            }
            case 9 : // minute;
            {
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ),
                         cal.get( Calendar.HOUR_OF_DAY ), cal.get( Calendar.MINUTE ), 0 );
                startDate = cal.getTime();
                cal.add( Calendar.MINUTE, 1 );
                endDate = cal.getTime();
                break;
            }
            case 10 : // hour;
            {
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ),
                         cal.get( Calendar.HOUR_OF_DAY ), 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.HOUR_OF_DAY, 1 );
                endDate = cal.getTime();
                break;
            }
            case 11 : // 12Hours;
            {
                // hour = 12 * (hour/12)
                cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DAY_OF_MONTH ),
                         cal.get( Calendar.AM_PM ) == 0 ? 0 : 12, 0, 0 );
                startDate = cal.getTime();
                cal.add( Calendar.AM_PM, 1 );
                endDate = cal.getTime();
                break;
            }
            default :
                throw new UnsupportedOperationException( "Unsupported sectionWillBePrinted: " + f );
        }
        return new Date[]{startDate, endDate};
    }

    private final static int getDayOfWeek( Date x )
    {
        if( x == null )
        {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek( getFirstDayOfWeek() );
        cal.setTime( x );
        return cal.get( Calendar.DAY_OF_WEEK );
    }

    private final static int getWeekOfYear( Date x )
    {
        if( x == null )
        {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime( x );
        cal.clear( Calendar.HOUR );
        cal.clear( Calendar.HOUR_OF_DAY );
        cal.clear( Calendar.MINUTE );
        cal.clear( Calendar.SECOND );

        cal.setFirstDayOfWeek( getFirstDayOfWeek() );
        cal.setMinimalDaysInFirstWeek( 1 );
        return cal.get( Calendar.WEEK_OF_YEAR );
    }

    /**
     * 
     * @param o1 String
     * @param o2 String
     * @return int
     */
    public int compareWithSecondary( String o1, String o2 )
    {
        return secondaryCollator.compare( o1, o2 );
    }

    public static boolean formulasEqual( FormulaField a, FormulaField b )
    {
        if( a == null )
        {
            return (b == null);
        }
        if( b == null )
        {
            return (a == null);
        }
        return a.getFormula().equals( b.getFormula() );
    }

    public final static int getFirstDayOfWeek()
    {
        return Calendar.SUNDAY;
    }

    /**
     * Reason for failure of type checking
     */
    public enum MismatchType
    {
        /**
         * Function call
         */
        function( "TypeMissmatchFuntion" ),
        /**
         * Operator
         */
        operation( "TypeMissmatchOperation" ),
        /**
         * Array parameter
         */
        array( "TypeMissmatchArray" );

        private final String msgID;

        private MismatchType( String messageID )
        {
            this.msgID = messageID;
        }

        /**
         * getter for static string from Msg
         * @return String the id
         */
        public String getMsgID()
        {
            return msgID;
        }
    }
}
