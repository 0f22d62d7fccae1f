package com.inet.report.schedule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * MonthlyExecution holds the settings of the scheduler for the Monthly option.
 */
public class MonthlyExecution extends ScheduleExecution
{

    private WeekIndex   weekIndex;

    private WeekDay     weekDay;

    /** year of the last date checked by checkProgress */
    private int         lastYear  = 0;

    /** month of the last date checked by checkProgress */
    private int         lastMonth = 0;

    /** day of the last date checked by checkProgress */
    private int         lastDay   = 0;

    /**
     * Creates a Monthly Execution with default values.
     */
    MonthlyExecution()
    {
        // default values for an invalid Monthly Execution.
        super( new Date(), 0, 0 );
        try
        {
            setYearStepSize( 1 );
        }
        catch( ScheduleException e )
        {
            // 1 is an allowed step size
        }
        intervalType = 3;
    }

    /**
     * Creates a Monthly Execution.
     * 
     * @param startDate
     *            the start date
     * @param startHour
     *            the hour of the day
     * @param startMinute
     *            the minute of the hour
     */
    protected MonthlyExecution( Date startDate, int startHour, int startMinute )
    {
        super( startDate, startHour, startMinute );
        try
        {
            setYearStepSize( 1 );
        }
        catch( ScheduleException e )
        {
            // 1 is an allowed step size
        }
        intervalType = 3;
    }

    /**
     * This method will allow the programmer to set up a Monthly Execution. If a week index
     * and a week day are given, the days of the month are calculated from them, otherwise
     * the specific days are used.
     * 
     * @param specifiedDate
     *            the start date
     * @param specificDay
     *            the days of the month on which to run the schedule
     * @param startHour
     *            the hour of the day
     * @param startMinute
     *            the minute of the hour
     * @param stepInMonths
     *            number of months between each iteration of this schedule.
     * @param weekIndex
     *            occurrence of the day in the month
     * @param weekDay
     *            day in the month
     * @throws ScheduleException
     *             if a value is out of its range
     */
    MonthlyExecution( Date specifiedDate, int[] specificDay, int startHour, int startMinute, int stepInMonths,
            WeekIndex weekIndex, WeekDay weekDay ) throws ScheduleException
    {
        super( specifiedDate, startHour, startMinute );
        this.weekIndex = weekIndex;
        this.weekDay = weekDay;
        setMonthStepSize( stepInMonths );
        setYearStepSize( 1 );
        if( weekIndex == null && weekDay == null )
        {
            setSpecificDays( specificDay );
        }
        intervalType = 3;
    }

    /**
     * This method will allow the programmer to set up a Monthly Execution on specific days of
     * specific months.
     * 
     * @param specifiedDate
     *            the start date
     * @param specificMonths
     *            an array holding the months of a year the task has to run. Jan = 1,
     *            Dec = 12
     * @param specificDay
     *            the days of the month on which to run the schedule
     * @param startHour
     *            the hour of the day
     * @param startMinute
     *            the minute of the hour
     * @throws ScheduleException
     *             if a value is out of its range
     * @deprecated please use {@link #MonthlyExecution(Date,int[],int,int,int,WeekIndex,WeekDay)}
     */
    @Deprecated
    MonthlyExecution( Date specifiedDate, int[] specificMonths, int[] specificDay, int startHour,
            int startMinute ) throws ScheduleException
    {
        super( specifiedDate, startHour, startMinute );

        // Interpret the input
        setSpecificMonths( specificMonths );
        setSpecificDays( specificDay );
        intervalType = 3;
    }

