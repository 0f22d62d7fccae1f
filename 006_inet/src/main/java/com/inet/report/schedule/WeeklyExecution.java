package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

public class WeeklyExecution extends ScheduleExecution
{
    WeeklyExecution()
    {
        // Starts now at hour 0, minute 0, with no days or week step set.
        super( new Date(), 0, 0 );
        executionType = 2;
    }

    WeeklyExecution( Date startDate, int weekStepSize, int[] days, int hour, int minute ) throws ScheduleException
    {
        super( startDate, hour, minute );
        setWeekStepSize( weekStepSize );
        setSpecificDays( days );
        executionType = 2;
    }

    WeeklyExecution( Date startDate, int weekStepSize, int[] days, int hour, int minute, int endHour, int endMinute ) throws ScheduleException
    {
        super( startDate, hour, minute, endHour, endMinute );
        setWeekStepSize( weekStepSize );
        setSpecificDays( days );
        executionType = 2;
    }

    /**
     * Set the weekly interval (stepping) for recurring events. This parameter indicate the numbers of weeks to be left out between each generated event.
     * 1: An event occurs in the specific weeks selected after each consecutive week.
     * 2: An event occurs in the specific weeks selected after every two weeks and stops for 1 week (0 and one more).  
     * Note: this is a platform-independent definition of weeks. Where the week starts depends on the underlying system.
     * @param weeks number of weeks to stop. Must be 1 or more.
     * @throws ScheduleException if the value is invalid
     */
    public void setWeekStepSize( int weeks ) throws ScheduleException
    {
        // 1 means every week. A lower value records an error, and the call throws before anything
        // is stored.
        fieldErrors[3] = null;
        if( weeks < 1 )
            fieldErrors[3] = ScheduleUtils.getMsg("Range_Error_Week_Stepping_Low", new Integer(1));
        String[] errors = getErrorMessages();
        if( errors.length > 0 )
            throw new ScheduleException( errors, "SE0059" );
        setIntValue( 3, weeks );
    }

    /**
     * Set the days on which a weekly event should occur. The day array contains a value to select 1=Monday, 2=Tuesday, ... , 7=Sunday
     * @param days An integer values for the days with 1 = Monday, 2 = Tuesday ... 7 = Sunday.
     * @throws ScheduleException if the days are missing or out of range
     */
    public void setSpecificDays( int[] days ) throws ScheduleException
    {
        specificErrors[2] = null;
        if( days == null || days.length == 0 )
            specificErrors[2] = ScheduleUtils.getMsg("ERR_Task_dayList");
        else
        {
            for( int i = 0; i < days.length; i++ )
            {
                // Each bad day overwrites the same slot, so only the last one's message remains:
                // for {0, 9} the "too high" message is kept.
                if( days[i] > 7 )
                    specificErrors[2] = ScheduleUtils.getMsg("Range_Error_Day_Value_High");
                if( days[i] < 1 )
                    specificErrors[2] = ScheduleUtils.getMsg("Range_Error_Day_Value_Low");
            }
        }
        String[] errors = getErrorMessages();
        if( errors.length > 0 )
            throw new ScheduleException( errors, "SE0058" );
        setIntArrayValue( 2, days );
    }

    /**
     * Get the weekly interval (stepping) for recurring events. This parameter indicate the numbers of weeks to be left out between each generated event.
     * 1: An event occurs in the specific weeks selected after each consecutive week.
     * 2: An event occurs in the specific weeks selected after every two weeks and stops for 1 week (0 and one more).  
     * Note: this is a platform-independent definition of weeks. Where the week starts depends on the underlying system..
     * @return The number of weeks to stop until an event is generated in the next week
     */
    public int getWeekStepSize()
    {
        return getIntValue( 3 );
    }

