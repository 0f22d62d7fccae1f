package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Static date helpers for the prompt input: year pattern, week and year lists and the preset date
 * ranges.
 */
public class DateHelper {

    /**
     * Fixes the date pattern: if the year has only 2 digits, the pattern is
     * changed to show 4 digits.
     *
     * @param df DateFormat
     */
    public static void fixYearPattern( DateFormat df ) {
        // Other DateFormat implementations, patterns already holding "yyyy" and patterns without
        // "yy" are left unchanged.
        if( df instanceof SimpleDateFormat ) {
            String s = ( (SimpleDateFormat)df ).toPattern();
            if( s.indexOf( "yyyy" ) == -1 ) {
                int i = s.indexOf( "yy" );
                if( i != -1 ) {
                    // Inserts "yy" before the first "yy", e.g. "dd.MM.yy" becomes "dd.MM.yyyy".
                    s = s.substring( 0, i ) + "yy" + s.substring( i );
                    ( (SimpleDateFormat)df ).applyPattern( s );
                }
            }
        }
    }

    /**
     *
     * @param year the year
     * @return week numbers for the year
     */
    static Integer[] getWeekNumbers( int year ) {
        // Counts weeks by the WEEK_OF_YEAR of the last day of the year under the default locale
        // rules. A result of 53 yields 1..53; a result of 1 yields 1..52.
        Calendar cal = Calendar.getInstance();
        cal.set( Calendar.YEAR, year );
        cal.set( Calendar.MONTH, 11 ); // DECEMBER, JANUARY == 0
        cal.set( Calendar.DAY_OF_MONTH, 31 ); // last day of the year
        int count = cal.get( Calendar.WEEK_OF_YEAR );
        // the last days belong to the first week of the next year, so use at most 52 weeks
        if( count == 1 ) {
            count = 52;
        }
        Integer[] weeks = new Integer[count];
        for( int i = 1; i <= weeks.length; i++ ) {
            weeks[i - 1] = new Integer( i );
        }
        return weeks;
    }

    /**
     * n recent years relative to the year of this date, starting with the actual year
     *
     * @param num number of requested years
     * @return Object[] all years
     */
    static Integer[] getRecentYears( int num ) {
        // Starts at the current year and counts down: for year Y and num 3 the result is Y, Y-1,
        // Y-2. num 0 gives an empty array.
        Integer[] years = new Integer[num];
        Calendar c = Calendar.getInstance();
        int t_year = c.get( Calendar.YEAR );
        for( int i = 0; i < num; i++ ) {
            years[i] = new Integer( t_year - i );
        }
        return years;
    }

    /**
     * Builds a list of 'default' date ranges.
     *
     * @param type the prompt type
     * @return the ranges
     */
    static Vector getDateRangeChoices( int type ) {
        // Set the Calendar object to now.
        Calendar cal = Calendar.getInstance();
        Vector bufChoices = new Vector();
        // cal is reused for every range, so the current instant and day are saved to restart the
        // later ranges from now.
        long now_time = ( cal.getTimeInMillis() );
        int now_day = cal.get( Calendar.DAY_OF_YEAR );

        String descr;
        RangePromptValue drc;

        // Year to date
        Date to = cal.getTime();
        // Only "from" is cut to midnight; "Year to date" ends at the current instant including its
        // time.
        clearTime( cal );
        cal.set( Calendar.DAY_OF_YEAR, 1 );
        Date from = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.YearToDate" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        // This Year
        cal.setTime( from );
        // For type 9 each range ends on its last day with an inclusive end; otherwise it ends at
        // the start of the next period with an exclusive end. This year is thus Jan 1 to Dec 31
        // for type 9, else Jan 1 to Jan 1 of next year.
        cal.add( Calendar.YEAR, 1 );
        if( type == 9 ) {
            cal.add( Calendar.DAY_OF_YEAR, -1 );
        }
        to = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.ThisYear" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        // Last Year
        cal.setTime( from );
        // Back one year for the start, then forward one year again, so last year ends where this
        // year begins.
        cal.add( Calendar.YEAR, -1 );
        from = cal.getTime();
        cal.add( Calendar.YEAR, 1 );
        if( type == 9 ) {
            cal.add( Calendar.DAY_OF_YEAR, -1 );
        }
        to = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.LastYear" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        // This Month
        cal.setTimeInMillis( now_time );
        clearTime( cal );
        cal.set( Calendar.DAY_OF_YEAR, now_day );
        cal.set( Calendar.DAY_OF_MONTH, 1 );
        from = cal.getTime();
        // E.g. in a 30-day month: from the 1st to the 1st of the next month, or to the 30th for
        // type 9.
        cal.add( Calendar.MONTH, 1 );
        if( type == 9 ) {
            cal.add( Calendar.DAY_OF_YEAR, -1 );
        }
        to = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.ThisMonth" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        // Last Month
        cal.setTime( from );
        cal.add( Calendar.MONTH, -1 );
        from = cal.getTime();
        cal.add( Calendar.MONTH, 1 );
        if( type == 9 ) {
            cal.add( Calendar.DAY_OF_YEAR, -1 );
        }
        to = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.LastMonth" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        // This week
        cal.setTimeInMillis( now_time );
        clearTime( cal );
        // The start uses the locale's first day of the week and stays in the current week as the
        // locale counts it.
        cal.set( Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() );
        from = cal.getTime();
        cal.add( Calendar.DAY_OF_YEAR, 7 );
        if( type == 9 ) {
            cal.add( Calendar.DAY_OF_YEAR, -1 );
        }
        to = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.ThisWeek" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        // Last Week
        cal.setTime( from );
        // One week back from this week's start; the end is that start again (the day before for
        // type 9).
        cal.add( Calendar.WEEK_OF_YEAR, -1 );
        from = cal.getTime();
        cal.add( Calendar.DAY_OF_YEAR, 7 );
        if( type == 9 ) {
            cal.add( Calendar.DAY_OF_YEAR, -1 );
        }
        to = cal.getTime();
        descr = MessageLookup.getMessage( "prompt.LastWeek" );
        drc = createRangeOption( descr, from, to, type );
        bufChoices.add( drc );

        cal.setTimeInMillis( now_time );
        return bufChoices;
    }

    /**
     * The start is always inclusive; the end is inclusive only for type 9, which matches the
     * one-day pullback in getDateRangeChoices. Each end gets its own Calendar so later changes to
     * one range leave the others alone.
     */
    static RangePromptValue createRangeOption( String descr, Date from, Date to, int type ) {
        RangePromptValue drc = new RangePromptValue( type );
        if( descr != null ) {
            drc.setDescription( descr );
        }
        drc.setToInclusive( type == 9 ); // keep date range narrow
        drc.setFromInclusive( true ); // date and datetime ranges are always inclusive
        drc.setOnlyDescription( true );
        Calendar near = Calendar.getInstance();
        near.setTime( from );
        Calendar far = Calendar.getInstance();
        far.setTime( to );
        drc.setFrom( new TypedPromptValue( near, null, type ) );
        drc.setTo( new TypedPromptValue( far, null, type ) );
        return drc;
    }

    /**
     *  This method clears the time fields of a Calendar.
     *
     *  @param date the date
     */
    public static void clearTime( Calendar date ) {
        // HOUR_OF_DAY is used instead of HOUR so afternoon times also go to midnight.
        date.set( Calendar.HOUR_OF_DAY, 0 );
        date.set( Calendar.MINUTE, 0 );
        date.set( Calendar.SECOND, 0 );
        date.set( Calendar.MILLISECOND, 0 );
    }

}
