package com.inet.search.command;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the search expression for a date value entered in the search field. Date tags index their values as
 * milliseconds, so a date entered by the user becomes a range of milliseconds: a day, a month or a year. For example
 * "2024-05" finds every value in May 2024 and "&gt;2024-05" every value after May 2024.
 */
class DateSearchExpressionFactory
{

    /**
     * ISO form: year, year-month or year-month-day.
     */
    private static final Pattern ISO_DATE = Pattern.compile( "(\\d{4})(?:-(\\d{1,2})(?:-(\\d{1,2}))?)?" );

    private DateSearchExpressionFactory()
    {
        // static only
    }

    /**
     * Create the expression for a date value.
     *
     * @param tagName the date tag
     * @param operator the operator entered in front of the value
     * @param value the date as text
     * @param genericLocale true if only the ISO form is valid, else also the short and medium date form of the client
     *            locale
     * @return the expression; if the value is not a date then a condition with the text which finds nothing in a date
     *         index
     */
    @Nonnull
    static SearchExpression create( @Nullable String tagName, @Nonnull SearchTermOperator operator,
                                    @Nonnull String value, boolean genericLocale )
    {
        long[] range = parseRange( value.trim(), genericLocale );
        if( range == null )
        {
            return new SearchCondition( tagName, operator, value, true );
        }
        Long min = Long.valueOf( range[0] );
        Long max = Long.valueOf( range[1] );
        switch( operator )
        {
            case GT:
                return new SearchCondition( tagName, SearchTermOperator.GT, max, true );
            case GE:
                return new SearchCondition( tagName, SearchTermOperator.GE, min, true );
            case LT:
                return new SearchCondition( tagName, SearchTermOperator.LT, min, true );
            case LE:
                return new SearchCondition( tagName, SearchTermOperator.LE, max, true );
            case Unequals:
                return new SearchCondition( tagName, SearchTermOperator.NOT_BETWEEN, new Object[] { min, max }, true );
            default:
                return new SearchCondition( tagName, SearchTermOperator.BETWEEN, new Object[] { min, max }, true );
        }
    }

    /**
     * Parse the text to the first and the last millisecond of the time span it names, in the time zone of the client.
     *
     * @param text the text
     * @param genericLocale true to accept only the ISO form
     * @return the first and the last millisecond or null if the text is not a date
     */
    @Nullable
    private static long[] parseRange( String text, boolean genericLocale )
    {
        TimeZone timeZone = ClientTimezone.getTimeZone();
        Calendar calendar = Calendar.getInstance( timeZone );
        calendar.clear();
        int field;
        Matcher matcher = ISO_DATE.matcher( text );
        if( matcher.matches() )
        {
            int year = Integer.parseInt( matcher.group( 1 ) );
            String month = matcher.group( 2 );
            String day = matcher.group( 3 );
            calendar.setLenient( false );
            calendar.set( Calendar.YEAR, year );
            field = Calendar.YEAR;
            if( month != null )
            {
                calendar.set( Calendar.MONTH, Integer.parseInt( month ) - 1 );
                field = Calendar.MONTH;
            }
            if( day != null )
            {
                calendar.set( Calendar.DAY_OF_MONTH, Integer.parseInt( day ) );
                field = Calendar.DAY_OF_MONTH;
            }
            try
            {
                calendar.getTimeInMillis();
            }
            catch( IllegalArgumentException e )
            {
                // a month or day out of range
                return null;
            }
            calendar.setLenient( true );
        }
        else if( genericLocale )
        {
            return null;
        }
        else
        {
            Date date = parseLocalized( text, ClientLocale.getThreadLocale(), timeZone );
            if( date == null )
            {
                return null;
            }
            calendar.setTime( date );
            calendar.set( Calendar.HOUR_OF_DAY, 0 );
            calendar.set( Calendar.MINUTE, 0 );
            calendar.set( Calendar.SECOND, 0 );
            calendar.set( Calendar.MILLISECOND, 0 );
            field = Calendar.DAY_OF_MONTH;
        }
        long start = calendar.getTimeInMillis();
        calendar.add( field, 1 );
        return new long[] { start, calendar.getTimeInMillis() - 1 };
    }

    /**
     * Parse the whole text with the short or the medium date format of the locale.
     *
     * @param text the text
     * @param locale the locale
     * @param timeZone the time zone
     * @return the date or null
     */
    @Nullable
    private static Date parseLocalized( String text, Locale locale, TimeZone timeZone )
    {
        for( int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM } )
        {
            DateFormat format = DateFormat.getDateInstance( style, locale );
            format.setLenient( false );
            format.setTimeZone( timeZone );
            ParsePosition position = new ParsePosition( 0 );
            Date date = format.parse( text, position );
            if( date != null && position.getIndex() == text.length() )
            {
                return date;
            }
        }
        return null;
    }
}
