package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class ScheduleExecution implements ExecutionTimeProvider {

    public enum WeekIndex {
        FIRST, SECOND, THIRD, FOURTH, LAST
    }

    public enum WeekDay {
        SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, DAY
    }

    /**
     * Array to save the errors that occured during property checks
     */
    String[] stepErrors = new String[6];

    /**
     * Array to save the errors that occured during property checks
     */
    String[] rangeErrors = new String[6];

    /**
     * String to save error, if there was no startdate set
     */
    String startDateError;

    /** Type of the MINUTE int field */
    public static final int TYPE_MINUTE = 0;

    /** Type of the HOUR int field */
    public static final int TYPE_HOUR = 1;

    /** Type of the DAY int field */
    public static final int TYPE_DAY = 2;

    /** Type of the WEEK int field */
    public static final int TYPE_WEEK = 3;

    /** Type of the MONTH int field */
    public static final int TYPE_MONTH = 4;

    /** Type of the YEAR int field */
    public static final int TYPE_YEAR = 5;

    /** Illegal step size error */
    public static final int ILLEGAL_STEPSIZE = -1;

    /** Daily interval constant. */
    public static final int DAILY_INTERVAL = 1;

    /** Weekly interval constant. */
    public static final int WEEKLY_INTERVAL = 2;

    /** Monthly interval constant. */
    public static final int MONTHLY_INTERVAL = 3;

    /** Once interval constant. */
    public static final int ONLY_ONCE = 4;

    /** Yearly interval constant. */
    public static final int YEARLY_INTERVAL = 5;

    /** interval type as numerical constant */
    int intervalType;

    /**
     * -1 is the default and means the count does not stop the schedule. Only zero suppresses
     * further runs.
     */
    private int loopCount = -1;

    /**
     * Stores the starting date of this schedule.
     */
    protected Date startDate = new Date();

    /** Stores the end date of this schedule. */
    protected Date endDate;

    /**
     * Stores the single values per type. This is done in the following way:
     * 
     * <pre>
     * 0     -   minute single value
     * 1     -   hour single value
     * 2     -   day single value
     * 3     -   week single value
     * 4     -   month single value
     * 5     -   year single value
     * </pre>
     * 
     * An illegal value (<code>-1</code>) is implicitly assumed for all other values.
     */
    protected int[] singleValues = { -1, -1, -1, -1, -1, -1 };

    /**
     * Stores the multiple values fields in the array <code>valueLists</code>. This is done in the following way (see above array <code>singleValues</code>):
     * 
     * <pre>
     * 0     -   the minute multiple value
     * 1     -   the hour multiple value
     * 2     -   the day multiple value
     * 3     -   the week multiple value
     * 4     -   the month multiple value
     * 5     -   the year multiple value
     * </pre>
     */
    protected int[][] valueLists = new int[6][];

    /**
     * Creates a schedule execution only for one time in the given hour:minute
     * 
     * @param startDate startDate
     * @param hour hour
     * @param minute minute
     */
    ScheduleExecution( Date startDate, int hour, int minute ) {

        // A null start date does not throw here. The error is recorded, the default of the current
        // time is kept, and the message is reported later by getErrorMessages.
        if( startDate == null ) {
            startDateError = ScheduleUtils.getMsg( "scheduletask.err.no_start_date_set" );
        } else {
            this.startDate = startDate;
        }

        // check hour
        if( hour < 0 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_Low" );
        } else if( hour > 23 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_High" );
        }

        // check minute
        if( minute < 0 ) {
            rangeErrors[TYPE_MINUTE] = ScheduleUtils.getMsg( "Range_Error_Minute_Value_Low" );
        } else if( minute > 59 ) {
            rangeErrors[TYPE_MINUTE] = ScheduleUtils.getMsg( "Range_Error_Minute_Value_High" );
        }

        // The hour and minute are stored even when out of range, and they bypass the type-mask
        // check that setValueList applies.
        int[] hours = new int[] { hour };
        int[] minutes = new int[] { minute };
        valueLists[TYPE_MINUTE] = minutes;
        valueLists[TYPE_HOUR] = hours;
    }

    /**
     * Creates a schedule execution executed hourly at the given minute between the startHour and the endHour with the given stepSize
     * 
     * @param startDate startDate
     * @param startHour startHour
     * @param endHour endHour
     * @param stepSize stepSize
     * @param minute minute
     * @throws ScheduleException if the given arguments are wrong
     */
    ScheduleExecution( Date startDate, int startHour, int endHour, int stepSize, int minute ) throws ScheduleException {
        if( startDate == null ) {
            startDateError = ScheduleUtils.getMsg( "scheduletask.err.no_start_date_set" );
        } else {
            this.startDate = startDate;
        }

        // May throw before the stepSize is stored below, so a failed range leaves the object
        // partly set up.
        setHourRange( stepSize, startHour, endHour, minute );

        int[] minutes = new int[] { minute };

        valueLists[TYPE_MINUTE] = minutes;
        // The step size is kept as the single value for TYPE_HOUR, alongside the hour list filled
        // in by setHourRange.
        singleValues[TYPE_HOUR] = stepSize;
    }

    /**
     * Gets the type mask of the schedule
     * 
     * @return the type mask.
     */
    abstract int getTypeMask();

    /**
     * Gives the next execution after the given Calendar.
     * 
     * @param currentCal a Calendar that contains the time/date to compare.
     * @return the next execution date after this one.
     */
    abstract Date getNextExecutionTime( Calendar currentCal );

    /**
     * Returns the the current interval type.
     * 
     * @return the interval.
     */
    public int getIntervalType() {
        return intervalType;
    }

    /**
     * 
     * @return A Calendar set to current time
     */
    private Calendar getCalendar() {
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime( new Date( System.currentTimeMillis() ) );
        return currentCal;
    }

    /**
     * 
     * @return next execution time
     */
    @Override
    public Date getNextExecutionTime() {
        // A loop count of zero means no further runs, so null is returned. Any other value,
        // including the default -1, keeps the schedule active.
        if( loopCount != 0 ) {
            // the next schedule time always depends on the current system time
            return getNextExecutionTime( getCalendar() );
        }
        return null;
    }

    /**
     * Gets the single value for the internal field. If no value is set,it will return <code>-1</code> (illegal value).
     * 
     * @param type the type of the value, that should be returned (TYPE_MINUTE,TYPE_HOUR,..).
     * @return the value on position <code>type</code> of the internal field.
     */
    int getSingleValue( int type ) {
        if( isSingleValueSet( type ) ) {
            return singleValues[type];
        } else {
            return -1;
        }
    }

    /**
     * Gets the multiple value for the internal field.
     * 
     * @param type the type of the value, that should be returned(TYPE_MINUTE,TYPE_HOUR,..).
     * @return the value on position <code>type</code> of the internal field.
     */
    int[] getValueList( int type ) {
        if( isValueListSet( type ) ) {
            return valueLists[type];
        } else {
            return null;
        }
    }

    /**
     * Sets a new single value to the internal field.
     * 
     * @param type the type of the value, that should be set (TYPE_MINUTE,TYPE_HOUR,..).
     * @param v the new value.
     */
    void setSingleValue( int type, int v ) {
        // Writes are ignored for types whose single-value bit is not set in the type mask.
        if( isSingleValueSet( type ) ) {
            singleValues[type] = v;
        }
    }

    /**
     * Sets a new list of values to the internal field.
     * 
     * @param type the type to set the value for (e.g. TYPE_MINUTE,TYPE_HOUR,..).
     * @param v the int[] with new values for this type.
     */
    void setValueList( int type, int[] v ) {
        // Sorts the caller's array in place before storing it. Writes are ignored when the type is
        // not marked as a value list.
        if( isValueListSet( type ) ) {
            v = sortAndDeduplicate( v );
            valueLists[type] = v;
        }
    }

    /**
     * Sorts the array and prevent duplicates.
     *
     * @param v the int array that needs to be sorted
     * @return the sorted array
     */
    private int[] sortAndDeduplicate( int[] v ) {
        // sort array
        Arrays.sort( v );

        // prevent same values multiple times
        int last = -1;
        int[] result = new int[] {};

        // When a duplicate is removed, the index is stepped back so the element shifted into slot
        // i is compared against the same last value. Example: {3, 3, 3} shrinks to {3}.
        for( int i = 0; i < v.length; i++ ) {
            if( v[i] == last ) {
                int[] newArray = new int[v.length - 1];

                // copy values before this element
                System.arraycopy( v, 0, newArray, 0, i );

                // copy values after this element
                System.arraycopy( v, i + 1, newArray, i, newArray.length - i );

                v = newArray;
                i--;
            }

            last = v[i];
        }

        return v;
    }

    /**
     * Determines if a value on the given type is set.
     * 
     * @param type the type of the value that should be returned (TYPE_MINUTE,TYPE_HOUR,..).
     * @return <code>true</code> if a legal value is set on internal field position <code>type</code>
     */
    boolean isSingleValueSet( int type ) {
        // Each type owns two bits of the type mask: bit 2*type marks a single value and bit
        // 2*type+1 marks a value list. For TYPE_HOUR (1) the single-value bit is 1 << 2 = 4.
        return ( 1 << ( type * 2 ) & getTypeMask() ) != 0;
    }

    /**
     * Determines if a value list is set on the given type.
     * 
     * @param type the type of the value that will be checked (TYPE_MINUTE,TYPE_HOUR,..).
     * @return <code>true</code> if a value list is set or <code>false</code> if the value of the given type is <code>null</code>.
     */
    boolean isValueListSet( int type ) {
        // The bit for a value list of TYPE_HOUR (1) is 1 << 3 = 8.
        return ( 1 << ( type * 2 + 1 ) & getTypeMask() ) != 0;
    }

    /**
     * Returns if the current schedule object is valid and return an error message.
     * 
     * @return the error message.
     */
    String[] getErrorMessages() {
        // check if one or more error-masks are set
        List<String> list = new ArrayList<String>();

        // Six slots, one per TYPE_ constant from MINUTE to YEAR.
        for( int i = 0; i < 6; i++ ) {
            if( rangeErrors[i] != null ) {
                list.add( rangeErrors[i] );
            }

            if( stepErrors[i] != null ) {
                list.add( stepErrors[i] );
            }
        }

        if( startDateError != null ) {
            list.add( startDateError );
        }

        return list.toArray( new String[list.size()] );
    }

    /**
     * Define the range of hours this schedule should be executed as well as the interval (stepping), starting from the <code>startHour</code> hour passing the
     * <code>endHour</code>.
     * <p>
     * Warning: minute is set to 0
     * 
     * @param step the step-value between two single executions.
     * @param startHour the hour-value where the schedules should start its run.
     * @param endHour the hour-value where the schedules should stop it's run.
     * @throws ScheduleException if range is wrong
     */
    public void setHourRange( int step, int startHour, int endHour ) throws ScheduleException {
        setHourRange( step, startHour, endHour, 0 );
    }

    /**
     * Define the range of hours this schedule should be executed as well as the interval (stepping), starting from the <code>startHour</code> hour passing the
     * <code>endHour</code>.
     * 
     * @param step the step-value between two single executions.
     * @param startHour the hour-value where the schedules should start its run.
     * @param endHour the hour-value where the schedules should stop it's run.
     * @param minute the minute-value.
     * @throws ScheduleException if range is wrong
     */
    public void setHourRange( int step, int startHour, int endHour, int minute ) throws ScheduleException {
        rangeErrors[TYPE_MINUTE] = null;
        rangeErrors[TYPE_HOUR] = null;
        stepErrors[TYPE_HOUR] = null;

        // check minute Range
        if( minute < 0 ) {
            rangeErrors[TYPE_MINUTE] = ScheduleUtils.getMsg( "Range_Error_Minute_Value_Low" );
        }
        if( minute >= 60 ) {
            rangeErrors[TYPE_MINUTE] = ScheduleUtils.getMsg( "Range_Error_Minute_Value_High" );
        }

        // check step size
        if( step <= 0 ) {
            stepErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Stepping_Low" );
        }

        // check if endhour before startHour
        if( endHour < startHour ) {
            // the end date before the start date -> bad
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_End_Before_Start" );
        }

        // check hour range
        if( endHour < 0 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_Low" );
        } else if( endHour > 23 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_High" );
        }

        if( startHour < 0 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_Low" );
        } else if( startHour > 23 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_High" );
        }

        // get all Error Messages
        String[] errors = getErrorMessages();

        // check if exception is needed
        if( errors.length > 0 ) {
            throw new ScheduleException( errors, "SE0045" );
        }

        // if everything is fine, calculate the values
        int arrayLength = ( endHour - startHour ) / step + 1;
        int[] results = new int[arrayLength];
        int index = 0;

        // now iterate from startHour to the endHour.
        for( int i = startHour; i <= endHour; i = i + step ) {
            // The checks above keep both bounds within 0..23, so i never reaches 24 here and the
            // modulo leaves each value unchanged.
            results[index++] = i % 24; // need modulo - 24 if i > 24
        }

        // Both values are only stored when the subclass type mask marks these fields as value
        // lists. Otherwise the computed hours are silently dropped.
        setValueList( TYPE_HOUR, results );
        setValueList( TYPE_MINUTE, new int[] { minute } );
    }

    /**
     * Gets the starting date of this schedule.
     * 
     * @return the starting date.
     */
    @Override
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the new startDate for this schedule.
     * 
     * @param startDate the new starting date.
     * @throws ScheduleException if startDate is <code>null</code>
     */
    @Override
    public void setStartDate( Date startDate ) throws ScheduleException {
        // Check if an invalid Date was entered
        if( startDate == null ) {
            throw new ScheduleException( ScheduleUtils.getMsg( "scheduletask.err.no_start_date_set" ), "SE0044" );
        }

        this.startDate = startDate;
        startDateError = null;
    }

    /**
     * Global getter for endDate.
     * 
     * @return the end date of this schedule, if it exists.
     */
    @Override
    public final Date getEndDate() {
        return endDate;
    }

    /**
     * Sets the end date of this schedule.
     * 
     * @param endDate the date to be set.
     */
    @Override
    public final void setEndDate( Date endDate ) {
        this.endDate = endDate;
    }

    /**
     * Sets the start time of this <code>ScheduleExecution</code>. The range for the parameters are: <table>
     * <tr><td>hour</td><td>between <code>0</code> and <code>23</code></td></tr>
     * <tr><td>minute</td><td>between <code>0</code> and <code>59</code></td></tr>
     * </table>
     * 
     * @param hour an integer between <code>0</code> and <code>23</code>,representing the hour.
     * @param minute an integer between <code>0</code> and <code>59</code>, representing the minutes.
     * @throws ScheduleException if time is invalid
     */
    public void setStartTime( int hour, int minute ) throws ScheduleException {
        rangeErrors[TYPE_HOUR] = null;
        rangeErrors[TYPE_MINUTE] = null;
        stepErrors[TYPE_HOUR] = null;

        // check hour
        if( hour < 0 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_Low" );
        }

        if( hour > 23 ) {
            rangeErrors[TYPE_HOUR] = ScheduleUtils.getMsg( "Range_Error_Hour_Value_High" );
        }

        // check minute
        if( minute < 0 ) {
            rangeErrors[TYPE_MINUTE] = ScheduleUtils.getMsg( "Range_Error_Minute_Value_Low" );
        }

        if( minute > 59 ) {
            rangeErrors[TYPE_MINUTE] = ScheduleUtils.getMsg( "Range_Error_Minute_Value_High" );
        }

        // get all Error Messages
        String[] errors = getErrorMessages();

        // check if exception is needed
        if( errors.length > 0 ) {
            throw new ScheduleException( errors, "SE0046" );
        }

        // Written directly, so this takes effect whatever the type mask says.
        valueLists[TYPE_HOUR] = new int[] { hour };
        valueLists[TYPE_MINUTE] = new int[] { minute };
    }

    /**
     * Gets the hour value. Only working for once executing schedule.
     * 
     * @return the hour value.
     */
    public int getHour() {
        int[] hours = getValueList( TYPE_HOUR );

        // getValueList returns null when the type mask has no hour list bit, so this length check
        // cannot cover that case.
        if( hours.length == 0 ) {
            return 0;
        }

        return hours[0];
    }

    /**
     * Gets the minute value. Only working for once executing schedule.
     * 
     * @return the minute value.
     */
    public int getMinute() {
        int[] minutes = getValueList( TYPE_MINUTE );

        if( minutes.length == 0 ) {
            return 0;
        }

        return minutes[0];
    }

    /**
     * Gets the hour range. First value is the stepsize, second the start and the third the stop value.
     * 
     * @return the hour range.
     */
    public int[] getHourRange() {
        return computeHourRange( getValueList( TYPE_HOUR ) );
    }

    // returns {step, start, stop} or null if none or invalid
    private static int[] computeHourRange( int[] hours ) {
        if( hours == null ) {
            return null;
        }

        int len = hours.length;

        // at least 2 values are needed to make a range
        if( len < 2 ) {
            return null;
        }

        int start, stop, interval = -1;

        // With two hours the step is their plain difference, which can be negative or zero when
        // the stored order is not ascending.
        if( len == 2 ) {
            // the simple case: range--interval explicit
            start = hours[0];
            stop = hours[1];
            interval = stop - start;

        } else {
            // the complex case: find range explicit by invariant on interval
            int[] distances = new int[len];
            int c = -1;

            // wrap-around compute relatives in distances['len']
            for( int i = 0; i < len; i++ ) {
                // Distance from each hour to the next, wrapping the last back to the first and
                // taken modulo 24. Example: {22, 0, 2} gives {2, 2, 20}.
                distances[i] = ( hours[( i + 1 ) % len] - hours[i] + 24 ) % 24;
            }

            // get the range
            for( int i = 0; i < distances.length; i++ ) {
                int prev = ( i - 1 + len ) % len;
                int next = ( i + 1 ) % len;

                // a distance that differs from both neighbours marks the stop
                if( distances[i] != distances[prev] && distances[i] != distances[next] ) {

                    // A second break means the list is not one evenly stepped range, so no {step,
                    // start, stop} triple can describe it.
                    if( c != -1 ) {
                        // more than one break: no regular range
                        return null;
                    }

                    c = i;
                    interval = distances[next];
                }
            }

            // When no distance stands alone, the list is treated as running from its first entry
            // to its last, with the first distance as the step.
            if( c == -1 ) {
                // nothing found
                // assume arithmetic progression 1,2,3,... or single value e.g. 0,0,0 or 1,1
                c = len - 1;
                interval = distances[0];
            }
            for( int i = 0; i < len; i++ ) {
                if( i != c && distances[i] != interval ) {
                    return null;
                }
            }

            start = hours[( c + 1 ) % len];
            stop = hours[c];
        }

        int range[] = new int[] { interval, start, stop };
        return range;
    }

    /**
     * Sets the loop count.
     * 
     * @param loopCount the loop count
     */
    @Override
    public void setLoopCount( int loopCount ) {
        this.loopCount = loopCount;
    }

    /**
     * Gets the loop count
     * 
     * @return loop count
     */
    @Override
    public int getLoopCount() {
        return loopCount;
    }
}