    /**
     * Get the days on which a weekly event should occur. The day array contains a value to select 1=Monday, 2=Tuesday, ... , 7=Sunday
     * @return An integer values for the days with 1 = Monday, 2 = Tuesday ... 7 = Sunday.
     */
    public int[] getSpecificDays()
    {
        return getIntArrayValue( 2 );
    }

    @Override
    int getExecutionType()
    {
        return 110;
    }

    @Override
    Date getNextExecutionTime( Calendar currentDate )
    {
        // Helper Calendar. If we change it, it has no effect on the current time.
        Calendar helper = Calendar.getInstance();

        helper.setLenient( false );

        // Work on a copy so that the given calendar is not changed.
        Calendar calendar = ( Calendar )currentDate.clone();
        // Once the end date is before the current time, no further execution exists.
        if( getEndDate() != null && getEndDate().getTime() < calendar.getTime().getTime() )
        {
            return null;
        }
        // The hour range can be null; a step size of 0 means that no range is used
        int[] range = getHourRange();
        // Element 0 is the hour step, element 1 the first hour and element 2 the last. A step of 0
        // is treated as no range.
        if( range != null && range[0] == 0 )
        {
            range = null;
        }
        // set start date as base date
        calendar.setTime( getStartDate() );
        // At first we search a hourOfDay.
        int minuteOfHour;
        int hourOfDay = calendar.get( Calendar.HOUR_OF_DAY );
        int hourOfDayStepSize = 1;
        if( range != null )
        {
            // The next event is inside of a hour range
            hourOfDayStepSize = range[0];
            hourOfDay = range[1];
        }
        else
        {
            // No hourRange is defined. So we use the first hour of hourOfDay.
            hourOfDay = getIntArrayValue( 1 )[0];
        }
        calendar.set( Calendar.HOUR_OF_DAY, hourOfDay );
        minuteOfHour = getIntArrayValue( 0 )[0];
        calendar.set( Calendar.MINUTE, minuteOfHour );
        calendar.set( Calendar.SECOND, 0 );
        // this resets millisecond to 0!
        calendar.set( Calendar.MILLISECOND, 0 );

        // after() is strict, so a time equal to currentDate is not returned again.
        boolean result = calendar.getTime().after( currentDate.getTime() );

        int iterDayOfWeek = -1;
        int currentDayOfWeek;
        int nextDayOfWeek = calendar.get( Calendar.DAY_OF_WEEK );
        int[] specificDays = getIntArrayValue( 2 );
        for( int i = 0; i < specificDays.length; i++ )
        {
            // Days here count 1=Monday to 7=Sunday, while Calendar counts 1=Sunday to 7=Saturday.
            // (d % 7) + 1 converts between them: Monday 1 becomes 2 (Calendar.MONDAY) and Sunday 7
            // becomes 0 + 1 = 1 (Calendar.SUNDAY).
            if( ( ( specificDays[i] % 7 ) + 1 ) == nextDayOfWeek )
            {
                iterDayOfWeek = i;
                break;
            }
        }
        // The first candidate is the start date at the first configured hour and minute. It is
        // accepted only if it lies after currentDate and falls on a selected day; otherwise the
        // loop below steps forward from it.
        result = result & iterDayOfWeek >= 0;
        // found next event that is in the future
        while( !result )
        {
            // the day of week of the current calendar value
            currentDayOfWeek = calendar.get( Calendar.DAY_OF_WEEK );

            // count up. otherwise we stay at some point!!
            int nextHour = ( calendar.get( Calendar.HOUR_OF_DAY ) + hourOfDayStepSize ) % 24;

            // check if the next hour is still in the range for hourOfDay. This is only possible if we have an range
            boolean sameHour = range != null
                && nextHour != hourOfDay // the next hour is not the start hour of the range
                //logically check if we are between our actual allowed range
                && ( ( range[1] <= nextHour && nextHour <= range[2] )  // [*from*][*next*][*to*]
                || ( nextHour <= range[2] && range[2] <= range[1] )  // [*next*][*to*][*from*]
                || ( range[2] <= range[1] && range[1] <= nextHour ) ); // [*to*][*from*][*next*]

            int iterDayOfWeek1 = -1;
            for( int i = 0; i < specificDays.length; i++ )
            {
                if( ( ( specificDays[i] % 7 ) + 1 ) == currentDayOfWeek )
                {
                    iterDayOfWeek1 = i;
                    break;
                }
            }

            // The hour range may wrap past midnight. With from 22 and to 2, next hours 23 and 1
            // are inside the range and 3 is not. nextHour wraps modulo 24, so 23 plus a step of 2
            // gives 1. Hour steps are taken only on a selected day.
            if( sameHour && iterDayOfWeek1 >= 0 )
            {
                // The next hour is within the range
                calendar.add( Calendar.HOUR_OF_DAY, hourOfDayStepSize );
            }
            else
            {
                // Now we calculate the next day specified in our original specific days
                int nextDay = 1;
                int weekOffset = 0;
                int nextIndex = -1;
                if( specificDays != null )
                {
                    // Default values... If we find the next day value from specific days no week offset is needed and the
                    // next index is only incremented
                    if( iterDayOfWeek1 < 0 )
                    {
                        // Find the current day of week in sorted specific days. If not found search for the next day
                        for( int i = 0; i < specificDays.length; i++ )
                        {
                            if( ( ( specificDays[i] % 7 ) + 1 ) > currentDayOfWeek )
                            {
                                // we don't add a 1 so we have to subtract 1
                                nextIndex = i - 1;
                                if( nextIndex < 0 )
                                {
                                    // we are a the first entry of specific days we need to take the end of specific days
                                    nextIndex += specificDays.length;
                                }
                                break;
                            }
                        }
                        // Reached when no selected day follows the current one in this week, or on
                        // Sunday (Calendar value 1), the last day of the Monday-based numbering.
                        // The weeks to skip come from the step size stored at index 3.
                        if( nextIndex == -1 || currentDayOfWeek == 1 )
                        {
                            if( getIntArrayValue( 3 ) == null )
                            {
                                weekOffset = getIntValue( 3 );
                                if( currentDayOfWeek == 1 )
                                {
                                    // sunday must be added manually, so remove 1
                                    weekOffset--;
                                }
                            }
                            nextIndex = specificDays.length - 1;
                        }
                    }
                    else
                    {
                        // we found the current day in specific days so lets take the next one
                        nextIndex = iterDayOfWeek1;
                        if( nextIndex == specificDays.length - 1 && getIntArrayValue( 3 ) == null )
                        {
                            weekOffset = getIntValue( 3 );
                        }
                    }
                    // take next index with wrap on end
                    nextIndex = ( nextIndex + 1 ) % specificDays.length;
                    // take the day value of the next index
                    nextDay = specificDays[nextIndex] + 1;
                    // the difference to the current day of week
                    nextDay -= currentDayOfWeek;
                    if( weekOffset > 0 && nextDay > 0 )
                    {
                        // we had already an positive increment in the last week. so we need to remove one
                        weekOffset--;
                    }
                }
                // Calendar.DAY_OF_YEAR counts days since January 1.
                int doy = calendar.get( Calendar.DAY_OF_YEAR );
                // nextDay is the selected day in Calendar numbering minus today's. For example,
                // from Friday (6) to a selected Sunday (7 + 1 = 8) it is 2. A day of year past the
                // end of the year depends on a lenient calendar rolling over into the next year.
                calendar.set( Calendar.DAY_OF_YEAR, doy + nextDay + 7 * weekOffset );
                calendar.set( Calendar.HOUR_OF_DAY, hourOfDay );
            }
            // every change should check if we are out of future
            result = calendar.getTime().after( currentDate.getTime() );

            // Without an end date, the loop ends only when a future time is found.
            if( endDate != null && calendar.getTime().after( endDate ) )
            {
                return null;
            }
        }
        return calendar.getTime();
    }

}
