/*
 * Daily schedule that finds the next run time after a given moment, optionally repeating within an
 * hour range on each scheduled day. The constructors and setDayStepSize validate the day step and
 * store it in step slot 2, throwing a ScheduleException that carries the collected errors;
 * getNextExecutionTime then walks forward from the start date hour by hour or day by day.
 */
package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

public class DailyExecution extends ScheduleExecution
{
    DailyExecution() {
    }
    
    DailyExecution(final Date date, final int dayStepSize, final int hour, final int minute) throws ScheduleException {
        super(date, hour, minute);
        this.setDayStepSize(dayStepSize);
        this.intervalType = 1;
    }
    
    DailyExecution(final Date date, final int dayStepSize, final int hourStep, final int startHour, final int endHour, final int minute) throws ScheduleException {
        super(date, hourStep, startHour, endHour, minute);
        if (dayStepSize < 1) {
            this.stepErrors[2] = ScheduleUtils.getString("Range_Error_Day_Stepping_Low", new Object[] { new Integer(1) });
        }
        final String[] collectErrors;
        if ((collectErrors = this.collectErrors()).length > 0) {
            throw new ScheduleException(collectErrors, "SE0048");
        }
        super.stepSizes[2] = dayStepSize;
        this.intervalType = 1;
    }
    
    /**
     * Validation runs before the value is stored, so a rejected step leaves the previous one in
     * place.
     */
    public void setDayStepSize(final int dayStepSize) throws ScheduleException {
        if (dayStepSize < 1) {
            this.stepErrors[2] = ScheduleUtils.getString("Range_Error_Day_Stepping_Low", new Object[] { new Integer(1) });
        }
        final String[] collectErrors;
        if ((collectErrors = this.collectErrors()).length > 0) {
            throw new ScheduleException(collectErrors, "SE0049");
        }
        super.setStepSize(2, dayStepSize);
    }
    
    public int getDayStepSize() {
        return super.getStepSize(2);
    }
    
    @Override
    final int getFieldMask() {
        return 30;
    }
    
    @Override
    Date getNextExecutionTime(final Calendar time) {
        final Calendar instance;
        (instance = Calendar.getInstance()).setLenient(false);
        final Calendar calendar = (Calendar)time.clone();
        if (this.getEndDate() != null && this.getEndDate().getTime() < calendar.getTime().getTime()) {
            return null;
        }
        int[] hourRange;
        // hourRange holds step, first hour and last hour at indices 0, 1 and 2; a step of 0 is
        // treated as no range.
        if ((hourRange = this.getHourRange()) == null || hourRange[0] == 0) {
            hourRange = null;
        }
        // the hour range wraps around midnight
        final boolean wrapsMidnight = hourRange != null && hourRange[2] < hourRange[1];
        calendar.setTime(this.getStartDate());
        int hourStep = 1;
        calendar.get(11);
        int startHour;
        if (hourRange != null) {
            hourStep = hourRange[0];
            startHour = hourRange[1];
        }
        else {
            startHour = this.getFieldValues(1)[0];
        }
        // Calendar fields 11, 12, 13 and 14 are hour of day, minute, second and millisecond.
        calendar.set(11, startHour);
        final int firstHour = startHour;
        calendar.set(12, this.getFieldValues(0)[0]);
        calendar.set(13, 0);
        calendar.set(14, 0);
        // These flags are combined with &= on every hour step, so once a step fails a test that
        // test stays off until the next day resets it.
        int inRange = 1;
        int inWrappedEarly = 1;
        int inWrappedLate = 1;
        boolean after = calendar.getTime().after(time.getTime());
        while (!after) {
            final int nextHour = (calendar.get(11) + hourStep) % 24;
            if (hourRange != null) {
                inRange &= ((hourRange[1] <= nextHour && nextHour <= hourRange[2]) ? 1 : 0);
                inWrappedEarly &= ((wrapsMidnight && (nextHour <= hourRange[2] || hourRange[1] <= nextHour)) ? 1 : 0);
                inWrappedLate &= ((hourRange[2] <= hourRange[1] && hourRange[1] <= nextHour) ? 1 : 0);
            }
            // Example: step 3 from 8 to 17 at minute 30 yields 8:30, 11:30, 14:30 and 17:30; from
            // 17 the next hour 20 fails every test, so the loop moves to the next day at 8:30.
            if (hourRange != null && nextHour != firstHour && (inRange != 0 || inWrappedEarly != 0 || inWrappedLate != 0)) {
                calendar.add(11, hourStep);
            }
            else {
                int dayStep = 1;
                if (this.getFieldValues(2) == null) {
                    dayStep = this.getStepSize(2);
                }
                // Field 6 is day of year. For a range from 22 to 2 the hour steps have already
                // crossed midnight, so one day less is added: with day step 1, after 2:00 the
                // calendar stays on that date and jumps to 22:00.
                calendar.add(6, dayStep - (wrapsMidnight ? 1 : 0));
                calendar.set(11, startHour);
                inRange = 1;
                inWrappedEarly = 1;
                inWrappedLate = 1;
            }
            after = calendar.getTime().after(time.getTime());
            if (super.endDate != null && calendar.getTime().after(super.endDate)) {
                return null;
            }
        }
        return calendar.getTime();
    }
}
