/*
 * Builds ScheduleExecution subclasses. createScheduleExecution picks an instance by interval
 * constant, while each typed method forwards its arguments unchanged to the matching constructor,
 * which may throw ScheduleException. The overloads with startHour, endHour and hourStep take an
 * hour range and step in place of a single hour.
 */
package com.inet.report.schedule;

import java.util.Date;

public final class ScheduleExecutionFactory {
    /**
     * Not instantiable; all methods are static.
     */
    private ScheduleExecutionFactory() {
    }

    public static ScheduleExecution createScheduleExecution(int intervalType) {
        ScheduleExecution scheduleExecution = null;
        // The cases match DAILY_INTERVAL (1), WEEKLY_INTERVAL (2), MONTHLY_INTERVAL (3) and
        // ONLY_ONCE (4) in ScheduleExecution; any other value returns null.
        switch (intervalType) {
            case 1:
                scheduleExecution = new DailyExecution();
                break;
            case 2:
                scheduleExecution = new WeeklyExecution();
                break;
            case 3:
                scheduleExecution = new MonthlyExecution();
                break;
            case 4:
                scheduleExecution = new OneDayExecution();
                break;
        }
        return scheduleExecution;
    }

    public static OneDayExecution createOneDayExecution(Date date, int hour, int minute) throws ScheduleException {
        return new OneDayExecution(date, hour, minute);
    }

    public static OneDayExecution createOneDayExecution(Date date, int startHour, int endHour, int hourStep, int minute) throws ScheduleException {
        return new OneDayExecution(date, startHour, endHour, hourStep, minute);
    }

    public static DailyExecution createDailyExecution(Date date, int dayStep, int hour, int minute) throws ScheduleException {
        return new DailyExecution(date, dayStep, hour, minute);
    }

    public static DailyExecution createDailyExecution(Date date, int dayStep, int startHour, int endHour, int hourStep, int minute) throws ScheduleException {
        return new DailyExecution(date, dayStep, startHour, endHour, hourStep, minute);
    }

    /**
     * The daysOfWeek array here, and the months and days arrays below, are handed on without
     * copying or checking.
     */
    public static WeeklyExecution createWeeklyExecution(Date date, int weekStep, int[] daysOfWeek, int hour, int minute) throws ScheduleException {
        return new WeeklyExecution(date, weekStep, daysOfWeek, hour, minute);
    }

    public static WeeklyExecution createWeeklyExecution(Date date, int weekStep, int[] daysOfWeek, int startHour, int endHour, int hourStep, int minute) throws ScheduleException {
        return new WeeklyExecution(date, weekStep, daysOfWeek, startHour, endHour, hourStep, minute);
    }

    public static MonthlyExecution createMonthlyExecution(Date date, int[] months, int[] days, int hour, int minute) throws ScheduleException {
        return new MonthlyExecution(date, months, days, hour, minute);
    }

    public static MonthlyExecution createMonthlyExecution(Date date, int[] months, int[] days, int startHour, int endHour, int hourStep, int minute) throws ScheduleException {
        return new MonthlyExecution(date, months, days, startHour, endHour, hourStep, minute);
    }
}
