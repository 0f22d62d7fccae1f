package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.ast.EvaluableInternal;
import com.inet.report.formula.ast.Function;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Operation;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.summary.SummaryEvaluator;
import com.inet.report.util.LocaleUtils;

import java.io.Serializable;
import java.sql.Time;
import java.text.Collator;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Utility functions for the formula language evaluation.
 */
public class FormulaUtils implements Comparator<Object>, Serializable
{
    private static final long serialVersionUID = 5256645178805650675L;

    /**
     * The types where an parser error can be occured.
     *
     */
    public enum TypeError
    {
        function("TypeMissmatchFuntion"),

        operation("TypeMissmatchOperation"),

        array("TypeMissmatchArray");

        private final String msgID;

        private TypeError(String msgID)
        {
            this.msgID = msgID;
        }

        /**
         * Return the message id for the error message.
         *
         * @return the messageId.
         */
        public String getMsgID()
        {
            return msgID;
        }
    }

    private final IFormulaBaseAccess formula;

    private static Comparator staticStringCollatorCaseInsensitive;

    private static Comparator staticStringCollatorCaseSensitive;

    private final Comparator stringCollatorCaseInsensitive;

    private final Comparator stringCollatorCaseSensitive;

    private SummaryEvaluator summaryEvaluator;

    static
    {
        try
        {
            RuleBasedCollator ulatin1 = (RuleBasedCollator)getRuleBasedCollator( Locale.US ).clone(); // independent of the locale of the report
            RuleBasedCollator ulatin1CaseSensitive = (RuleBasedCollator)ulatin1.clone();


            ulatin1.setStrength( RuleBasedCollator.SECONDARY );
            ulatin1CaseSensitive.setStrength( RuleBasedCollator.TERTIARY );

            staticStringCollatorCaseInsensitive = ulatin1;
            staticStringCollatorCaseSensitive = ulatin1CaseSensitive;
        }
        catch( Throwable t )
        {
            staticStringCollatorCaseInsensitive = String.CASE_INSENSITIVE_ORDER;
        }
    }

    /**
     * Create a new instant of the formula utils.
     * 
     * @param formula The formula of the utils.
     */
    public FormulaUtils( IFormulaBaseAccess formula )
    {
        this.formula = formula;
        if( staticStringCollatorCaseInsensitive instanceof RuleBasedCollator )
        {
            stringCollatorCaseInsensitive = (Comparator)((RuleBasedCollator)staticStringCollatorCaseInsensitive).clone();
        }
        else
        {
            stringCollatorCaseInsensitive = String.CASE_INSENSITIVE_ORDER;
        }
        if( staticStringCollatorCaseSensitive != null && staticStringCollatorCaseSensitive instanceof RuleBasedCollator )
        {
            stringCollatorCaseSensitive = (Comparator)((RuleBasedCollator)staticStringCollatorCaseSensitive).clone();
        }
        else
        {
            stringCollatorCaseSensitive = null;
        }
    }

    /**
     * Creates a default Comperator for String compare
     * 
     * @return the comperator.
     */
    public static Comparator<?> generateDefaultComparator()
    {
        if( staticStringCollatorCaseInsensitive instanceof RuleBasedCollator )
        {
            return (Comparator)((RuleBasedCollator)staticStringCollatorCaseInsensitive).clone();
        }
        else
        {
            return String.CASE_INSENSITIVE_ORDER;
        }
    }


    /** returns the first day of the week.<br>
     * This is used in group parts in the formula engine.
     * @return first day of the week (e.g. Calendar.SUNDAY).
     */
    public static final int getFirstDayOfWeek()
    {
        return Calendar.SUNDAY;
    }

    /**
     * get a RuleBasedCollator for a given locale where non-breaking spaces, the other Unicode space characters and line break characters are sorted like a
     * normal space, and where soft hyphen, the Unicode hyphens and dashes and the minus sign are sorted like a normal hyphen-minus ("-").
     * 
     * @param loc locale
     * @return RuleBasedCollator
     * @throws ParseException of collation creation
     */
    public static RuleBasedCollator getRuleBasedCollator( Locale loc ) throws ParseException
    {
        String sRule = ((RuleBasedCollator)Collator.getInstance( loc )).getRules();
        sRule += "&¯<' '"; // space
        sRule += ";'\u00A0'"; // NO-BREAK SPACE --> space

        // space separators
        sRule += ";'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200A';'\u3000';'\uFEFF'";

        // line breaks and other control whitespace are treated as spaces
        sRule += ";'\r';'\t';'\n';'\f';'\u000B'";

        sRule += "<'-'"; // hyphen-minus
        sRule += ";'\u00AD'"; // SOFT HYPHEN
        sRule += ";'\u2010'"; // HYPHEN
        sRule += ";'\u2011'"; // NON-BREAKING HYPHEN
        sRule += ";'\u2012'"; // FIGURE DASH
        sRule += ";'\u2013'"; // EN DASH
        sRule += ";'\u2014'"; // EM DASH
        sRule += ";'\u2015'"; // HORIZONTAL BAR
        sRule += ";'\u2212'"; // MINUS SIGN
        sRule += "<','"; // compare after dash

        return new RuleBasedCollator( sRule );
    }

