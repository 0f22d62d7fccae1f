package com.inet.taskplanner.server.api.trigger;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.trigger.time.MonthlyDay;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;

/**
 * The settings of a trigger of a task: "trigger.time" (a start date that repeats, see {@link TimeTriggerBuilder}) or
 * "trigger.cron" (a cron expression, see {@link CronTriggerBuilder}).
 */
public class TriggerDefinition extends AbstractDefinition
{
    /**
     * @param extensionName "trigger.time" or "trigger.cron"
     */
    public TriggerDefinition( @Nonnull String extensionName )
    {
        super( extensionName );
    }

    /**
     * @param extensionName "trigger.time" or "trigger.cron"
     * @param properties the properties
     */
    public TriggerDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }

    /**
     * Compute when the trigger fires next.
     * @param after the time after which to look
     * @return the next time or null if the trigger never fires again
     * @throws IllegalArgumentException if the settings are damaged, e.g. a cron expression that can't be read
     */
    @Nullable
    public ZonedDateTime getNextFireTime( @Nonnull ZonedDateTime after )
    {
        switch( getExtensionName() )
        {
            case CronTriggerBuilder.EXTENSION_NAME:
                String expression = getProperty( CronTriggerBuilder.EXPRESSION );
                if( expression == null )
                {
                    throw new IllegalArgumentException( "no cron expression" );
                }
                return new CronExpression( expression ).next( after );
            case TimeTriggerBuilder.EXTENSION_NAME:
                return nextTime( after );
            default:
                throw new IllegalArgumentException( "unknown trigger " + getExtensionName() );
        }
    }

    /**
     * The next time of a time trigger.
     * @param after the time after which to look
     * @return the time or null
     */
    @Nullable
    private ZonedDateTime nextTime( @Nonnull ZonedDateTime after )
    {
        String start = getProperty( TimeTriggerBuilder.START );
        if( start == null )
        {
            throw new IllegalArgumentException( "no start date" );
        }
        ZoneId zone = after.getZone();
        ZonedDateTime startDate = Instant.ofEpochMilli( Long.parseLong( start ) ).atZone( zone );
        String repeatName = getProperty( TimeTriggerBuilder.REPEAT );
        RepeatInterval repeat = repeatName == null ? RepeatInterval.NONE : RepeatInterval.valueOf( repeatName );
        String dayName = getProperty( TimeTriggerBuilder.MONTHLY_DAY );
        MonthlyDay monthlyDay = dayName == null ? MonthlyDay.INITIAL : MonthlyDay.valueOf( dayName );
        if( startDate.isAfter( after ) && repeat != RepeatInterval.MONTHLY )
        {
            return startDate;
        }
        switch( repeat )
        {
            case NONE:
                return null;
            case DAILY:
                return stepUntilAfter( startDate, after, 1, ChronoUnit.DAYS );
            case WEEKLY:
                return stepUntilAfter( startDate, after, 1, ChronoUnit.WEEKS );
            case TWOWEEKS:
                return stepUntilAfter( startDate, after, 2, ChronoUnit.WEEKS );
            case QUARTERLY:
                return stepMonthsUntilAfter( startDate, after, 3 );
            case YEARLY:
                return stepMonthsUntilAfter( startDate, after, 12 );
            case WORKDAYS:
                ZonedDateTime next = stepUntilAfter( startDate, after, 1, ChronoUnit.DAYS );
                while( next.getDayOfWeek() == DayOfWeek.SATURDAY || next.getDayOfWeek() == DayOfWeek.SUNDAY )
                {
                    next = next.plusDays( 1 );
                }
                return next;
            default: // MONTHLY
                for( int i = 0;; i++ )
                {
                    ZonedDateTime month = startDate.withDayOfMonth( 1 ).plusMonths( i );
                    ZonedDateTime candidate = dayInMonth( month, monthlyDay, startDate.getDayOfMonth() );
                    if( !candidate.isBefore( startDate ) && candidate.isAfter( after ) )
                    {
                        return candidate;
                    }
                }
        }
    }

    /**
     * @param start the start
     * @param after the time after which to look
     * @param step the length of a step
     * @param unit the unit of a step
     * @return the first time start + n * step after "after"
     */
    private static ZonedDateTime stepUntilAfter( ZonedDateTime start, ZonedDateTime after, int step, ChronoUnit unit )
    {
        long steps = Math.max( 0, unit.between( start, after ) / step - 1 );
        ZonedDateTime next = start.plus( steps * step, unit );
        while( !next.isAfter( after ) )
        {
            next = next.plus( step, unit );
        }
        return next;
    }

    /**
     * @param start the start
     * @param after the time after which to look
     * @param months the months of a step
     * @return the first time start + n * months after "after"; the day is kept or the last day of a shorter month
     */
    private static ZonedDateTime stepMonthsUntilAfter( ZonedDateTime start, ZonedDateTime after, int months )
    {
        for( long n = Math.max( 0, ChronoUnit.MONTHS.between( start, after ) / months - 1 );; n++ )
        {
            ZonedDateTime next = start.plusMonths( n * months );
            if( next.isAfter( after ) )
            {
                return next;
            }
        }
    }

    /**
     * @param month a time in the month, with the time of day of the trigger
     * @param day which day
     * @param initialDay the day of the start date
     * @return the time on that day of the month
     */
    private static ZonedDateTime dayInMonth( ZonedDateTime month, MonthlyDay day, int initialDay )
    {
        int last = month.with( TemporalAdjusters.lastDayOfMonth() ).getDayOfMonth();
        switch( day )
        {
            case FIRST:
                return month.withDayOfMonth( 1 );
            case SECOND:
                return month.withDayOfMonth( 2 );
            case THIRD:
                return month.withDayOfMonth( 3 );
            case FOURTH:
                return month.withDayOfMonth( 4 );
            case LAST:
                return month.withDayOfMonth( last );
            default:
                return month.withDayOfMonth( Math.min( initialDay, last ) );
        }
    }
}
