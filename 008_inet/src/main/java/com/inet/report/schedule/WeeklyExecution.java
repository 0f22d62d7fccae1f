/*
 * Holds a weekly schedule (a week stepping, a list of weekdays numbered 1 to 7, and either one
 * start hour or an hour range with a step) and computes the next run after a given time. Each
 * setter records a range error in a shared error slot, runs validate() over every slot, and stores
 * the value only when no error remains, so a rejected value never replaces the stored one.
 * getNextExecutionTime starts at the start date with the configured hour and minute. It then steps
 * forward by the hour step inside the range, or to the next listed weekday, adding the week
 * stepping when the list wraps, until the candidate lies after the given time.
 */
package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

public class WeeklyExecution
        extends ScheduleExecution
{
    /**
     * Creates an instance without storing or validating any value.
     */
    WeeklyExecution()
    {
    }


    WeeklyExecution( Date startDate, int weekStepSize, int[] specificDays, int dayStepSize,
                     int hour1 )
            throws ScheduleException
    {
        // The superclass receives the start date, the day stepping and the single start hour; the
        // weekly values are validated afterwards, so a bad week step throws before the day list is
        // checked.
        super( startDate, dayStepSize, hour1 );
        setWeekStepSize( weekStepSize );
        setSpecificDays( specificDays );
        type = 2;
    }


    WeeklyExecution( Date startDate, int weekStepSize, int[] specificDays, int dayStepSize,
                     int hour1, int hour2,
                     int hourStepSize )
            throws ScheduleException
    {
        // Same as above, but with an hour range from hour1 to hour2 stepped by hourStepSize
        // instead of one start hour.
        super( startDate, dayStepSize, hour1, hour2, hourStepSize );

        setWeekStepSize( weekStepSize );
        setSpecificDays( specificDays );
        type = 2;
    }


    public void setWeekStepSize( int weekStepSize )
            throws ScheduleException
    {
        // The slot is cleared first so an earlier rejected week step no longer counts; validate()
        // reports errors from every slot, so a pending error elsewhere also blocks this call.
        stepErrors[3] = null;
        if( weekStepSize < 1 )
        {
            stepErrors[3] = ScheduleUtils.formatMessage( "Range_Error_Week_Stepping_Low",
                                                         new Object[]{ new Integer( 1 )
                                                         } );
        }

        String[] errors = validate();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE0059" );
        }

        // Reached only when validate() found no error; for example, 2 means every second week.
        setIntValue( 3, weekStepSize );
    }


    public void setSpecificDays( int[] specificDays )
            throws ScheduleException
    {
        dayErrors[2] = null;
        if( specificDays == null || specificDays.length == 0 )
        {
            dayErrors[2] = ScheduleUtils.localize( "ERR_Task_dayList" );
        }
        else
        {
            // Values 1 to 7 pass; each out-of-range value overwrites the message, so for {0, 9}
            // only the 'too high' message remains.
            for( int i = 0; i < specificDays.length; i++ )
            {
                if( specificDays[i] > 7 )
                {
                    dayErrors[2] = ScheduleUtils.localize( "Range_Error_Day_Value_High" );
                }
                if( specificDays[i] < 1 )
                {
                    dayErrors[2] = ScheduleUtils.localize( "Range_Error_Day_Value_Low" );
                }
            }
        }

        String[] errors = validate();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE0058" );
        }

        // The array is handed to storage only after validation passed.
        setIntArrayValue( 2, specificDays );
    }


    public int getWeekStepSize()
    {
        return getIntValue( 3 );
    }


    public int[] getSpecificDays()
    {
        return getIntArrayValue( 2 );
    }


    @Override
    int getType()
    {
        return 110;
    }


    /**
     * Calculates the next execution time after the given time.
     *
     * @param after the time after which the next execution is searched
     * @return the next execution time, or null if the end date or the cutoff date has been passed
     */
    @Override
    Date getNextExecutionTime( Calendar after )
    {
        Calendar.getInstance().setLenient( false );
        Calendar cal = (Calendar)after.clone();
        // The end date is compared with the given time, not with a computed candidate.
        if( getEndDate() != null && getEndDate().getTime() < cal.getTime().getTime() )
        {
            return null;
        }

        // Read as {step, first hour, last hour}; a step of 0 counts as no range, and the single
        // hour from slot 1 is used instead.
        int[] hours = getHourRange();
        if( hours == null || hours[0] == 0 )
        {
            hours = null;
        }
        // The search always restarts from the start date, so every occurrence since then is
        // stepped through before one after the given time is found.
        cal.setTime( getStartDate() );

        int hourStep = 1;
        cal.get( Calendar.HOUR_OF_DAY );
        int hour;
        if( hours != null )
        {
            hourStep = hours[0];
            hour = hours[1];
        }
        else
        {
            hour = getIntArrayValue( 1 )[0];
        }
        cal.set( Calendar.HOUR_OF_DAY, hour );
        // The minute comes from slot 0 and applies to every run; seconds and milliseconds are
        // zeroed so each candidate falls on a whole minute.
        cal.set( Calendar.MINUTE, getIntArrayValue( 0 )[0] );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        boolean isValid = cal.getTime().after( after.getTime() );

        int[] days = getIntArrayValue( 2 );
        int lastMatchingDay = -1;
        int currentDay = cal.get( Calendar.DAY_OF_WEEK );
        for( int i = 0; i < days.length; i++ )
        {
            // Listed days map onto Calendar weekdays as value % 7 + 1: 1 becomes Calendar.MONDAY
            // (2) and 7 becomes Calendar.SUNDAY (1), so the list treats Monday as the first day of
            // the week.
            if( ( days[i] % 7 + 1 ) == currentDay )
            {
                lastMatchingDay = i;
                break;
            }
        }

        // The start candidate counts only if it is later than the given time and falls on a listed
        // day.
        isValid &= lastMatchingDay >= 0;
        while( !isValid )
        {
            int currentDayOfYear = cal.get( Calendar.DAY_OF_YEAR );
            currentDay = cal.get( Calendar.DAY_OF_WEEK );
            int currentHour = cal.get( Calendar.HOUR_OF_DAY );
            // Wraps at midnight, e.g. 23 + 2 gives 1. For the range 22 to 2 with step 2, the
            // checks below keep 0 and 2 on the same day, while 4 fails all three tests and moves
            // on to the next day; coming back to the first hour also moves on.
            currentHour = ( currentHour + hourStep ) % 24;
            // true if the next hour step stays within the configured hour range
            boolean changeDay = hours != null && currentHour != hour
                                && ( ( hours[1] <= currentHour && currentHour <= hours[2] )
                                     || ( currentHour <= hours[2] && hours[2] <= hours[1] )
                                     || ( hours[2] <= hours[1] && hours[1] <= currentHour ) );

            lastMatchingDay = -1;
            for( int i = 0; i < days.length; i++ )
            {
                if( ( days[i] % 7 + 1 ) == currentDay )
                {
                    lastMatchingDay = i;
                    break;
                }
            }

            // A new day is needed when no range is set, when the next hour leaves the range, or
            // when the current day is not listed.
            if( !changeDay || lastMatchingDay < 0 )
            {
                // move to the next configured day
                int dayStep = 1;
                int weekStep = 0;
                if( days != null )
                {
                    if( lastMatchingDay < 0 )
                    {
                        // find the configured day before the current week day
                        for( int i = 0; i < days.length; i++ )
                        {
                            // Finds the first listed day that comes later in the Calendar week and
                            // takes the entry before it, wrapping to the last entry; Tuesday (3)
                            // with days {1, 4} gives index 0, so the next entry is Thursday.
                            if( days[i] % 7 + 1 <= currentDay )
                            {
                                continue;
                            }
                            lastMatchingDay = i - 1;
                            if( lastMatchingDay < 0 )
                            {
                                lastMatchingDay += days.length;
                            }
                            break;
                        }
                        // Reached when no listed day lies later in the Calendar week, or on
                        // Sunday, which is Calendar day 1 but last in list order; the jump then
                        // goes to the first listed day, with the week stepping reduced by one on
                        // Sunday.
                        if( lastMatchingDay == -1 || currentDay == 1 )
                        {
                            // The week stepping is applied only when slot 3 holds no array value.
                            if( getIntArrayValue( 3 ) == null )
                            {
                                weekStep = (int)getIntValue( 3 );
                                if( currentDay == 1 )
                                {
                                    weekStep--;
                                }
                            }
                            lastMatchingDay = days.length - 1;
                        }
                    }
                    else if( lastMatchingDay == days.length - 1 && getIntArrayValue( 3 ) ==
                                                                   null )
                    {
                        // The current day is the last listed one, so the next run falls in a later
                        // week.
                        weekStep = (int)getIntValue( 3 );
                    }
                    // Days until the next listed entry, negative when that entry is earlier in the
                    // week: Friday (6) with days {1, 4} and week stepping 2 gives 2 - 6 = -4, plus
                    // 14 days, which lands on Monday two weeks later.
                    dayStep = days[( lastMatchingDay + 1 ) % days.length] + 1 - currentDay;
                    // A positive dayStep already spans the week: with days {7} on Sunday (1) it is
                    // 7 + 1 - 1 = 7, so with week stepping 1 the extra week is dropped and the
                    // result is the next Sunday.
                    if( weekStep > 0 && dayStep > 0 )
                    {
                        weekStep--;
                    }
                }
                // A day of year past the end of the year, or below 1, rolls into the adjacent year
                // only on a lenient calendar, which is the Calendar default.
                cal.set( Calendar.DAY_OF_YEAR, currentDayOfYear + dayStep + weekStep * 7 );

                // Each new day restarts at the first hour; the minute stays unchanged.
                cal.set( Calendar.HOUR_OF_DAY, hour );

            }
            else
            { //only the hour (the day is the same)
                // Still inside the range on a listed day, so only the hour step is added.
                cal.add( Calendar.HOUR_OF_DAY, hourStep );
            }

            isValid = cal.getTime().after( after.getTime() );
            // Returns null as soon as a candidate passes the cutoff, even if no candidate after
            // the given time has been found yet.
            if( cutoffDate != null && cal.getTime().after( cutoffDate ) )
            {
                return null;
            }
        }

        return cal.getTime();
    }


}
