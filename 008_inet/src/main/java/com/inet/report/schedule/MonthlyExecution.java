package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * This class defines a monthly task execution.<br>
 * The task can be executed on every n-th month and on defined days in the month.
 *
 * <p>Besides setting the basic values, this class generally supports the following entries:</p>
 * <ul>
 *   <li><b>monthList</b> - An array containing the months on which the task should be executed</li>
 *   <li><b>dayList</b> - An array containing the days of the month on which the task should be executed</li>
 * </ul>
 *
 * @see     ScheduleExecution
 */
public class MonthlyExecution extends ScheduleExecution {

    /**
     * Default constructor.
     */
    MonthlyExecution() {
    }

    /**
     * This class defines a monthly task execution.<br>
     * The task can be executed in defined months and on defined days in the month.
     *
     * @param start             The start time when the task execution should begin.
     * @param specificMonths    Array of month in a range 1..12 in which the task must be executed.
     * @param specificDays      Array of days in a range of 1..31 to specify which days in a specific month
     *                          the task must be executed.
     * @param startHour         The first time value handed to the base execution.
     * @param endHour           The second time value handed to the base execution.
     *
     * @throws ScheduleException if the months or days are not valid
     */
    MonthlyExecution( Date start, int[] specificMonths, int[] specificDays, int startHour, int endHour )
            throws ScheduleException {
        super( start, startHour, endHour );
        setSpecificMonths( specificMonths );
        setSpecificDays( specificDays );
        // The type must be set after validation; if a setter throws, the object is never used.
        executionType = 3;
    }

    /**
     * This class defines a monthly task execution.<br>
     * The task can be executed in defined months and on defined days in the month.
     *
     * @param start             The date on which the first task execution should be started.
     * @param specificMonths    Array of month in a range 1..12. to specify on which months the task must be executed.
     * @param specificDays      Array of days in a range of 1..31 to specify which days in a specific month
     *                          the task must be executed.
     * @param startHour         The first time value handed to the base execution.
     * @param endHour           The second time value handed to the base execution.
     * @param sH                The hour when task execution starts on each day.
     * @param eH                The hour when task execution stops on each day.
     *
     * @throws ScheduleException if the months or days are not valid
     */
    MonthlyExecution( Date start, int[] specificMonths, int[] specificDays, int startHour, int endHour, int sH, int eH )
            throws ScheduleException {
        super( start, startHour, endHour, sH, eH );
        setSpecificMonths( specificMonths );
        setSpecificDays( specificDays );
        executionType = 3;
    }

    /**
     * Specifies which months the task should be run.<br>
     * Each array element must have a value greater than 0 and less than 13.
     *
     * @param months    An array with each element containing a number from 1 to 12
     *
     * @throws ScheduleException  if the range value is greater than the number of months or less 1 or the list is null or empty.
     */
    public void setSpecificMonths( int[] months )
            throws ScheduleException {
        if( months == null || months.length == 0 ) {
            // Errors go into shared slot 4, and collectErrors also reports errors still pending
            // from other slots.
            errorMessages[4] = ScheduleUtils.localize( "ERR_Task_monthList" );
        } else {
            for( int i = 0; i < months.length; ++i ) {
                if( months[i] > 12 ) {
                    errorMessages[4] = ScheduleUtils.localize( "Range_Error_Month_Value_High" );
                }
                // Both range checks run for each element; the last failing element decides the
                // message.
                if( months[i] < 1 ) {
                    errorMessages[4] = ScheduleUtils.localize( "Range_Error_Month_Value_Low" );
                }
            }
        }
        String[] tmp = collectErrors();
        if( tmp.length > 0 ) {
            throw new com.inet.report.schedule.ScheduleException( tmp, "SE0053" );
        } else {
            // The months are stored only if there are no errors at all in any slot.
            setValues( 4, months );
        }
    }

    /**
     * Gets the months when the task will be executed.
     *
     * @return int[]        The array containing the months when the task will be executed.
     */
    public int[] getSpecificMonths() {
        return getValues( 4 );
    }

    /**
     * Specifies on which days of specific months the task should be run.<br>
     * Each array element must contain a value from 1..31.
     *
     * @param days The list of days (positive values) in a specific month on which this task will be run.
     *
     * @throws ScheduleException     if the list is empty or null or one entry has a value greater than 31 or less 1
     */
    public void setSpecificDays( int[] days )
            throws ScheduleException {

        if( days == null || days.length == 0 ) {
            // Day errors use slot 2, which is also the slot the days are stored in.
            errorMessages[2] = ScheduleUtils.localize( "ERR_Task_dayList" );
        } else {
            for( int i = 0; i < days.length; ++i ) {
                if( days[i] > 31 ) {
                    errorMessages[2] = ScheduleUtils.localize( "Range_Error_Day_Value_High" );
                }
                if( days[i] < 1 ) {
                    errorMessages[2] = ScheduleUtils.localize( "Range_Error_Day_Value_Low" );
                }
            }
        }
        String[] tmp = collectErrors();
        if( tmp.length > 0 ) {
            throw new com.inet.report.schedule.ScheduleException( tmp, "SE0052" );
        } else {
            setValues( 2, days );
        }
    }