    /**
     * TrimRight
     * 
     * @param s string
     * @return Trimmed rigth string s
     */
    private static final String trimRight( String s )
    {
        int spaces = s.length();
        while( spaces > 0 && s.charAt( spaces - 1 ) == ' ' )
        {
            --spaces;
        }

        if( spaces == s.length() )
        {
            return s;
        }
        else
        {
            return s.substring( 0, spaces );
        }
    }

    /**
     * Compares two objects without a FormulaUtils instance, case insensitive for strings.
     * 
     * @param obj1 Object1 to compare
     * @param obj2 Object2 to compare
     * @return see <code>@see Comparator</code>
     */
    public static final int compareStatic( Object obj1, Object obj2 )
    {
        return compareImpl( obj1, obj2, null, false );
    }

    /**
     * @param obj1
     * @param obj2
     * @return see <code>@see Comparator</code>
     */

    public final int compareImpl( Object obj1, Object obj2 )
    {
        return compareImpl( obj1, obj2, this, false );
    }

    /**
     * @param obj1
     * @param obj2
     * @param isCaseSensitive
     * @return see <code>@see Comparator</code>
     */

    public final int compareImpl( Object obj1, Object obj2, boolean isCaseSensitive )
    {
        return compareImpl( obj1, obj2, this, isCaseSensitive );
    }

