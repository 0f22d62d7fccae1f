package com.inet.taskplanner.server.api.trigger.time;

/**
 * How a time trigger repeats after its start date.
 */
public enum RepeatInterval
{
    /** only once, at the start date */
    NONE,
    /** every day */
    DAILY,
    /** every day from Monday to Friday */
    WORKDAYS,
    /** every week on the weekday of the start date */
    WEEKLY,
    /** every second week on the weekday of the start date */
    TWOWEEKS,
    /** every month, on the day given by the {@link MonthlyDay} */
    MONTHLY,
    /** every three months on the day of the start date */
    QUARTERLY,
    /** every year on the day of the start date */
    YEARLY
}
