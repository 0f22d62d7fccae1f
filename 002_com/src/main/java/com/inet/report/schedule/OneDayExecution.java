package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * OneDayExecution holds the settings of the scheduler for the One Day option.
 */
public class OneDayExecution extends ScheduleExecution
{

    /**
     * Creates a One Day Execution with default values.
     */
    OneDayExecution()
    {
        // default values for an invalid Once Execution.
        super( new Date( 0 ), 0, 0 );
        // The epoch start date marks this default execution as invalid until real values are set.
        intervalType = 4;
    }

    /**
     * This method will allow the programmer to set up a One Time Execution. The Date
     * is the day for the Execution and the two int are the hour and minute of that day
     * for the Execution.
     * 
     * @param startTime
     *            the first Date at which this Execution will be run
     * @param startHour
     *            the hour of the day in 24 hours time
     * @param startMinute
     *            the minute of the hour
     * @throws ScheduleException
     *             if the values are not valid
     */
    OneDayExecution( Date startTime, int startHour, int startMinute ) throws ScheduleException
    {
        super( startTime, startHour, startMinute );

        // The superclass constructor records range errors instead of throwing, so they are
        // collected and thrown here.
        String[] errors = getErrorMessages();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE0054" );
        }
        intervalType = 4;
    }

    /**
     * @param startTime
     *            the first Date at which this Execution will be run
     * @param startHour
     *            the hour of the day in 24 hours time
     * @param startMinute
     *            the minute of the hour
     * @param endHour
     *            the hour of the day in 24 hours time
     * @param endMinute
     *            the minute of the hour
     * @throws ScheduleException
     *             if the values are not valid
     */
    OneDayExecution( Date startTime, int startHour, int startMinute, int endHour, int endMinute )
            throws ScheduleException
    {
        super( startTime, startHour, startMinute, endHour, endMinute );

        String[] errors = getErrorMessages();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE0055" );
        }

        intervalType = 4;
    }

    // Returns the Integer that identifies that Type
    /**
     * {@inheritDoc}
     */
    @Override
    int getTypeMask()
    {
        return 0xe;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Date getNextExecutionTime( Calendar before )
    {
        Calendar calculationCalendar = Calendar.getInstance();
        calculationCalendar.setLenient( false );

        // Execution ends before the query starts
        if( getEndDate() != null && getEndDate().getTime() < before.getTime().getTime() )
        {
            return null;
        }

        Calendar current = (Calendar)before.clone();

        // the hour range the Execution is set up to run in
        int[] calcRange = getHourRange();
        if( calcRange != null && calcRange[0] == 0 )
        {
            // Calculation is off nullify the array
            calcRange = null;
        }

        // reset the current time the current scenario
        current.setTime( getStartDate() );
        int step = 1;
        int hour = current.get( Calendar.HOUR_OF_DAY );
        int startHour = -1;

        if( calcRange != null )
        {
            step = calcRange[0];
            startHour = calcRange[1];
        }
        else
        {
            int[] hours = getValueList( 1 );
            startHour = hours[0];
        }
        current.set( Calendar.HOUR_OF_DAY, startHour );
        hour = startHour;

        current.set( Calendar.MINUTE, getValueList( 0 )[0] );
        current.set( Calendar.SECOND, 0 );
        current.set( Calendar.MILLISECOND, 0 );

        // the range conditions for the hour checked last
        boolean fulfillsRangeCondition = true;
        boolean endWrapsAround = true;
        boolean startWrapsAround = true;

        // check if calculated date already after the specified date
        boolean calculationResult = current.getTime().after( before.getTime() );

        // The start hour that was tested above is kept before the loop steps through the range.
        current.set( Calendar.MINUTE, getValueList( 0 )[0] );

        // step through the hour range until a time after the specified date is found
        while( !calculationResult )
        {
            if( calcRange != null )
            {
                int valHour = (current.get( Calendar.HOUR_OF_DAY ) + step) % 24;

                // Each range shape is checked for the hour that is stepped to.
                fulfillsRangeCondition = (calcRange[1] <= valHour && valHour <= calcRange[2]);
                endWrapsAround = (valHour <= calcRange[2] && calcRange[2] <= calcRange[1]);
                startWrapsAround = (calcRange[2] <= calcRange[1] && calcRange[1] <= valHour);

                // The search gives up once the range is left or the hour comes back to the start
                // hour, because a one day execution never moves to another day.
                if( !(valHour != hour && (fulfillsRangeCondition || endWrapsAround || startWrapsAround)) )
                {
                    return null;
                }

                // next hour of the range
                current.add( Calendar.HOUR_OF_DAY, step );
                calculationResult = current.getTime().after( before.getTime() );
            }
            else
            {
                // Without an hour range there is only one execution time, and it is not after the
                // query time.
                return null;
            }
        }
        return (current.getTime());
    }
}
