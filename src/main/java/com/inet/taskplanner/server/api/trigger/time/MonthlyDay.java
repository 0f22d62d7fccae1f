package com.inet.taskplanner.server.api.trigger.time;

/**
 * The day of the month on which a monthly time trigger fires.
 */
public enum MonthlyDay
{
    /** the day of the month of the start date */
    INITIAL,
    /** the first day of the month */
    FIRST,
    /** the second day of the month */
    SECOND,
    /** the third day of the month */
    THIRD,
    /** the fourth day of the month */
    FOURTH,
    /** the last day of the month */
    LAST
}
