package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * This class represents an execution of a schedule that has a weekly execution interval.
 * It has the same properties than a {@link ScheduleExecution}
 * but defines in addition the days on which an execution can be done.<br>
 * Special for this class is that the {@link #setWeekStepSize(int) step size} for weeks must be
 * set and it defines how many weeks are skipped between to executions.
 * @see ScheduleExecution
 */
public class WeeklyExecution extends ScheduleExecution {

    /**
     * Constructor for internal use.
     */
    WeeklyExecution() {
    }

    /**
     * Constructor for internal use, calls the {@link ScheduleExecution} constructor.
     */
    WeeklyExecution(java.util.Date startDate, int weekStepSize, int[] fixedDays, int fixedHour, int stepSizeHour) throws ScheduleException{
        super(startDate, fixedHour, stepSizeHour);
        // The constructor fails if either setter throws. intervalType is assigned only after both
        // succeed.
        setWeekStepSize( weekStepSize );
        setSpecificDays(fixedDays);
        intervalType = 2;
    }

    /**
     * Constructor for internal use, calls the {@link ScheduleExecution} constructor.
     */
    WeeklyExecution(java.util.Date startDate,
            int weekStepSize,
            int[] fixedDays,
            int fixedHour,
            int fixedMinute,
            int fixedSecond,
            int stepSizeMinute) throws ScheduleException {         
        super(startDate, fixedHour, fixedMinute, fixedSecond, stepSizeMinute);
        setWeekStepSize(weekStepSize);
        setSpecificDays(fixedDays);
        intervalType = 2;
    }

    /**
     * Same as {@link #setStepSize(int, int)} with <code>fieldNr = Calendar.WEEK_OF_YEAR</code>
     * @param stepSize the step size for the week. Must be greater than 0
     * @throws ScheduleException if the number is not greater 0
     */
    public void setWeekStepSize(int stepSize) throws ScheduleException {
        // The message is only recorded here. The exception below carries everything collectErrors
        // gathers, not just this check.
        stepErrors[3] = null;
        if (stepSize<1) {
            stepErrors[3] = ScheduleUtils.translateFormat("Range_Error_Week_Stepping_Low",new Object[]{new Integer(1)});
        }
        String[] errors = collectErrors();
        if (errors.length > 0) {
            throw new ScheduleException(errors, "SE0059");
        }
        // Reached only when no errors were collected.
        setStepSize(Calendar.WEEK_OF_YEAR, stepSize);
    }

    /**
     * Sets specific day/s in week for schedule execution. The array
     * must contain integer decimal representations
     * from 1-7 (Sunday-Saturday). Multiple values can be specified.
     * @param dayList the list of days
     * @see java.util.Calendar#DAY_OF_WEEK
     * @throws ScheduleException if the list of days is null ot empty or contains values out of range
     */
    public void setSpecificDays(int[] dayList) throws ScheduleException {
        // validate parameter
        rangeErrors[2] = null;
        if (dayList != null && dayList.length != 0) {
            // Every value is checked, but all messages share rangeErrors[2], so the last bad value
            // decides the message. For {0, 9}, the "high" message is kept.
            for(int i=0;i<dayList.length;i++){
                if(dayList[i] > 7){
                    rangeErrors[2] = ScheduleUtils.translate("Range_Error_Day_Value_High");
                }
                if(dayList[i] < 1){
                    rangeErrors[2] = ScheduleUtils.translate("Range_Error_Day_Value_Low");
                }
            }
        } else {
            // A null or empty list is always rejected.
            rangeErrors[2] = ScheduleUtils.translate("ERR_Task_dayList");
        }
        String[] errors = collectErrors();
        if (errors.length > 0) {
            throw new ScheduleException(errors, "SE0058");
        }
        // getNextExecutionTime walks this array in order, looking for the first later day, so it
        // expects the days ascending.
        setFieldValues(2, dayList);
    }

    /**
     * Gets the value of weekly stepping.
     * @return int the stepping-size.
     */
    public int getWeekStepSize() {
        return getStepSize(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Get specific day/s to schedule execution. The array
     * contains integer decimal representations
     * from 1-7 (Sunday-Saturday).
     * @return a list of days for the schedule.
     * @see java.util.Calendar#DAY_OF_WEEK
     */
    public int[] getSpecificDays() {
        return getFieldValues(2);
    }

    /**
     * Returns the field mask of this execution type.
     * @return the field mask of this execution type.
     * @see #getNextExecutionTime(Calendar)
     */
    final int getFieldMask() {
        return 110;
    }

    /**
     * Calculates the next execution time of the calendar after the given time.
     * @param after time after this point of time the next time will be searched
     * @return return the next time of execution after the given point of time. If the end time of
     * the calendar is reached the return is null.
     */
    Date getNextExecutionTime(Calendar after) {
        Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        // Works on a clone so the caller's calendar is left unchanged.
        Calendar next = (Calendar)after.clone();

        // check if it is done
        long end = 0;
        // Returns null when the end date lies before the search point.
        if (getEndDate()!=null && (end = getEndDate().getTime()) < next.getTime().getTime()) {
            return null;
        }

        int[] hours = getHourRange();
        // Used here as {step, first hour, last hour}. A step of 0 means no hourly window: one
        // fixed hour per day is used instead.
        if (hours!=null && hours[0]==0) {
            hours = null;
        }

        // set defaults to schedule plan
        next.setTime(getStartDate());
        int hour = next.get(Calendar.HOUR_OF_DAY);
        int step = 1;
        if (hours!=null) {
            hour = hours[1];
            step = hours[0];
        } else {
            hour = getFieldValues(1)[0];
        }
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, getFieldValues(0)[0]);
        // Seconds and milliseconds are zeroed so every candidate falls on a whole minute.
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        //currentday in the list
        int currentDayIndex = -1;
        boolean done = next.getTime().after(after.getTime());
        int[] dayList = getSpecificDays();
        int dayOfWeek = next.get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < dayList.length; i++) {
            // A stored day d matches Calendar day d % 7 + 1. Stored 1 matches 2 (MONDAY), and
            // stored 7 matches 1 (SUNDAY).
            if (dayList[i] % 7 + 1 == dayOfWeek) {
                currentDayIndex = i;
                break;
            }
        }
        // The first candidate counts only if it lies after `after` and its weekday is in the list.
        done &= currentDayIndex>=0;

        while (!done) {
            int day = next.get(Calendar.DAY_OF_YEAR);
            int dow = next.get(Calendar.DAY_OF_WEEK);
            int hourSave = next.get(Calendar.HOUR_OF_DAY);
            // set new day in week
            boolean doDay = false;
            int addDay = 1; // days until the next day in the week
            int stepWeek = 0;
            // Hours wrap modulo 24. The window may run past midnight: for a window of 22 to 2,
            // next hours 23 and 1 still qualify.
            int nextHour = (hourSave + step) % 24;
            if (hours!=null && nextHour!=hour) {
                doDay = (hours[1]<=nextHour && nextHour<=hours[2]) ||
                    (nextHour<=hours[2] && hours[2]<=hours[1]) ||
                    ((hours[2]<=hours[1] && hours[1]<=nextHour));

            }

            currentDayIndex = -1;
            for (int i = 0; i < dayList.length; i++) {
                if (dayList[i] % 7 + 1 == dow) {
                    currentDayIndex = i;
                    break;
                }
            }
            // Moves to the next listed day when the hour window is used up or the current day is
            // not listed.
            if (!doDay || currentDayIndex<0) {// do next day in the week
                if (dayList!=null) {
                    if (currentDayIndex < 0) {
                        for (int i=0; i<dayList.length; i++) {
                            // Finds the first listed day later in the week, then steps back one
                            // index so the shared +1 below lands on it.
                            if ((dayList[i] % 7 + 1)>dow) {
                                currentDayIndex = i-1;
                                if (currentDayIndex<0) {
                                    currentDayIndex += dayList.length;
                                }
                                break;
                            }
                        }
                        // With no later day this week, the search wraps to the first listed day
                        // and adds the week step. Week stepping applies only when no fixed week
                        // values are set.
                        if (currentDayIndex==-1 || dow==1) {
                            if (getFieldValues(Calendar.WEEK_OF_YEAR)==null) {
                                stepWeek = getStepSize(Calendar.WEEK_OF_YEAR);
                                if (dow==1) stepWeek--;
                            }
                            currentDayIndex = dayList.length-1;
                        }
                    } else if (currentDayIndex == dayList.length - 1 && getFieldValues(Calendar.WEEK_OF_YEAR)==null) {
                        stepWeek = getStepSize(Calendar.WEEK_OF_YEAR);
                    }
                    // The +1 maps a stored day to a Calendar weekday in 2..8, where 8 means the
                    // following Sunday. For stored 7 from Saturday (7), addDay is 1.
                    int nextDay = dayList[(currentDayIndex + 1) % dayList.length] + 1;
                    addDay = nextDay - dow;

                    if (stepWeek>0 && addDay>0) {
                        stepWeek--;
                    }
                }
                // A negative addDay moves back within the week, and stepWeek*7 jumps whole weeks.
                // From Friday to Monday with step 2: -4 + 14 = 10 days. Day numbers past the
                // year's end roll over only if `after` is lenient, which the clone inherits.
                next.set(Calendar.DAY_OF_YEAR, day + addDay + stepWeek*7);
                next.set(Calendar.HOUR_OF_DAY, hours==null ? hour : hours[1]);
            } else {
                // Same day, next slot in the hourly window.
                next.add(Calendar.HOUR_OF_DAY, step);
            }
            done = next.getTime().after(after.getTime());
            // check if it is done
            if (endDate != null && next.getTime().after(endDate)) {
                return null;
            }
        }
        return next.getTime();
    }
}
