package com.inet.report.schedule;

import java.util.Date;

/**
 * An execution time provider is responsible of returning the execution times of its schedule.
 */
public interface ExecutionTimeProvider {

    /**
     * Returns the next execution time.
     * @return the next execution time.
     */
    public Date getNextExecutionTime();

    /**
     * Sets the start date of the schedulings. If null, no start date is specified.
     * 
     * @param startDate the start date
     * @throws ScheduleException start date is invalid.
     */
    public void setStartDate(Date startDate) throws ScheduleException;

    /**
     * Returns the start date
     * @return the start date. It returns null if no specific start date is specified.
     */
    public Date getStartDate();

    /**
     * Sets end date of the schedulings. If null, no end date is specified.
     * 
     * @param endDate the end date
     */
    public void setEndDate(Date endDate);

    /**
     * Returns the end date
     * @return the end date. It returns null if no specific end date is specified.
     */
    public Date getEndDate();
}
