package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * Execution for a single day: only hour steps within the hour window of the start day are
 * produced.
 */
public class OneDayExecution extends ScheduleExecution {

    /**
     * Default constructor
     */
    OneDayExecution() {
    }

    /**
     * Constructor used by ScheduleFactory
     * 
     * @param start Date
     * @param startHour The start hour
     * @param endHour The end hour
     * @throws ScheduleException
     */
    OneDayExecution( Date start, int startHour, int endHour ) throws ScheduleException {
        super( start, startHour, endHour );

        // Unlike the monthly execution, errors are checked here because the constructor sets no
        // lists that would check them.
        String[] errorMsgs = getErrorMessages();
        if ( errorMsgs.length > 0 ) {
            throw new ScheduleException( errorMsgs, "SE0054" );
        }
        intervalType = 4;
    }

    /**
     * Constructor used by ScheduleFactory. The difference with the one above is that this one also has a start and end
     * minute.
     * 
     * @param start Date
     * @param startHour The start hour
     * @param endHour The end hour
     * @param startMinute The start minute
     * @param endMinute The end minute
     * @throws ScheduleException
     */
    OneDayExecution( Date start, int startHour, int endHour, int startMinute, int endMinute ) throws ScheduleException {
        super( start, startHour, endHour, startMinute, endMinute );

        String[] errorMsgs = getErrorMessages();
        if ( errorMsgs.length > 0 ) {
            throw new ScheduleException( errorMsgs, "SE0055" );
        }
        intervalType = 4;
    }

    /**
     * @see com.inet.report.schedule.ScheduleExecution#getAvailableFlags()
     */
    @Override
    int getAvailableFlags() {
        // Flag set this type supports, returned to ScheduleExecution.
        return 14;
    }

    /**
     * @see com.inet.report.schedule.ScheduleExecution#getNextExecutionTime(java.util.Calendar)
     */
    @Override
    Date getNextExecutionTime( Calendar savedCal ) {

        // Acts on a fresh instance that is discarded, so no calendar used below is affected.
        Calendar.getInstance().setLenient( false );

        Calendar cal1 = (Calendar) savedCal.clone();

        if ( getEndDate() != null && getEndDate().getTime() < cal1.getTime().getTime() ) {
            return null;
        }

        int[] hourRange = getHourRange();
        int hourStep = 1;
        if ( hourRange == null || hourRange[0] == 0 ) {
            hourRange = null;
        }

        cal1.setTime( getStartDate() );
        cal1.get( Calendar.HOUR_OF_DAY );
        int defaultHour;

        if ( hourRange != null ) {
            hourStep = hourRange[0];
            defaultHour = hourRange[1];
        } else {
            defaultHour = getSpecificValues( 1 )[0];
        }
        cal1.set( Calendar.HOUR_OF_DAY, defaultHour );
        cal1.set( Calendar.MINUTE, getSpecificValues( 0 )[0] );
        cal1.set( Calendar.SECOND, 0 );
        cal1.set( Calendar.MILLISECOND, 0 );

        boolean before1 = true;
        boolean before2 = true;
        boolean before3 = true;

        boolean isAfter = cal1.getTime().after( savedCal.getTime() );
        // Rewinds to the minute tested above; cal1 still holds the start hour tested there.
        cal1.set( Calendar.MINUTE, getSpecificValues( 0 )[0] );
        while ( !isAfter ) {
            // Without an hour range there is no later execution.
            if ( hourRange == null ) {
                return null;
            }
            int nextHour = ( cal1.get( Calendar.HOUR_OF_DAY ) + hourStep ) % 24;
            // The window flags are checked for the next hour, so once it leaves the window the
            // search ends instead of running into the next day.
            before1 = hourRange[1] <= nextHour && nextHour <= hourRange[2];
            before2 = nextHour <= hourRange[2] && hourRange[2] <= hourRange[1];
            before3 = hourRange[2] <= hourRange[1] && hourRange[1] <= nextHour;
            // Reaching the default hour again means a full cycle of the day was covered with
            // nothing later than savedCal.
            if ( !( ( nextHour != defaultHour ) && ( before1 || before2 || before3 ) ) ) {
                return null;
            }
            cal1.add( Calendar.HOUR_OF_DAY, hourStep );
            isAfter = cal1.getTime().after( savedCal.getTime() );
        }
        return cal1.getTime();
    }
}