    /**
     * This method will allow the programmer to set up a Monthly Execution on specific days of
     * specific months with an end time.
     * 
     * @param specifiedDate
     *            the start date
     * @param specificMonths
     *            an array holding the months of a year the task has to run. Jan = 1,
     *            Dec = 12
     * @param specificDay
     *            the days of the month on which to run the schedule
     * @param startHour
     *            the hour of the day
     * @param startMinute
     *            the minute of the hour
     * @param endHour
     *            the end hour of the day
     * @param endMinute
     *            the end minute of the hour
     * @throws ScheduleException
     *             if a value is out of its range
     * @deprecated please use {@link #MonthlyExecution(Date,int[],int,int,int,WeekIndex,WeekDay)}
     */
    @Deprecated
    MonthlyExecution( Date specifiedDate, int[] specificMonths, int[] specificDay, int startHour,
            int startMinute, int endHour, int endMinute ) throws ScheduleException
    {
        super( specifiedDate, startHour, startMinute, endHour, endMinute );

        // Interpret the input
        setSpecificMonths( specificMonths );
        setSpecificDays( specificDay );
        intervalType = 3;
    }

    /**
     * Sets the number of months between two executions.
     * 
     * @param stepInMonths
     *            the step size from last execution to the next
     * @throws ScheduleException
     *             if the value is lower than 1 or higher than 11
     */
    public void setMonthStepSize( int stepInMonths ) throws ScheduleException
    {
        if( stepInMonths < 1 )
        {
            stepErrors[4] = ScheduleUtils.getMsg( "Range_Error_Month_Stepping_Low", new Integer( 1 ) );
        }
        if( stepInMonths >= 12 )
        {
            stepErrors[4] = ScheduleUtils.getMsg( "Range_Error_Month_Stepping_High", new Integer( 11 ) );
        }

        String[] errors = getErrorMessages();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE1059" );
        }
        setSingleValue( 4, stepInMonths );

    }

    /**
     * Sets the every Nths week day or Day.
     * 
     * @param weekIndex
     *            occurrence of the day in the month
     * @param weekDay
     *            day in the month
     */
    public void setWeekDay( WeekIndex weekIndex, WeekDay weekDay )
    {
        this.weekIndex = weekIndex;
        this.weekDay = weekDay;
    }

    /**
     * Sets the number of years between two executions.
     * 
     * @param stepInMonths the yearly step
     * @throws ScheduleException
     *             if the value is lower than 1
     */
    public void setYearStepSize( int stepInMonths ) throws ScheduleException
    {
        if( stepInMonths < 1 )
        {
            stepErrors[5] = ScheduleUtils.getMsg( "Range_Error_Year_Stepping_Low", new Integer( 1 ) );
        }
        String[] errors = getErrorMessages();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE2059" );
        }
        setSingleValue( 5, stepInMonths );
    }

    /**
     * @return Returns the every X year step
     */
    public int getYearStepSize()
    {
        return getSingleValue( 5 );
    }

    /**
     * @return Returns the every X month step
     */
    public int getMonthStepSize()
    {
        return getSingleValue( 4 );
    }

    /**
     * Interpet the input and set MonthsofYear Parameter with the data.
     * 
     * @param specificMonths
     *            an array showing every month a task is scheduled to run.
     * @throws ScheduleException
     *             if the array is empty or a value is out of its range
     */
    public void setSpecificMonths( int[] specificMonths ) throws ScheduleException
    {
        // now iterate through the array and check validity
        if( specificMonths != null && specificMonths.length != 0 )
        {
            for( int i = 0; i < specificMonths.length; i++ )
            {
                if( specificMonths[i] > 12 )
                {
                    rangeErrors[4] = ScheduleUtils.getMsg( "Range_Error_Month_Value_High" );
                }
                if( specificMonths[i] < 1 )
                {
                    rangeErrors[4] = ScheduleUtils.getMsg( "Range_Error_Month_Value_Low" );
                }
            }
        }
        else
        {
            rangeErrors[4] = ScheduleUtils.getMsg( "ERR_Task_monthList" );
        }

        String[] errors = getErrorMessages();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE0053" );
        }
        setValueList( 4, specificMonths );
    }

    /**
     * @return an array showing the months of the year the task has to run
     */
    public int[] getSpecificMonths()
    {
        return getValueList( 4 );
    }

    /**
     * Interpet the input and set DaysofMonth Parameter with the data.
     * 
     * @param specificDay
     *            an array showing every day of the month a task is scheduled to run.
     * @throws ScheduleException
     *             if the array is empty or a value is out of its range
     */
    public void setSpecificDays( int[] specificDay ) throws ScheduleException
    {
        // now iterate through the array and check validity
        if( specificDay != null && specificDay.length != 0 )
        {
            for( int i = 0; i < specificDay.length; i++ )
            {
                if( specificDay[i] > 31 )
                {
                    rangeErrors[2] = ScheduleUtils.getMsg( "Range_Error_Day_Value_High" );
                }
                if( specificDay[i] < 1 )
                {
                    rangeErrors[2] = ScheduleUtils.getMsg( "Range_Error_Day_Value_Low" );
                }
            }
        }
        else
        {
            rangeErrors[2] = ScheduleUtils.getMsg( "ERR_Task_day" );
        }

        String[] errors = getErrorMessages();
        if( errors.length > 0 )
        {
            throw new ScheduleException( errors, "SE0052" );
        }
        setValueList( 2, specificDay );
    }

    /**
     * @return an array showing the days of the month the task has to run
     */
    public int[] getSpecificDays()
    {
        return getValueList( 2 );
    }

    // Returns the Integer that identifies that Type
    /**
     * {@inheritDoc}
     */
    @Override
    int getTypeMask()
    {
        return 0x72E;
    }

    /**
     * Calculates the day of the month from the week index and the week day.
     * 
     * @param month
     *            the zero based month
     * @param year
     *            the year
     * @return the day of the month
     * @throws IllegalStateException
     *             if no matching day exists in the month
     */
    private int calculateDayOfMonth( int month, int year )
    {
        Calendar specialDay = Calendar.getInstance();
        specialDay.setLenient( true );
        specialDay.set( Calendar.DAY_OF_MONTH, 1 );
        specialDay.set( Calendar.YEAR, year );
        specialDay.set( Calendar.MONTH, month );

        // Only the week index constant LAST counts back from the end of the month; every other
        // index is taken as a zero based occurrence counted from the start.
        switch( weekIndex )
        {
            case LAST :
                if( WeekDay.DAY.equals( weekDay ) )
                {
                    // For the plain day with LAST the result is the last day of that month, for
                    // example 29 for February 2024.
                    return specialDay.getActualMaximum( Calendar.DAY_OF_MONTH );
                }
                for( int day = specialDay.getActualMaximum( Calendar.DAY_OF_MONTH ); day >= 1; day-- )
                {
                    specialDay.set( Calendar.DAY_OF_MONTH, day );
                    // The week day ordinal plus one has to equal the Calendar weekday constant, so
                    // the enum order must start at Sunday and follow the Calendar order.
                    if( weekDay.ordinal() + 1 == specialDay.get( Calendar.DAY_OF_WEEK ) )
                    {
                        return day;
                    }
                }
                break;
            default :
                if( WeekDay.DAY.equals( weekDay ) )
                {
                    // For the plain day the index itself is the day number, so index ordinal 2
                    // gives day 3.
                    return weekIndex.ordinal() + 1;
                }
                int foundWeekDay = 0;
                for( int day = 1; day <= specialDay.getActualMaximum( Calendar.DAY_OF_MONTH ); day++ )
                {
                    specialDay.set( Calendar.DAY_OF_MONTH, day );
                    if( weekDay.ordinal() + 1 == specialDay.get( Calendar.DAY_OF_WEEK ) )
                    {
                        // The counter counts matching weekdays already seen, so the first match
                        // stands for ordinal 0 and the third match for ordinal 2.
                        if( foundWeekDay == weekIndex.ordinal() )
                        {
                            return day;
                        }
                        foundWeekDay++;
                    }
                }
        }
        // Reached when the requested occurrence does not exist in this month, for example a fifth
        // Monday in a month that has only four.
        throw new IllegalStateException();
    }

    public WeekDay getWeekDay()
    {
        return weekDay;
    }

    public WeekIndex getWeekIndex()
    {
        return weekIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Date getNextExecutionTime( Calendar before )
    {
        // initialise all the variables needed
        Calendar calculationCalendar = Calendar.getInstance();
        calculationCalendar.setLenient( false );

        // The progress memory must be cleared on every call, otherwise a date checked at the end
        // of a previous call would be taken for a stall.
        resetLastValues();

        // Execution ends before the query starts
        if( getEndDate() != null && getEndDate().getTime() < before.getTime().getTime() )
        {
            return null;
        }

        Calendar current = (Calendar)before.clone();

        // the hour range the Execution is set up to run in
        int[] calcRange = getHourRange();
        // A step of 0 in the hour range means no repeating hours, so only the single start hour is
        // used.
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

        // This only holds if the start time is already after the query; the day and month tests
        // below can still turn it false.
        boolean calculationResult = current.getTime().after( before.getTime() );
        int specialDay = -1;

        // This Array is Day Values needed for Calculation
        int[] calculationDay = getValueList( 2 );

        // This Array is Month Values needed for Calculation
        int[] monthsOfYear = getValueList( 4 );

        int month = current.get( Calendar.MONTH );
        int xMonth = -1;
        int xMayr = getSingleValue( 5 );

        // Without a month list the schedule advances by the month step alone, and the empty array
        // keeps the month loops below from running.
        if( monthsOfYear == null )
        {
            xMonth = getSingleValue( 4 );
            monthsOfYear = new int[0];
        }

        // initial calculationDay is equal to current in question
        int day = current.get( Calendar.DAY_OF_MONTH );
        int currentMonth = -1;

        // Calculate currentmonth
        for( int o = 0; o < monthsOfYear.length; o++ )
        {
            if( monthsOfYear[o] - 1 == month )
            {
                currentMonth = o;
                break;
            }
        }

        // The start day is kept when it is one of the listed days; otherwise the first listed day
        // is used in the start month.
        int monthShift = day;

        if( calculationDay != null )
        {
            for( int o = 0; o < calculationDay.length; o++ )
            {
                if( calculationDay[o] == day )
                {
                    specialDay = o;
                    break;
                }
            }
            if( specialDay == -1 )
            {
                monthShift = calculationDay[0];
            }
        }

        if( weekIndex != null && weekDay != null )
        {
            // A week index and weekday replace the listed days, so the day is computed for the
            // start month and year.
            monthShift = calculateDayOfMonth( month, current.get( Calendar.YEAR ) );
        }

        current.set( Calendar.DAY_OF_MONTH, monthShift );

        // check if calculated date already after the specified date and on a valid day and month
        calculationResult = calculationResult & (current.get( Calendar.DAY_OF_MONTH ) == monthShift
                && (specialDay >= 0 || day <= monthShift) && (currentMonth >= 0 || xMonth >= 0));

        // Search the next possible occurrence of a task execution Time
        // Start a loop. end when we have a day, month and year combination after the specified date
        while( !calculationResult )
        {
            int yearShift = 0;
            int valDay = current.get( Calendar.DAY_OF_MONTH );
            int valMonth = current.get( Calendar.MONTH );
            int nMonth = valMonth;
            // The next hour is taken modulo 24 so that a range such as 22 to 2 can be compared
            // across midnight.
            int valHour = (current.get( Calendar.HOUR_OF_DAY ) + step) % 24;

            // The three alternatives accept an hour inside a normal range, before the end of a
            // wrapping range, or after the start of a wrapping range; returning to the start hour
            // ends the day.
            boolean fulfillsRangeCondition = calcRange != null && valHour != hour
                    && (calcRange[1] <= valHour && valHour <= calcRange[2]
                            || valHour <= calcRange[2] && calcRange[2] <= calcRange[1] || calcRange[2] <= calcRange[1]
                                    && calcRange[1] <= valHour);
            specialDay = -1;
            if( calculationDay != null )
            {
                for( int o = 0; o < calculationDay.length; o++ )
                {
                    if( calculationDay[o] == valDay )
                    {
                        specialDay = o;
                        break;
                    }
                }
            }

            // Further hours are only added on a listed day in an allowed month; otherwise the
            // search moves on to the next day or month.
            if( fulfillsRangeCondition && specialDay >= 0 && (currentMonth >= 0 || xMonth >= 0) )
            {
                // next hour of the above calculationDay.
                current.add( Calendar.HOUR_OF_DAY, step );
            }
            else
            {
                boolean resultFound = false;

                // calculate the next possible day, month and year combination
                while( !resultFound )
                {
                    int tDay = 1;
                    if( currentMonth < 0 && xMonth < 0 )
                    {
                        // Need to find the next month of the month list
                        if( calculationDay != null )
                        {
                            // Setting the index to the last listed day makes the wrap below pick
                            // the first listed day of the new month.
                            specialDay = calculationDay.length - 1;
                        }

                        for( int o = 0; o < monthsOfYear.length; o++ )
                        {
                            if( monthsOfYear[o] - 1 > valMonth )
                            {
                                currentMonth = o;
                                break;
                            }
                        }

                        if( currentMonth < 0 )
                        {
                            currentMonth = 0;
                            // No later listed month exists this year, so the search starts again
                            // at the first listed month and moves forward by the year step.
                            yearShift = xMayr; // Increment the year after a whole run
                        }
                    }
                    else if( specialDay < 0 )
                    {
                        if( calculationDay != null )
                        {
                            // Find the next possible day in the month
                            for( int o = 0; o < calculationDay.length; o++ )
                            {
                                if( calculationDay[o] > valDay )
                                {
                                    // The index is set one before the next larger day, because the
                                    // day is later read at index plus one.
                                    specialDay = o - 1;
                                    if( specialDay < 0 )
                                    {
                                        specialDay += calculationDay.length;
                                    }
                                    break;
                                }
                            }
                        }

                        if( specialDay == -1 )
                        {
                            if( xMonth == -1 )
                            {
                                currentMonth = (currentMonth + 1) % monthsOfYear.length;
                                if( currentMonth == 0 )
                                {
                                    yearShift = xMayr; // Increment the year after a whole run
                                }
                                if( calculationDay != null )
                                {
                                    specialDay = calculationDay.length - 1;
                                }
                            }
                            else
                            {
                                // With month stepping, for example month index 10 plus a step of 3
                                // gives month 1 of the following year.
                                int month_yh = (valMonth + xMonth) % 12;
                                if( valMonth + xMonth >= 12 )
                                {
                                    yearShift = xMayr; // Increment the year after a whole run
                                }
                                nMonth = month_yh;
                                valMonth = nMonth;
                            }
                        }
                    }
                    else if( specialDay == calculationDay.length - 1
                            || calculationDay[(specialDay + 1) % calculationDay.length] > current.getActualMaximum( Calendar.DAY_OF_MONTH ) )
                    {
                        // no further day in this month, a new month is needed
                        if( xMonth == -1 )
                        {
                            currentMonth = (currentMonth + 1) % monthsOfYear.length;
                            if( currentMonth == 0 )
                            {
                                // Unlike the other branches, a year step of -1 is replaced by 1 so
                                // the year still moves forward.
                                yearShift = xMayr != -1 ? xMayr : 1; // Increment the year after a whole
                                                                     // runthrough of the months
                            }
                        }
                        else
                        {
                            int month_yh = (valMonth + xMonth) % 12;
                            if( valMonth + xMonth >= 12 )
                            {
                                yearShift = xMayr; // Increment the year after a whole runthrough of the
                                                   // months
                            }
                            nMonth = month_yh;
                            valMonth = nMonth;
                            specialDay = -1;
                        }
                    }

                    // Now combine and construct default value
                    if( calculationDay != null )
                    {
                        // The index wraps, so after the last listed day the first one is chosen
                        // again.
                        tDay = calculationDay[(specialDay + 1) % calculationDay.length];
                    }
                    int year = current.get( Calendar.YEAR ) + (yearShift > 0 ? yearShift : 0);
                    int month2 = xMonth == -1 ? (monthsOfYear[currentMonth] - 1) : nMonth;
                    if( weekIndex != null && weekDay != null )
                    {
                        tDay = calculateDayOfMonth( month2, year );
                    }

                    resultFound = true;
                    try
                    {
                        // A date checked twice in a row means the search is stuck, and
                        // checkProgress throws instead of looping forever.
                        checkProgress( year, month2, tDay );
                        calculationCalendar.set( year, // Year
                                month2, // Month
                                tDay );// Day
                        // the calendar is not lenient, an invalid date throws here
                        calculationCalendar.get( Calendar.DAY_OF_MONTH );
                    }
                    catch( IllegalArgumentException e )
                    {
                        resultFound = false;
                        // An invalid year ends the search with no result; other invalid fields
                        // only trigger another round.
                        if( "YEAR".equals( e.getMessage() ) )
                        {
                            return null;
                        }
                    }

                    // Have a day of the month we could use
                    if( resultFound )
                    {
                        if( yearShift > 0 )
                        {
                            current.add( Calendar.YEAR, yearShift );
                        }

                        if( xMonth == -1 )
                        {
                            current.set( Calendar.MONTH, monthsOfYear[currentMonth] - 1 ); // Normalize zero
                            // based index of
                            // time
                            // calculations
                        }
                        else
                        {
                            current.set( Calendar.MONTH, nMonth );
                        }
                        current.set( Calendar.DAY_OF_MONTH, tDay );
                        current.set( Calendar.HOUR_OF_DAY, startHour );
                    }
                }
            }

            // The loop ends at the first computed time strictly after the query time.
            calculationResult = current.getTime().after(before.getTime());

            // Reaching past the end date returns null instead of a time outside the schedule.
            if( endDate != null && current.getTime().after( endDate ) )
            {
                // the next execution would be after the end date
                return null;
            }

        }
        return (current.getTime());
    }

    /**
     * Resets the values remembered by checkProgress.
     */
    private void resetLastValues()
    {
        lastYear = 0;
        lastMonth = 0;
        lastDay = 0;
    }

    /**
     * Checks that the calculation makes progress, i.e. that the same date is not checked twice in a row.
     * 
     * @param year
     *            the year to check
     * @param month
     *            the month to check
     * @param tDay
     *            the day to check
     * @throws IllegalStateException
     *             if the same date was checked the last time
     */
    private void checkProgress( int year, int month, int tDay )
    {
        // Only the single date checked just before is remembered, so a cycle longer than one step
        // is not detected here.
        if( lastYear == year && lastMonth == month && lastDay == tDay )
        {
            StringBuilder error = new StringBuilder();
            error.append( "The Example Scheduler could not calculate the next execution time. The configuration complexity is to high. Please send an email with your scheduler.xml and/or server log files to support@vendor.example" );
            error.append( " Type: " + this.intervalType );

            if( startDate != null )
            {
                error.append( " Startdate: " + new SimpleDateFormat( "dd. MMM yyyy" ).format( startDate ) );
            }
            int[] monthsOfYear = this.getSpecificMonths();
            if( monthsOfYear != null )
            {
                error.append( " specific Months: " );
                for( int i = 0; i < monthsOfYear.length; i++ )
                {
                    error.append( monthsOfYear[i] );
                    if( i != monthsOfYear.length - 1 )
                    {
                        error.append( ", " );
                    }
                }
            }

            int[] day = getSpecificDays();
            if( day != null )
            {
                error.append( " specific Days: " );
                for( int i = 0; i < day.length; i++ )
                {
                    error.append( day[i] );
                    if( i != day.length - 1 )
                    {
                        error.append( ", " );
                    }
                }
            }

            error.append( " MonthSteps: " + this.getMonthStepSize() );
            error.append( " YearSteps: " + this.getYearStepSize() );
            if( weekIndex != null )
            {
                error.append( " weekIndex: " + weekIndex );
            }
            if( weekDay != null )
            {
                error.append( " weekDay: " + weekDay );
            }

            // The message is also kept as a step error so that the later error message lists
            // include it.
            stepErrors[4] = error.toString();
            throw new IllegalStateException( error.toString() );
        }

        lastYear = year;
        lastMonth = month;
        lastDay = tDay;
    }
}
