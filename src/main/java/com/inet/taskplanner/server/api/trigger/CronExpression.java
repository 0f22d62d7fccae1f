package com.inet.taskplanner.server.api.trigger;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.BitSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parsed cron expression of five fields as described at {@link CronTriggerBuilder}.
 */
class CronExpression
{
    /** how far to look ahead for the next time */
    private static final int YEARS_AHEAD = 8;

    private final BitSet     minutes;

    private final BitSet     hours;

    private final String     dayOfMonth;

    private final BitSet     months;

    private final String     dayOfWeek;

    /**
     * @param expression the expression
     * @throws IllegalArgumentException if the expression can't be read
     */
    CronExpression( @Nonnull String expression )
    {
        String[] fields = expression.trim().split( "\\s+" );
        if( fields.length != 5 )
        {
            throw new IllegalArgumentException( "A cron expression needs 5 fields: " + expression );
        }
        minutes = parse( fields[0], 0, 59 );
        hours = parse( fields[1], 0, 23 );
        dayOfMonth = fields[2];
        months = parse( fields[3], 1, 12 );
        dayOfWeek = fields[4];
        // check the day fields once so that a damaged expression fails here and not on the first run
        matchesDay( ZonedDateTime.now() );
    }

    /**
     * @param after the time after which to look
     * @return the next matching minute or null if none within the next years
     */
    @Nullable
    ZonedDateTime next( @Nonnull ZonedDateTime after )
    {
        ZonedDateTime day = after.truncatedTo( ChronoUnit.DAYS );
        ZonedDateTime end = day.plusYears( YEARS_AHEAD );
        for( ; day.isBefore( end ); day = day.plusDays( 1 ) )
        {
            if( !months.get( day.getMonthValue() ) || !matchesDay( day ) )
            {
                continue;
            }
            for( int h = hours.nextSetBit( 0 ); h >= 0; h = hours.nextSetBit( h + 1 ) )
            {
                for( int m = minutes.nextSetBit( 0 ); m >= 0; m = minutes.nextSetBit( m + 1 ) )
                {
                    ZonedDateTime time = day.withHour( h ).withMinute( m );
                    if( time.isAfter( after ) )
                    {
                        return time;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both day fields must match; "?" and "*" match every day.
     * @param day the day
     * @return true if the expression fires on this day
     */
    private boolean matchesDay( ZonedDateTime day )
    {
        return matchesDayOfMonth( day ) && matchesDayOfWeek( day );
    }

    /**
     * @param day the day
     * @return true if the day of month field matches
     */
    private boolean matchesDayOfMonth( ZonedDateTime day )
    {
        if( "?".equals( dayOfMonth ) )
        {
            return true;
        }
        int last = day.with( TemporalAdjusters.lastDayOfMonth() ).getDayOfMonth();
        if( "L".equals( dayOfMonth ) )
        {
            return day.getDayOfMonth() == last;
        }
        return parse( dayOfMonth, 1, 31 ).get( day.getDayOfMonth() );
    }

    /**
     * @param day the day
     * @return true if the day of week field matches
     */
    private boolean matchesDayOfWeek( ZonedDateTime day )
    {
        if( "?".equals( dayOfWeek ) )
        {
            return true;
        }
        int cronDay = day.getDayOfWeek().getValue() % 7 + 1; // Sunday = 1
        int dayInMonth = day.getDayOfMonth();
        if( dayOfWeek.endsWith( "L" ) )
        {
            int weekday = Integer.parseInt( dayOfWeek.substring( 0, dayOfWeek.length() - 1 ) );
            int last = day.with( TemporalAdjusters.lastDayOfMonth() ).getDayOfMonth();
            return cronDay == weekday && dayInMonth + 7 > last;
        }
        int hash = dayOfWeek.indexOf( '#' );
        if( hash > 0 )
        {
            int weekday = Integer.parseInt( dayOfWeek.substring( 0, hash ) );
            int nth = Integer.parseInt( dayOfWeek.substring( hash + 1 ) );
            return cronDay == weekday && ( dayInMonth - 1 ) / 7 + 1 == nth;
        }
        return parse( dayOfWeek, 1, 7 ).get( cronDay );
    }

    /**
     * Parse a field of numbers: "*", "n", "a-b", "a,b", "*&#47;n", "a/n", "a-b/n".
     * @param field the field
     * @param min the smallest value
     * @param max the largest value
     * @return the set values
     */
    private static BitSet parse( String field, int min, int max )
    {
        BitSet set = new BitSet( max + 1 );
        for( String part : field.split( "," ) )
        {
            int step = 1;
            int slash = part.indexOf( '/' );
            if( slash >= 0 )
            {
                step = Integer.parseInt( part.substring( slash + 1 ) );
                part = part.substring( 0, slash );
            }
            int from;
            int to;
            if( "*".equals( part ) || "?".equals( part ) )
            {
                from = min;
                to = max;
            }
            else
            {
                int dash = part.indexOf( '-' );
                from = Integer.parseInt( dash > 0 ? part.substring( 0, dash ) : part );
                to = dash > 0 ? Integer.parseInt( part.substring( dash + 1 ) ) : slash >= 0 ? max : from;
            }
            if( from < min || to > max || from > to || step < 1 )
            {
                throw new IllegalArgumentException( "Invalid cron field: " + field );
            }
            for( int i = from; i <= to; i += step )
            {
                set.set( i );
            }
        }
        return set;
    }
}
