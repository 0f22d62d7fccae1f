package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * Execution frequency "Daily". You can set the start and end time as well as the time between two reports. A step size
 * lower than 1 is not allowed.
 */
public class DailyExecution extends ScheduleExecution
{

    /**
     * Creates an empty execution, needed for the beans.
     */
    DailyExecution()
    {
        // nothing to do
    }

    /**
     * Creates a daily execution with the given start date, day step size and times.
     */
    DailyExecution( final Date startDate, final int stepSize, final int startTime, final int endTime )
        throws ScheduleException
    {
        // Start and end times are validated by the superclass before the day step size is checked.
        super( startDate, startTime, endTime );
        setDayStepSize( stepSize );
        intervalType = 1;
    }

    /**
     * Creates a daily execution with the given start date, day step size and times.
     */
    DailyExecution( final Date startDate, final int stepSize, final int startHour, final int startMinute,
        final int endHour, final int endMinute ) throws ScheduleException
    {
        super( startDate, startHour, startMinute, endHour, endMinute );
        // An invalid step size is recorded in the shared stepping error slot 2 rather than thrown
        // at once, so the exception lists it together with any errors from the superclass
        // constructor.
        if( stepSize < 1 )
            steppingErrors[ 2 ] =
                Messages.getMsg( "Range_Error_Day_Stepping_Low", new Object[] { new Integer( 1 ) } );
        String[] errors = getErrorMessages();
        if( errors.length > 0 )
            throw new ScheduleException( errors, "SE0048" );

        // Index 2 of stepSizes holds the day stepping; it is written directly here because
        // validation has already run above.
        stepSizes[ 2 ] = stepSize;
        intervalType = 1;
    }

    /**
     * Set the time in days between two occurrences of a report. A step size lower than 1 is not allowed.
     *
     * @param stepSize the time in days between two occurrences of the report
     * @throws ScheduleException in case the parameter is invalid, the message will contain problem explanations
     */
    public void setDayStepSize( final int stepSize )
        throws ScheduleException
    {
        // Same check as in the constructor; index 2 is the day slot shared with getDayStepSize.
        if( stepSize < 1 )
            steppingErrors[ 2 ] = Messages.getMsg( "Range_Error_Day_Stepping_Low", new Object[] { new Integer( 1 ) } );

        String[] errors = getErrorMessages();
        if( errors.length > 0 )
            throw new ScheduleException( errors, "SE0049" );

        // Only reached when getErrorMessages returned nothing, so a value below 1 is never stored.
        setStepSize( 2, stepSize );
    }

    /**
     * Retrieves the time in days between two occurrences of the report
     *
     * @return the stepping value
     */
    public int getDayStepSize()
    {
        return getStepSize( 2 );
    }

    /**
     * Returns the flags of the settings available for this execution.
     *
     * @return the combination of available execution flags
     */
    int getAvailableFlags()
    {
        // Bit combination of the execution flags this frequency supports; callers test individual
        // bits of it.
        return 30;
    }

    /**
     * Calculates the next execution time after the time of the given calendar.
     *
     * @param containing the calendar with the current time
     * @return the date or null if the end date is reached
     */
    Date getNextExecutionTime( final Calendar containing )
    {
        Calendar helper = Calendar.getInstance();
        helper.setLenient( false );
        Calendar scheduledTime = (Calendar)containing.clone();
        // Past the end date there is no further run, so the search is skipped entirely.
        if( getEndDate() != null && getEndDate().getTime() < scheduledTime.getTime().getTime() )
            return null;
        int[] hourRange = getHourRange();
        // A range with a zero hour step means no intra-day repetition, and it is treated as if no
        // range were set.
        if( hourRange != null && 0 == hourRange[ 0 ] )
            hourRange = null;

        // A range whose end hour is below its start hour wraps past midnight.
        boolean reverse = hourRange != null && hourRange[ 2 ] < hourRange[ 1 ];

        scheduledTime.setTime( getStartDate() );
        int lastDay = -1;
        int hours = 1;
        int startHour = scheduledTime.get( Calendar.HOUR_OF_DAY );
        if( hourRange != null )
        {
            hours = hourRange[ 0 ];
            startHour = hourRange[ 1 ];
        }
        else
            startHour = getSpecificValues( 1 )[ 0 ];
        // Time of day comes either from the hour range start or from the specific hour value; the
        // date part comes from the start date.
        scheduledTime.set( Calendar.HOUR_OF_DAY, startHour );
        int firstStartHour = startHour;
        int minutes = getSpecificValues( 0 )[ 0 ];
        scheduledTime.set( Calendar.MINUTE, minutes );
        scheduledTime.set( Calendar.SECOND, 0 );
        scheduledTime.set( Calendar.MILLISECOND, 0 );
        boolean inRange = true;
        boolean begthrow = true;
        boolean end = true;

        // Steps forward from the start date until the first time strictly after the given
        // calendar. The first result can therefore never equal the given time.
        while( !scheduledTime.getTime().after( containing.getTime() ) )
        {
            // Candidate hour after one more step, taken modulo 24; for example 22 + 3 gives 1.
            int time = ( scheduledTime.get( Calendar.HOUR_OF_DAY ) + hours ) % 24;
            if( hourRange != null )
            {
                // These flags only ever turn false within a day. Once a step leaves the range, the
                // loop jumps to the next day and resets them.
                inRange &= ( hourRange[ 1 ] <= time && time <= hourRange[ 2 ] );
                begthrow &= ( reverse && ( time <= hourRange[ 2 ] || hourRange[ 1 ] <= time ) );
                end &= ( hourRange[ 2 ] <= hourRange[ 1 ] && hourRange[ 1 ] <= time );
            }

            boolean stepUp = ( hourRange != null && time != firstStartHour && ( inRange || begthrow || end ) );
            if( stepUp )
                scheduledTime.add( Calendar.HOUR_OF_DAY, hours );
            else
            {
                int daysToGo = 1;

                // The day step size applies only when no specific days are configured; otherwise
                // each day is tried.
                if( getSpecificValues( 2 ) == null )
                    daysToGo = getStepSize( 2 );

                // For a range that wraps past midnight, the hour steps have already crossed into
                // the next day, so one day less is added.
                scheduledTime.add( Calendar.DAY_OF_YEAR, daysToGo - ( reverse ? 1 : 0 ) );
                scheduledTime.set( Calendar.HOUR_OF_DAY, startHour );
                inRange = true;
                begthrow = true;
                end = true;
            }

            // stop if the end date is exceeded
            if( endDate != null && scheduledTime.getTime().after( endDate ) )
                return null;
        }
        return scheduledTime.getTime();
    }
}