    /**
     * Gets the days of month when the task has to be run.
     *
     * @return int[]  An array containing the days of the month when tasks have to be run.
     */
    public int[] getSpecificDays() {
        return getValues( 2 );
    }

    /**
     * Each derived class returns another value used to toggle between the instances of ScheduleExecution classes.
     *
     * @return int  The type id of a monthly execution.
     */
    @Override
    int getTypeId() {
        // This id tells apart the ScheduleExecution subclasses.
        return 558;
    }

    /**
     * This method returns the next execution time after the given calendar.
     *
     * @param calendar
     *            the time after which the next execution is searched
     * @return the next execution time, or null if the end is already reached
     */
    @Override
    Date getNextExecutionTime( Calendar calendar ) {
        Calendar cal2 = Calendar.getInstance();
        // A non-lenient calendar makes dates like 31 February throw an exception instead of
        // rolling over; the loop below relies on that to skip days a month does not have.
        cal2.setLenient( false );
        Calendar initialDate = (Calendar)calendar.clone();
        if( getEndDate() != null ) {
            // An end date earlier than the reference time means there are no more executions.
            if( getEndDate().getTime() < initialDate.getTime().getTime() ) {
                return null;
            }
        }
        int[] interval = getHourRange();
        // A zero hour step means there is no hourly repetition, only one run per day at the start
        // hour.
        if( interval == null || interval[0] == 0 ) {
            interval = null;
        }
        // The search starts from the configured start date, not from the given time; the loop then
        // moves forward.
        initialDate.setTime( getStartDate() );

        int oldHour = -1;
        int offsetH = 1;
        oldHour = initialDate.get( Calendar.HOUR_OF_DAY );

        int actStartH;
        if( interval != null ) {
            offsetH = interval[0];
            actStartH = interval[1];
        } else {
            // Without an hour range, the hour is read from value slot 1 and the minute from slot
            // 0.
            actStartH = getValues( 1 )[0];
        }

        initialDate.set( Calendar.HOUR_OF_DAY, actStartH );
        oldHour = actStartH;
        initialDate.set( Calendar.MINUTE, getValues( 0 )[0] );
        initialDate.set( Calendar.SECOND, 0 );
        initialDate.set( Calendar.MILLISECOND, 0 );
        boolean proofed = false;
        proofed = initialDate.getTime().after( calendar.getTime() );
        int[] daysOfMonth = getValues( 2 );
        int[] monthes = getValues( 4 );
        int actMonth = initialDate.get( Calendar.MONTH );
        int cycle = -1;
        // When no month list is set, months are stepped by the interval in slot 4 instead.
        if( monthes == null ) {
            cycle = getInterval( 4 );
            monthes = new int[0];
        }
        int actDayOfMonth = initialDate.get( Calendar.DAY_OF_MONTH );
        int actDay = -1;
        int actMonthIndex = -1;
        for( int i = 0; i < daysOfMonth.length; i++ ) {
            if( daysOfMonth[i] == actDayOfMonth ) {
                actDay = i;
                break;
            }
        }
        for( int i = 0; i < monthes.length; i++ ) {
            if( monthes[i] - 1 == actMonth ) {
                actMonthIndex = i;
                break;
            }
        }
        // The start date itself counts only if it is after the reference time and lies on a listed
        // day in an allowed month.
        proofed = proofed & ( ( actDay >= 0 && ( actMonthIndex >= 0 || cycle >= 0 ) ) );

        while( proofed == false ) {
            boolean fail = false;
            int yearAdd = 0;
            int monthNew = initialDate.get( Calendar.MONTH );
            int day2;
            day2 = initialDate.get( Calendar.DAY_OF_MONTH );
            actMonth = initialDate.get( Calendar.MONTH );
            // Example: with an hourly step of 3 at hour 22, the next hour is (22+3)%24 = 1.
            int actH = ( initialDate.get( Calendar.HOUR_OF_DAY ) + offsetH ) % 24;
            // The hour window may wrap past midnight. Example: start 22, end 2 accepts hours 22 to
            // 23 and 0 to 2.
            boolean hour2 = ( interval != null && actH != oldHour && ( interval[1] <= actH && actH <= interval[2]
                    || actH <= interval[2] && interval[2] <= interval[1] || interval[2] <= interval[1]
                    && interval[1] <= actH ) );
            actDay = -1;
            // check if day is valid
            for( int i = 0; i < daysOfMonth.length; i++ ) {
                if( daysOfMonth[i] == day2 ) {
                    actDay = i;
                    break;
                }
            }
            if( !( hour2 == true && actDay >= 0 && ( actMonthIndex >= 0 || cycle >= 0 ) ) ) {
                // search the next valid day, repeated until the date exists
                while( fail == false ) {
                    boolean noEntry = false;
                    int newDay = 1;
                    if( daysOfMonth != null ) {
                        if( actMonthIndex < 0 && cycle < 0 ) {
                            // Setting the index to the last day makes (actDay+1) % length pick the
                            // first listed day of the next month.
                            actDay = daysOfMonth.length - 1;
                            for( int i = 0; i < monthes.length; i++ ) {
                                if( monthes[i] - 1 > actMonth ) {
                                    actMonthIndex = i;
                                    break;
                                }
                            }
                            if( actMonthIndex < 0 ) {
                                actMonthIndex = 0;
                                yearAdd = 1;
                            }
                        } else {
                            if( actDay < 0 ) {
                                for( int i = 0; i < daysOfMonth.length; i++ ) {
                                    if( daysOfMonth[i] > day2 ) {
                                        // Points one entry before the first later day, so the +1
                                        // below selects that day.
                                        actDay = i - 1;
                                        if( actDay < 0 ) {
                                            actDay += daysOfMonth.length;
                                        }
                                        break;
                                    }
                                }
                                if( actDay == -1 ) {
                                    if( cycle == -1 ) {
                                        actMonthIndex = ( actMonthIndex + 1 ) % monthes.length;
                                        actDay = daysOfMonth.length - 1;
                                        if( actMonthIndex == 0 ) {
                                            yearAdd = 1;
                                        }
                                    } else {
                                        // Example: month index 10 (November) with a cycle of 3
                                        // gives (10+3)%12 = 1, which is February as a Calendar
                                        // month.
                                        monthNew = ( actMonth + cycle ) % 12;
                                        if( actMonth + cycle >= 12 ) {
                                            yearAdd = 1;
                                        }
                                    }
                                }
                            } else {
                                if( actDay == daysOfMonth.length - 1 ) {
                                    if( cycle == -1 ) {
                                        actMonthIndex = ( actMonthIndex + 1 ) % monthes.length;
                                        if( actMonthIndex == 0 ) {
                                            yearAdd = 1;
                                        }
                                    } else {
                                        monthNew = ( actMonth + cycle ) % 12;
                                        if( actMonth + cycle >= 12 ) {
                                            yearAdd = 1;
                                        }
                                    }
                                }
                            }
                        }
                        // The day list is assumed to be sorted in ascending order for this step to
                        // move forward.
                        newDay = daysOfMonth[( actDay + 1 ) % daysOfMonth.length];
                    }
                    int year = initialDate.get( Calendar.YEAR ) + yearAdd;
                    int month1;
                    if( cycle == -1 ) {
                        month1 = monthes[actMonthIndex] - 1;
                    } else {
                        month1 = monthNew;
                    }
                    noEntry = true;
                    // the non lenient calendar rejects dates that do not exist
                    try {
                        cal2.set( year, month1, newDay );
                        // With a non-lenient calendar, a date that does not exist fails only when
                        // a field is read, so this get is needed.
                        cal2.get( Calendar.DAY_OF_MONTH );
                    } catch( IllegalArgumentException iae ) {
                        noEntry = false;
                        actDay = ( actDay + 1 ) % daysOfMonth.length;
                    }

                    if( noEntry ) {
                        if( yearAdd > 0 ) {
                            initialDate.add( Calendar.YEAR, 1 );
                        }
                        if( cycle == -1 ) {
                            initialDate.set( Calendar.MONTH, monthes[actMonthIndex] - 1 );
                        } else {
                            initialDate.set( Calendar.MONTH, monthNew );
                        }
                        initialDate.set( Calendar.DAY_OF_MONTH, newDay );
                        initialDate.set( Calendar.HOUR_OF_DAY, actStartH );
                        // A date that does not exist keeps fail false, so the search moves on to
                        // the next candidate.
                        fail = true;
                    }
                }
            } else {
                // Still inside the hour window on a valid day, so the time only moves forward by
                // the hour step.
                initialDate.add( Calendar.HOUR_OF_DAY, offsetH );
            }

            proofed = initialDate.getTime().after( calendar.getTime() );
            if( endDate != null ) {
                // Candidates after the end date stop the search with null.
                if( initialDate.getTime().after( endDate ) ) {
                    return null;
                }
            }
        }
        return initialDate.getTime();
    }

}
