package com.inet.report.schedule;

import java.util.Date;

public class YearlyExecution extends MonthlyExecution
{
    /**
     * Creates a YearlyExecution with default values.
     * 
     * @see #setSpecificMonths
     */
    YearlyExecution()
    {
        executionType = 5;
    }

    /**
     * Creates a YearlyExecution.
     *
     * @param first a Date object with the start date for the first event
     * @param month an integer array with the month numbers for the months to schedule for
     * @param dayMin an integer with the hour when creating an event
     * @param minute an integer with the minute when creating an event
     * @param weekDay the index of the week for the selected week day
     * @param day the selected week day
     * @param yearStepSize an integer with the step size.
     * @throws ScheduleException If invalid values are set.
     * @see #setSpecificMonths
     */
    YearlyExecution( Date first, int[] month, int dayMin, int minute, WeekIndex weekDay, WeekDay day, int yearStepSize ) throws ScheduleException
    {
        // dayMin is passed as the hour of the event.
        super( first, dayMin, minute );
        setWeekDay( weekDay, day );
        setYearStepSize( yearStepSize );
        setSpecificMonths( month );
        // must be reset
        executionType = 5;
    }

}