    /**
     * Compares o1 and o2.<br>
     * Returns a negative integer, zero, or a positive integer as first argument is less than, equal to, or greater than the second. null is treated as equal to
     * an empty string and less than any other value. Trailing spaces of strings are ignored.
     * 
     * @param o1 Objet 1 to compare
     * @param o2 Objet 2 to compare
     * @param utils FormulaUtils which contains the methods needded for the comparison, can be null
     * @param bStringIsCaseSensitive true, if strings should be compared case sensitive
     * @return see <code>@see Comparator</code>
     */
    private static final int compareImpl( Object o1, Object o2, FormulaUtils utils, boolean bStringIsCaseSensitive )
    {
        if( o1 == o2 )
        {
            return 0;
        }
        if( o1 == null && "".equals( o2 ) )
        {
            return 0;
        }
        if( o1 == null )
        {
            return -1;
        }
        if( o2 == null && "".equals( o1 ) )
        {
            return 0;
        }
        if( o2 == null )
        {
            return +1;
        }

        Class c1 = o1.getClass();
        Class c2 = o2.getClass();

        if( c1 == String.class )
        {
            String s1 = trimRight( (String)o1 );

            if( o2 instanceof Object[] )
            {
                Object[] os2 = (Object[])o2;
                // special case of String in array
                if( os2[0] instanceof String )
                {
                    for( int i = 0; i < os2.length; i++ )
                    {
                        String s2 = trimRight( (String)os2[i] );
                        if( s1.equals( s2 ) )
                        {
                            return 0;
                        }
                    }
                }
                return 1;
            }

            if( c2 == String.class )
            {
                String s2 = trimRight( (String)o2 );

                try
                {
                    if( bStringIsCaseSensitive )
                    {
                        if( utils != null )
                        {
                            return utils.compareCaseSensitive( s1, s2 );
                        }
                        else
                        {
                            return staticStringCollatorCaseSensitive.compare( s1, s2 );
                        }

                    }
                    else
                    {
                        if( utils != null )
                        {
                            return utils.stringCollatorCaseInsensitive.compare( s1, s2 );
                        }
                        else
                        {
                            return staticStringCollatorCaseInsensitive.compare( s1, s2 );
                        }
                    }
                }
                catch( Exception e )
                {
                    return s1.toLowerCase().compareTo( s2.toLowerCase() );
                }
            }
            throw new ClassCastException( "can not compare string and " + c2 );
        }

        if( c1 == FormulaRange.class )
        {
            return Operation.in( o2, o1, utils, utils.formula.getServerLocale() ).equals( Boolean.TRUE ) ? 0 : 1;
        }

        if( c2 == FormulaRange.class )
        {
            return Operation.in( o1, o2, utils, utils.formula.getServerLocale() ).equals( Boolean.TRUE ) ? 0 : 1;
        }

        if( c1 == Time.class && c2 == Time.class && utils != null )
        {
            try
            {
                return (int)Math.signum( ((Double)(new Operation( 181, new Objekt( o1, 10, Position.DUMMY_POSITION ), new Objekt( o2,
                    10, Position.DUMMY_POSITION ), Position.DUMMY_POSITION )).eval( utils.formula.getStaticUnboundRunner() )).doubleValue() );
            }
            catch( Exception e )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( e );
                }
                return 1;
            }
        }

        if( o1 instanceof Comparable && c1 == c2 )
        {
            return ((Comparable)o1).compareTo( o2 );
        }

        if( o1 instanceof Number )
        {
            double i1 = ((Number)o1).doubleValue();
            if( o2 instanceof Number )
            {
                double i2 = ((Number)o2).doubleValue();
                if( i1 < i2 )
                {
                    return -1;
                }
                else if( i1 > i2 )
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            throw new ClassCastException( "Type error: trying to compare a number to a " + c2 + "." );
        }

        if( o1 instanceof java.util.Date && o2 instanceof java.util.Date )
        {
            long diff = ((java.util.Date)o1).getTime() - ((java.util.Date)o2).getTime();
            if( diff < 0 )
            {
                return -1;
            }
            else if( diff > 0 )
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }

        return o1.equals( o2 ) ? 0 : 1;
    }

    /**
     * Convert an objet into a date.
     * 
     * @param value Object which should converted into a Date
     * @return the value as date or null if value is null.
     * @throws FormulaException throws if it can not converted
     */
    public final java.util.Date DateTime( Object value ) throws FormulaException
    {
        return Function.dateTime( value, formula.getStaticUnboundRunner() );
    }

    /**
     * Method converts arbitrary primitive Objects into their String representation
     * 
     * @param value Object to convert to String
     * @param aShortDateFormat if true, short date format will be used
     * @return String representation of the Object value
     */
    public String toText( Object value, boolean aShortDateFormat )
    {
        if( value == null )
        {
            return null;
        }
        else if( value instanceof java.sql.Date )
        {
            DateFormat df = ObjectPool.getShortDateFormat( formula.getRessourceLocale() );
            return df.format( value );
        }
        else if( value instanceof Time )
        {
            DateFormat df = aShortDateFormat ? ObjectPool.getShortTimeFormat( formula.getRessourceLocale() ) : ObjectPool.getMediumTimeFormat( formula
                .getRessourceLocale() );
            return df.format( value );
        }
        else if( value instanceof Date )
        {
            DateFormat df = aShortDateFormat ? ObjectPool.getShortDateShortTimeFormat( formula.getRessourceLocale() ) : ObjectPool
                .getShortDateMediumTimeFormat( formula.getRessourceLocale() );
            return df.format( value );
        }
        else if( FormulaNumber.isCurrency( value ) )
        {
            NumberFormat nf = ObjectPool.getNumberFormatCurrency( formula.getClientLocale() );
            return nf.format( value );
        }
        else if( value instanceof Number )
        {
            return toText( (Number)value, 2 );
        }
        else if( value instanceof FormulaRange )
        {
            return toText( (FormulaRange)value );
        }

        if( value == EvaluableInternal.UNDEFINED_RETURN ) // print UNDEFINED_RETURN as empty string
        {
            return new String();
        }
        return value.toString();
    }

    /**
     * 
     * Converts a special FormulaRange Object into String
     * 
     * @param value FormulaRange to convert into String
     * @return convenient message (month/ year) as String if it is a special Date FormulaRange or null if it is not a special Date FormulaRange
     */
    public String asSpecialDateRangeString( FormulaRange value )
    {
        int timeType = -1;
        try
        {
            timeType = value.getValueType( null );
        }
        catch( ReportException e1 )
        {
            BaseUtils.printStackTrace( e1 );
        }
        if( timeType == 137 )
        {
            long fromDayTime = ((Date)value.getFrom()).getTime();
            long toDayTime = ((Date)value.getTo()).getTime();
            Calendar fromCal = ObjectPool.getCalendar( formula.getServerLocale() );
            fromCal.clear();
            fromCal.setTimeInMillis( fromDayTime );
            Calendar toCal = Calendar.getInstance();
            toCal.setTimeInMillis( toDayTime );
            int fromDay = fromCal.get( Calendar.DATE );
            int fromDayOfWeek = fromCal.get( Calendar.DAY_OF_WEEK );
            int fromWeek = fromCal.get( Calendar.WEEK_OF_YEAR );
            int fromMonth = fromCal.get( Calendar.MONTH );
            int fromYear = fromCal.get( Calendar.YEAR );
            int toWeek = toCal.get( Calendar.WEEK_OF_YEAR );
            int toMonth = toCal.get( Calendar.MONTH );
            int toYear = toCal.get( Calendar.YEAR );

            if( fromDay == 1 )
            { // Month?
                toCal.add( Calendar.DATE, 1 );
                if( toCal.get( Calendar.DATE ) == 1 && fromMonth == toMonth && fromYear == toYear )
                { // print Month and year
                    DateFormat sdf = ObjectPool.getDateFormat( "MMMM yyyy", formula.getClientLocale() );
                    return sdf.format( fromCal.getTime() );
                }
                else
                {
                    toCal.add( Calendar.DATE, -1 );
                }
            }

            if( fromDay == 1 && fromMonth % 3 == 0 )
            { // Quartal?
                toCal.add( Calendar.DATE, 1 );
                if( toCal.get( Calendar.DATE ) == 1 && fromMonth + 2 == toMonth && fromYear == toYear ) // month + 2 -> e.g. January +2 = March
                { // print Quartal & year
                    int q = fromMonth / 3 + 1;
                    String quartal = null;
                    switch( q )
                    {
                    case 1:
                        quartal = "1stQuarterOfYear";
                        break;
                    case 2:
                        quartal = "2ndQuarterOfYear";
                        break;
                    case 3:
                        quartal = "3rdQuarterOfYear";
                        break;
                    case 4:
                        quartal = "4thQuarterOfYear";
                        break;
                    }
                    return Msg.getMsg( formula.getClientLocale(), quartal, Integer.toString( fromYear ) );
                }
                else
                {
                    toCal.add( Calendar.DATE, -1 );
                }
            }

            if( fromDayOfWeek == fromCal.getFirstDayOfWeek() )
            { // Week?
                toCal.add( Calendar.DATE, 1 );
                if( toCal.get( Calendar.DAY_OF_WEEK ) == fromCal.getFirstDayOfWeek() && fromWeek == toWeek )
                {
                    toCal.add( Calendar.DATE, -7 );
                    if( toCal.get( Calendar.YEAR ) == fromYear )
                    {
                        // CalendarWeek/ year; if fromWeek == 1, the year of the range end is used
                        int yearInWeek = fromWeek == 1 ? toYear : fromYear;
                        return Msg.getMsg( "CalendarWeekOfYear", fromWeek, yearInWeek + "" );
                    }
                }
                toCal.add( Calendar.DATE, -1 );
            }

            if( fromDay == 1 && fromMonth == 0 && toMonth == 11 && toYear == fromYear )
            { // Year?
                toCal.add( Calendar.DATE, 1 );
                if( toCal.get( Calendar.DATE ) == 1 )
                { // print Year
                    DateFormat sdf = ObjectPool.getDateFormat( "yyyy", formula.getClientLocale() );
                    return Msg.getMsg( "RangeYear", sdf.format( fromCal.getTime() ) );
                }
            }
        }
        return null;
    }

    /**
     * Method converts FormulaRange Objects into their String representation. If from and to values are Dates and they constitute month of the same year, the
     * string "MMMM yyyy" for locale client "RangeYear" will be returned. If from and to values are complete calendar weeks, the "CalendarWeekOfYear" string will
     * be returned. If from and to values are complete month, the string "MMMM yyyy" for locale client will be returned. If from and to values are complete
     * quartals, the quartal string and year-localeeClient will be returned. If from and to values are complete years, the "yyyy" string for locale client will be
     * returned.
     * 
     * @param value FormulaRange Objects into their String representation
     * @return String representation of the FormulaRange Object value
     */
    public String toText( FormulaRange value )
    {
        String special = asSpecialDateRangeString( value );
        if( special != null )
        {
            return special;
        }
        else
        {
            String sFrom = toText( value.getFrom(), false);
            String sTo = toText( value.getTo(), false);
            return toTextRange(sFrom,sTo);
        }
    }

    /**
     * @param value
     * @param precision
     * @return the string representation of the number value with the precision.
     */
    public String toText( Number value, Number precision )
    {
        if( value == null )
            return null;
        int fractionDigits = precision.intValue();
        NumberFormat clonedFormat = ObjectPool.getNumberFormat( formula.getRessourceLocale() );
        clonedFormat.setMaximumFractionDigits( fractionDigits );
        clonedFormat.setMinimumFractionDigits( fractionDigits );
        return clonedFormat.format( value );

    }

    /**
     * @param value
     * @param opt_format
     * @return a format string representaion of the object value with the format opt_format
     */

    public String toText( Object value, String opt_format )
    {
        if( value == null )
        {
            return null;
        }
        if( opt_format == null )
        {
            return null;
        }
        if( value instanceof java.sql.Date )
        {
            DateFormat df = ObjectPool.getDateFormat( opt_format, formula.getRessourceLocale() );
            return df.format( value );
        }
        else if( value instanceof Time )
        {
            DateFormat df = ObjectPool.getTimeFormat( opt_format, formula.getRessourceLocale() );
            return df.format( value );
        }
        else if( value instanceof Date )
        {
            DateFormat df = ObjectPool.getDateTimeFormat( opt_format, formula.getRessourceLocale() );
            return df.format( value );
        }
        else if( value instanceof Number )
        {
            try
            {
                NumberFormat nf = ObjectPool.getNumberFormat( opt_format, formula.getServerLocale() );
                return nf.format( value );
            }
            catch( Exception xcp )
            {
                return value.toString();
            }
        }
        else if( value instanceof FormulaRange )
        {
            String[] formats = opt_format.split( "(?i)\\s+to\\s+" );
            FormulaRange formulaRange = (FormulaRange)value;

            String sFrom = formulaRange.getFrom() != null ? toText( formulaRange.getFrom(), formats[0] ) : null;
            String sTo = formulaRange.getTo() != null ? toText( formulaRange.getTo(), formats[formats.length >= 2 ? 1 : 0] ) : null;

            return toTextRange(sFrom,sTo);
        }

        return value.toString();
    }

    /**
     * @param value
     * @param opt_format empty is valid
     * @param opt_locale the locale string, null and "" are valid too
     * @return String
     * @throws FormulaException
     */
    public String toTextFixed( Object value, Object opt_format, Object opt_locale ) throws FormulaException
    {
        if( value == null )
        {
            return null;
        }
        if( opt_format == null )
        {
            return null;
        }
        String sfmt = opt_format.toString();

        Locale locale = null;
        if( opt_locale != null && opt_locale.toString().length() > 0 )
        {
            String sLocale = opt_locale.toString();

            String strError = LocaleUtils.validateLocaleString( sLocale );

            if( strError != null )
            {
                throw FormulaException.create( ErrorCode.ArithmeticException, null, strError );
            }
            locale = LocaleUtils.toLocale( sLocale );
        }

        if( value instanceof java.sql.Date )
        {
            if( locale == null )
            {
                locale = formula.getRessourceLocale();
            }
            if( sfmt.length() > 0 )
            {
                DateFormat df = ObjectPool.getDateFormat( sfmt, locale );
                return df.format( value );
            }
            else
            {
                DateFormat df = ObjectPool.getShortDateFormat( locale );
                return df.format( value );
            }
        }
        else if( value instanceof Time )
        {
            if( locale == null )
            {
                locale = formula.getRessourceLocale();
            }
            if( sfmt.length() > 0 )
            {
                DateFormat df = ObjectPool.getTimeFormat( sfmt, locale );
                return df.format( value );
            }
            else
            {
                DateFormat df = ObjectPool.getMediumTimeFormat( locale );
                return df.format( value );
            }
        }
        else if( value instanceof Date )
        {
            if( locale == null )
            {
                locale = formula.getRessourceLocale();
            }
            if( sfmt.length() > 0 )
            {
                DateFormat df = ObjectPool.getDateTimeFormat( sfmt, locale );
                return df.format( value );
            }
            else
            {
                DateFormat df = ObjectPool.getShortDateMediumTimeFormat( locale );
                return df.format( value );
            }
        }
        else if( FormulaNumber.isCurrency( value ) )
        {
            if( sfmt.length() == 0 )
            {
                Locale currencyLocale = locale != null ? locale : formula.getClientLocale();
                NumberFormat nf = ObjectPool.getNumberFormatCurrency( currencyLocale );
                return nf.format( value );
            }
        }

        if( value instanceof Number )
        {
            if( locale == null )
            {
                locale = formula.getServerLocale();
            }
            try
            {
                if( sfmt.length() > 0 )
                {
                    NumberFormat nf = ObjectPool.getNumberFormat( sfmt, locale );
                    return nf.format( value );
                }
                else
                {
                    NumberFormat clonedFormat = ObjectPool.getNumberFormat( locale );

                    clonedFormat.setMaximumFractionDigits( 2 );
                    clonedFormat.setMinimumFractionDigits( 2 );
                    return clonedFormat.format( value );
                }
            }
            catch( Exception xcp )
            {
                return value.toString();
            }
        }
        else if( value instanceof FormulaRange )
        {
            String[] formats = sfmt.split( "(?i)\\s+to\\s+" );
            FormulaRange formulaRange = (FormulaRange)value;

            String sFrom = formulaRange.getFrom() != null ? toTextFixed( formulaRange.getFrom(), formats[0], opt_locale ) : null;
            String sTo = formulaRange.getTo() != null ? toTextFixed( formulaRange.getTo(), formats[formats.length >= 2 ? 1 : 0], opt_locale ) : null;

            return toTextRange(sFrom,sTo);
        }

        return value.toString();
    }

    /**
     * create a string to a range
     * 
     * @param sFrom start
     * @param sTo end
     * @return the to String between from and to.
     */
    private String toTextRange( String sFrom, String sTo )
    {
        String formatRange;
        if( sTo != null )
        {
            formatRange = (sFrom != null ? sFrom + " " : "") + Msg.getMsg( "to" ).toLowerCase() + " " + sTo;
        }
        else
        {
            formatRange = Msg.getMsg( "from" ).toLowerCase() + " " + sFrom;
        }
        return formatRange;
    }

    /**
     * Create a replace string.<p>
     * The text is case sensitive, see
     * {@link #replace(Object, Object, Object, Object, Object, Object)}
     * 
     * @param text The text which contains the string which should replace.
     * @param search The search text.
     * @param replace The text to replace.
     * @param start The start position.
     * @param count The count the replace will done. 
     * @return text with replace, or null if parameter text is null
     */
    static final Object replace( Object text, Object search, Object replace, Object start, Object count )
    {
        return replace( text, search, replace, start, count, null );
    }

    /**
     * @param text The text
     * @param search The search string
     * @param replace The replace string
     * @param start the start position
     * @param count the number of replacement
     * @param ignoreCase is the search case-insensitive
     * @return string/text or null
     */
    public static final Object replace( Object text, Object search, Object replace, Object start, Object count, Object ignoreCase )
    {
        // SearchText, ReplaceText, Start, Count and IgnoreCase are not supported as arrays here.

        if( text == null || search == null || replace == null )
        {
            return null;
        }

        if( !(text instanceof String && search instanceof String && replace instanceof String) )
        {
            throw new ArithmeticException( "Replace: Strings are required here: " + text + " " + search + " " + replace );
        }

        boolean isCaseInsensitive = false;
        if( ignoreCase != null && ignoreCase instanceof Number )
        {
            isCaseInsensitive = ((Number)ignoreCase).intValue() != 0;
        }

        int iStart = 1;
        if( start instanceof Number )
        {
            iStart = ((Number)start).intValue();
            if( iStart <= 0 )
            {
                iStart = 1;
            }
            if( iStart > ((String)text).length() )
            {
                // needed because we use substring later
                iStart = ((String)text).length();
            }
        }

        int iCount = -1; // -1 means all occurrences
        if( count instanceof Number )
        {
            iCount = ((Number)count).intValue();
            if( iCount == 0 && iStart == 1 )
            {
                return text;
            }
            if( iCount < -1 )
            {
                iCount = -1;
            }
        }

        String r = "";
        String rest;
        try
        {
            rest = ((String)text).substring( iStart - 1 );
        }
        catch( StringIndexOutOfBoundsException e )
        {
            return text;
        }

        if( iCount == 0 )
        {
            return rest;
        }

        String sSrc = (String)search;
        String sDest = (String)replace;

        int iReplaceStart = 1; // where starts the rest of the string?
        int sLen = sSrc.length(); // how long is to replace

        if( sLen == 0 && iCount < 0 )
        {
            // an empty search string would be found endlessly
            return rest;
        }

        StringBuilder sb = new StringBuilder();

        for( int iLoop = 0; iCount != 0; iLoop++ )
        {
            int iFoundInRest;
            if( isCaseInsensitive == false ) // case sensitive
            {
                iFoundInRest = rest.indexOf( sSrc, iReplaceStart - 1 ) + 1;
            }
            else
            {
                // case insensitive
                String restLC = rest.toLowerCase();
                iFoundInRest = restLC.indexOf( sSrc.toLowerCase(), iReplaceStart - 1 ) + 1;
            }
            if( iFoundInRest == 0 ) // no found
            {
                // only no found at first time means no change
                if( iLoop == 0 )
                {
                    return rest;
                }
            }
            else
            { // found.
                sb.append( rest.substring( iReplaceStart - 1, iFoundInRest - 1 ) );
                sb.append( sDest );
                iReplaceStart = iFoundInRest + sLen;
                iCount--; // after all replacements
            }
            // if iFoundInRest == 0 --> we have no change the rest of the string
            if( iFoundInRest == 0 || iCount == 0 ) // no change
            {
                try
                {
                    sb.append( rest.substring( iReplaceStart - 1 ) );
                }
                catch( StringIndexOutOfBoundsException e )
                {
                    // nothing left to append
                }
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Summery function.<br>
     * Summarize the function over a given array.
     * 
     * @param groupFunc The summery function.
     * @param arr The array on which the function will applied.
     * @param sortedArr the array sorted with index.
     * @param interpretAsLong -1 not defined, 1 summarize with long numbers
     * @return The result of the relevant function applied to the specified array and range
     */
    public Object summaryFunction( int groupFunc, Object[] arr, Object[] sortedArr, int interpretAsLong )
    {
        return summaryFunction( groupFunc, arr, sortedArr, 0, arr != null ? arr.length : 0, interpretAsLong );
    }

    /**
     * Summary function.<br>
     * Summarize the function over a given array.
     * 
     * @param groupFunc The function.
     * @param arr Object array over which the operation will throw
     * @param sortedArr the array sorted with index
     * @param start index of first element in the array (NOTE: not in sortedArr)
     * @param length offset relative to start in the array (NOTE: not in sortedArr)
     * @param interpretAsLong -1 not defined, 1 summarize with long numbers
     * @return The result of the relevant function applied to the specified array and range
     */
    public Object summaryFunction( int groupFunc, Object[] arr, Object[] sortedArr, int start, int length, int interpretAsLong )
    {
        return getSummaryEvaluator().evaluate( groupFunc, arr, sortedArr, start, length, interpretAsLong );
    }

    /**
     * Creates the summary evaluator lazily.
     * 
     * @return Get the summery evaluator
     */
    private SummaryEvaluator getSummaryEvaluator()
    {
        if( summaryEvaluator == null )
        {
            summaryEvaluator = new SummaryEvaluator();
        }
        return summaryEvaluator;
    }

    @Override
    public int compare( Object obj1, Object obj2 )
    {
        try
        {
            return compareImpl( obj1, obj2 );
        }
        catch( java.lang.ClassCastException cce )
        {
            BaseUtils.error( "Objects: " + obj1.getClass().toString() + " <-> " + obj2.getClass().toString() );
            throw new RuntimeException( Msg.getMsg( "InvalidDataType", obj1, obj2 ), cce );
        }
    }

    /**
     * Re-Create the exception with position info.
     *
     * @param errorCode the error code
     * @param arg the formula exception.
     * @param eval The Evaluation instant
     * @return The re-created exception with real positions
     */
    public static ReportException createFormulaException( ErrorCode errorCode, Throwable arg, Evaluable eval )
    {
        String details = null;
        if( arg != null )
        {
            details = arg.getMessage();
            if( details == null )
            {
                details = arg.toString();
            }
        }
        return createFormulaException( errorCode, arg, eval, details );
    }
    
    /**
     * Re-Create the exception with position info.
     *
     * @param code the error code
     * @param cause the formula exception.
     * @param eval The Evaluation instance
     * @param details the details to the cause
     * @return The re-created exception with real positions
     */
    public static ReportException createFormulaException( ErrorCode code, Throwable cause, Evaluable eval, Object... details )
    {
        ReportException e = ReportExceptionFactory.createReportExceptionWithCause( cause, code, details );
        if( cause instanceof FormulaException )
        {
            FormulaException fe = (FormulaException) cause;
            e = new FormulaException( e, new Position( fe.getRow(), fe.getColumn(), fe.getLength(), fe.getStartIndex() ));
        }
        else if( eval instanceof EvaluableInternal )
        {
            e = new FormulaException( e, ((EvaluableInternal)eval).getPosition() );
        }
        return e;
    }

    /**
     * Wraps the exception into a FormulaException with the given position.
     * 
     * @param exception see {@link ReportException}
     * @param position The position of the error in the formula
     * @return The re-created exception with real positions
     */
    public static FormulaException createFormulaException( ReportException exception, Position position )
    {
        return new FormulaException( exception, position );
    }

    /**
     * Create a FormulaException with the parameter.
     * 
     * @param errorCode the error code of the application. At least the Message for this errorCode could parsed.
     * @param position The position of the exception.
     * @param details the details. The details will later the parameter from the Message. 
     * @return The formula exception.
     */
    public static FormulaException createFormulaException( ErrorCode errorCode, Position position, Object... details )
    {
        ReportException reportException = ReportExceptionFactory.createReportException( errorCode, details );
        return new FormulaException( reportException, position );
    }

    /**
     * gets intervals for dates for grouping
     * 
     * @param area the kind of date interval, 0 (day) to 11 (AM/PM)
     * @param currentPartValue The date value
     * @return Date intervals
     * @throws FormulaException throws if currentPartValue() is not in the correctFormat
     */
    public final Date[] getGroupingDatePart( int area, Object currentPartValue ) throws FormulaException
    {
        if( currentPartValue == null )
        {
            return null;
        }
        Calendar sectionCalendar = ObjectPool.getCalendar( formula.getServerLocale() );
        if( currentPartValue instanceof Date )
        {
            sectionCalendar.setTime( (Date)currentPartValue );
        }
        else
        {
            sectionCalendar.setTime( DateTime( currentPartValue ) );
        }
        sectionCalendar.set( Calendar.MILLISECOND, 0 );
        Date xBeg = null;
        Date xEnd = null;
        switch( area )
        {
        case 0: // day
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), sectionCalendar.get( Calendar.DATE ), 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.DATE, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 1: // week
            int dayOfMonth1 = sectionCalendar.get( Calendar.DATE ) - FormulaUtils.groupDayOfWeek( sectionCalendar.getTime() ) + 1;
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), dayOfMonth1, 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.WEEK_OF_MONTH, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 2: // two weeks
            int week = FormulaUtils.groupWeekOfYear( sectionCalendar.getTime() );
            int dayOfWeek = FormulaUtils.groupDayOfWeek( sectionCalendar.getTime() );
            if( week % 2 == 0 )
            {
                dayOfWeek += 7;
            }
            int dayOfMonth = sectionCalendar.get( Calendar.DATE ) - dayOfWeek + 1;
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), dayOfMonth, 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.WEEK_OF_MONTH, 2 );
            xEnd = sectionCalendar.getTime();
            break;
        case 3: // half month
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), sectionCalendar.get( Calendar.DATE ) < 16 ? 1
                : 16, 0, 0, 0 ); // the halves start on the 1st and on the 16th
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.DAY_OF_YEAR, sectionCalendar.get( Calendar.DATE ) == 1 ? 15 : sectionCalendar.getActualMaximum( Calendar.DATE ) - 15 );
            xEnd = sectionCalendar.getTime();
            break;
        case 4: // month
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), 1, 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.MONTH, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 5: // quarter
            int groupMonth = sectionCalendar.get( Calendar.MONTH );
            if( groupMonth < 3 )
            {
                groupMonth = 0;
            }
            else if( groupMonth < 6 )
            {
                groupMonth = 3;
            }
            else if( groupMonth < 9 )
            {
                groupMonth = 6;
            }
            else
            {
                groupMonth = 9;
            }
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), groupMonth, 1, 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.MONTH, 3 );
            xEnd = sectionCalendar.getTime();
            break;
        case 6: // half year
            groupMonth = sectionCalendar.get( Calendar.MONTH ) < 6 ? 0 : 6;
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), groupMonth, 1, 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.MONTH, 6 );
            xEnd = sectionCalendar.getTime();
            break;
        case 7: // year
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), 0, 1, 0, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.YEAR, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 8: // second
            sectionCalendar.set( Calendar.MILLISECOND, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.SECOND, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 9: // minute
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), sectionCalendar.get( Calendar.DATE ), sectionCalendar
                .get( Calendar.HOUR_OF_DAY ), sectionCalendar.get( Calendar.MINUTE ), 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.MINUTE, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 10: // hour
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), sectionCalendar.get( Calendar.DATE ), sectionCalendar
                .get( Calendar.HOUR_OF_DAY ), 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.HOUR_OF_DAY, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        case 11: // AM/PM
            sectionCalendar.set( sectionCalendar.get( Calendar.YEAR ), sectionCalendar.get( Calendar.MONTH ), sectionCalendar.get( Calendar.DATE ), sectionCalendar
                .get( Calendar.AM_PM ) == 0 ? 0 : 12, 0, 0 );
            xBeg = sectionCalendar.getTime();
            sectionCalendar.add( Calendar.AM_PM, 1 );
            xEnd = sectionCalendar.getTime();
            break;
        default:
            throw new UnsupportedOperationException( "Unsupported sectionWillBePrinted: " + area );
        }
        return new Date[] {xBeg, xEnd};
    }

    /**
     * Determines the day of the week of the date with the fixed first day of the week.
     * 
     * @param x the date
     * @return the day of the week
     */
    private final static int groupDayOfWeek( Date x )
    {
        if( x == null )
        {
            throw new NullPointerException( "Parameter 'x' is null" );
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek( FormulaUtils.getFirstDayOfWeek() );
        calendar.setTime( x );
        return calendar.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * Determines the week of the year of the date with the fixed first day of the week, where the week containing the 1st of January is week 1.
     * 
     * @param x date
     * @return week of the year.
     */
    private static final int groupWeekOfYear( Date x )
    {
        if( x == null )
        {
            throw new NullPointerException( "Parameter 'x' is null" );
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime( x );
        calendar.clear( Calendar.HOUR );
        calendar.clear( Calendar.HOUR_OF_DAY );
        calendar.clear( Calendar.MINUTE );
        calendar.clear( Calendar.SECOND );

        calendar.setFirstDayOfWeek( getFirstDayOfWeek() );
        calendar.setMinimalDaysInFirstWeek( 1 );

        return calendar.get( Calendar.WEEK_OF_YEAR );
    }

    /**
     * Compare to String.
     * 
     * @param s1 String 1 to compare
     * @param s2 String 2 to compare
     * @return &lt;0 s1 less than s2, 0 s1 equals s2, &gt;0 s1 greater than s2
     */
    public int compareCaseSensitive( String s1, String s2 )
    {
        return stringCollatorCaseSensitive.compare( s1, s2 );
    }

    /**
     * Compare to FormulaField.
     * 
     * @param f1 Field 1 to compare
     * @param f2 Field 2 to compare
     * @return true if the fields are equals, else false
     */
    public static boolean equals( FormulaField f1, FormulaField f2 )
    {
        if( f1 == null )
        {
            return f2 == null;
        }
        else
        {
            return f2 != null && f1.getFormula().equals( f2.getFormula() );
        }
    }
}
