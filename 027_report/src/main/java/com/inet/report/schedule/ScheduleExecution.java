/*
 * Holds shared state and validation for schedule timings. For each calendar field, indexed by the
 * TYPE constants from minute (0) to year (5), it stores either a step size or a sorted,
 * duplicate-free list of values, and the subclass mask from getFieldMask decides which of the two
 * a field may hold. Setters record localized problems in rangeErrors, stepErrors and
 * startDateError; collectErrors gathers every recorded message, and the public setters throw a
 * ScheduleException carrying them. Subclasses compute the next run from a Calendar, and the
 * no-argument variant passes one set to the current time.
 */
package com.inet.report.schedule;

import com.inet.report.list.StringList;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public abstract class ScheduleExecution implements ExecutionTimeProvider {
    /**
     * Indexed like fieldValues; an entry is a localized message, or null when that field has no
     * problem.
     */
    String[] stepErrors = new String[6];
    String[] rangeErrors = new String[6];
    /**
     * Set when a constructor receives a null start date and cleared by setStartDate.
     */
    String startDateError;
    public static final int TYPE_MINUTE = 0;
    public static final int TYPE_HOUR = 1;
    public static final int TYPE_DAY = 2;
    public static final int TYPE_WEEK = 3;
    public static final int TYPE_MONTH = 4;
    public static final int TYPE_YEAR = 5;
    public static final int ILLEGAL_STEPSIZE = -1;
    public static final int DAILY_INTERVAL = 1;
    public static final int WEEKLY_INTERVAL = 2;
    public static final int MONTHLY_INTERVAL = 3;
    public static final int ONLY_ONCE = 4;
    /**
     * Holds one of the *_INTERVAL constants; this class only reads it.
     */
    int intervalType;
    protected Date startDate = new Date();
    protected Date endDate;
    /**
     * -1 (ILLEGAL_STEPSIZE) marks a field that has no step size configured.
     */
    protected int[] stepSizes = {-1, -1, -1, -1, -1, -1};
    protected int[][] fieldValues = new int[6][];

    // Bit 2*field: field uses a step size; bit 2*field+1: field uses a list of values.
    abstract int getFieldMask();

    public int getIntervalType() {
        return this.intervalType;
    }

    private static Calendar getCurrentCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        return calendar;
    }

    @Override // com.inet.report.schedule.ExecutionTimeProvider
    public Date getNextExecutionTime() {
        return getNextExecutionTime(getCurrentCalendar());
    }

    abstract Date getNextExecutionTime(Calendar calendar);

    /**
     * Returns -1 whenever the mask allows no step size for the field, regardless of what is
     * stored.
     */
    final int getStepSize(int field) {
        if (hasStepSize(field)) {
            return this.stepSizes[field];
        }
        return -1;
    }

    final int[] getFieldValues(int field) {
        if (hasFieldValues(field)) {
            return this.fieldValues[field];
        }
        return null;
    }

    /**
     * Ignored without error when the mask allows no step for the field; setFieldValues does the
     * same for value lists.
     */
    final void setStepSize(int field, int stepSize) {
        if (hasStepSize(field)) {
            this.stepSizes[field] = stepSize;
        }
    }

    final void setFieldValues(int field, int[] values) {
        if (hasFieldValues(field)) {
            this.fieldValues[field] = removeDuplicates(values);
        }
    }

    // Sorts the given array in place and returns it without duplicate values.
    private static int[] removeDuplicates(int[] values) {
        Arrays.sort(values);
        int previous = -1;
        int index = 0;
        // After sorting, duplicates sit next to each other. Each one is removed by copying into an
        // array one shorter, and index steps back so the kept value is read again. Example:
        // {5,3,5} sorts to {3,5,5}, and at index 2 the second 5 is dropped, leaving {3,5}.
        while (index < values.length) {
            if (values[index] == previous) {
                int[] shortened = new int[values.length - 1];
                System.arraycopy(values, 0, shortened, 0, index);
                System.arraycopy(values, index + 1, shortened, index, shortened.length - index);
                values = shortened;
                index--;
            }
            previous = values[index];
            index++;
        }
        return values;
    }

    final boolean hasStepSize(int field) {
        // Example: for the hour field (1) the step bit is 1<<2 and the value-list bit is 1<<3.
        return (getFieldMask() & (1 << (field * 2))) != 0;
    }

    final boolean hasFieldValues(int field) {
        return (getFieldMask() & (1 << ((field * 2) + 1))) != 0;
    }

    /**
     * Gathers the errors of all six fields plus the start date. A setter therefore also throws for
     * problems left over from other fields, or for a null start date given to a constructor.
     */
    final String[] collectErrors() {
        StringList stringList = new StringList();
        for (int i = 0; i < 6; i++) {
            if (this.rangeErrors[i] != null) {
                stringList.add(this.rangeErrors[i]);
            }
            if (this.stepErrors[i] != null) {
                stringList.add(this.stepErrors[i]);
            }
        }
        if (this.startDateError != null) {
            stringList.add(this.startDateError);
        }
        return stringList.toArray();
    }

    ScheduleExecution() {
    }

    /**
     * Records range errors without throwing and stores the single hour and minute directly,
     * bypassing the field mask; the errors surface later through collectErrors.
     */
    ScheduleExecution(Date date, int hour, int minute) {
        if (date == null) {
            this.startDateError = ScheduleMessages.getMessage("scheduletask.err.no_start_date_set");
        } else {
            this.startDate = date;
        }
        if (hour < 0) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_Low");
        } else if (hour > 23) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_High");
        }
        if (minute < 0) {
            this.rangeErrors[0] = ScheduleMessages.getMessage("Range_Error_Minute_Value_Low");
        } else if (minute > 59) {
            this.rangeErrors[0] = ScheduleMessages.getMessage("Range_Error_Minute_Value_High");
        }
        int[] hours = {hour};
        int[] minutes = {minute};
        this.fieldValues[0] = minutes;
        this.fieldValues[1] = hours;
    }

    ScheduleExecution(Date date, int startHour, int endHour, int hourStep, int minute) throws ScheduleException {
        if (date == null) {
            this.startDateError = ScheduleMessages.getMessage("scheduletask.err.no_start_date_set");
        } else {
            this.startDate = date;
        }
        // setHourRange validates and can throw; after it returns, the hour step is also stored
        // directly, bypassing the mask.
        setHourRange(hourStep, startHour, endHour, minute);
        int[] minutes = {minute};
        int step = hourStep;
        this.fieldValues[0] = minutes;
        this.stepSizes[1] = step;
    }

    public void setHourRange(int step, int startHour, int endHour) throws ScheduleException {
        setHourRange(step, startHour, endHour, 0);
    }

    public void setHourRange(int step, int startHour, int endHour, int minute) throws ScheduleException {
        // Only the minute, hour and hour-step errors are reset, so a new call can clear earlier
        // problems with these fields.
        this.rangeErrors[0] = null;
        this.rangeErrors[1] = null;
        this.stepErrors[1] = null;
        if (minute < 0) {
            this.rangeErrors[0] = ScheduleMessages.getMessage("Range_Error_Minute_Value_Low");
        }
        if (minute >= 60) {
            this.rangeErrors[0] = ScheduleMessages.getMessage("Range_Error_Minute_Value_High");
        }
        if (step <= 0) {
            this.stepErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Stepping_Low");
        }
        // Later checks overwrite rangeErrors[1]. An out-of-range start hour wins over an
        // out-of-range end hour, which wins over end-before-start.
        if (endHour < startHour) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_End_Before_Start");
        }
        if (endHour < 0) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_Low");
        } else if (endHour > 23) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_High");
        }
        if (startHour < 0) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_Low");
        } else if (startHour > 23) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_High");
        }
        // Throwing here also ensures that step is positive before it is used as a divisor below.
        String[] collectErrors = collectErrors();
        if (collectErrors.length > 0) {
            throw new ScheduleException(collectErrors, "SE0045");
        }
        // Example: start 8, end 18 and step 4 give (10/4)+1 = 3 slots filled with 8, 12 and 16;
        // the end hour is included only when it falls on the step.
        int[] hours = new int[((endHour - startHour) / step) + 1];
        int index = 0;
        for (int hour = startHour; hour <= endHour; hour += step) {
            hours[index] = hour % 24;
            index++;
        }
        setFieldValues(1, hours);
        setFieldValues(0, new int[]{minute});
    }

    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * Null is rejected with code SE0044 and leaves the previous date in place.
     */
    public void setStartDate(Date date) throws ScheduleException {
        if (date == null) {
            throw new ScheduleException(ScheduleMessages.getMessage("scheduletask.err.no_start_date_set"), "SE0044");
        }
        this.startDate = date;
        this.startDateError = null;
    }

    @Override // com.inet.report.schedule.ExecutionTimeProvider
    public final Date getEndDate() {
        return this.endDate;
    }

    public final void setEndDate(Date date) {
        this.endDate = date;
    }

    /**
     * After validation, replaces the hour and minute lists with single values, writing the arrays
     * directly rather than through the mask.
     */
    public void setStartTime(int hour, int minute) throws ScheduleException {
        this.rangeErrors[0] = null;
        this.rangeErrors[1] = null;
        this.stepErrors[1] = null;
        if (hour < 0) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_Low");
        }
        if (hour > 23) {
            this.rangeErrors[1] = ScheduleMessages.getMessage("Range_Error_Hour_Value_High");
        }
        if (minute < 0) {
            this.rangeErrors[0] = ScheduleMessages.getMessage("Range_Error_Minute_Value_Low");
        }
        if (minute > 59) {
            this.rangeErrors[0] = ScheduleMessages.getMessage("Range_Error_Minute_Value_High");
        }
        String[] collectErrors = collectErrors();
        if (collectErrors.length > 0) {
            throw new ScheduleException(collectErrors, "SE0046");
        }
        this.fieldValues[1] = new int[]{hour};
        this.fieldValues[0] = new int[]{minute};
    }

    /**
     * Returns the first stored hour, which is the smallest when it was set through setHourRange.
     * If the mask gives the field no value list, getFieldValues returns null and this throws
     * NullPointerException.
     */
    public int getHour() {
        return getFieldValues(1)[0];
    }

    public int getMinute() {
        return getFieldValues(0)[0];
    }

    /**
     * Rebuilds a range from the stored hours only; a single hour or none gives null.
     */
    public int[] getHourRange() {
        return computeHourRange(getFieldValues(1));
    }

    // Returns {step, startHour, endHour} for evenly spaced hours, or null if there is no such range.
    private static int[] computeHourRange(int[] hours) {
        int start;
        int end;
        int step = -1;
        if (hours == null) {
            return null;
        }
        int length = hours.length;
        if (length < 2) {
            return null;
        }
        // Two hours always form a range: {3, 10} yields step 7 from 3 to 10.
        if (length == 2) {
            start = hours[0];
            end = hours[1];
            step = end - start;
        } else {
            // Gaps are taken cyclically modulo 24, so the gap after the last hour wraps round to
            // the first; for {2, 8, 14} they are 6, 6 and 12.
            int[] gaps = new int[length];
            for (int j = 0; j < length; j++) {
                gaps[j] = ((hours[(j + 1) % length] - hours[j]) + 24) % 24;
            }
            int wrapIndex = -1;
            for (int j = 0; j < gaps.length; j++) {
                int previous = ((j - 1) + length) % length;
                int next = (j + 1) % length;
                // A gap that differs from both neighbours marks the wrap point between end and
                // start, and a second such gap means no single range fits. In {2, 8, 14} only
                // gaps[2] = 12 qualifies, giving step 6.
                if (gaps[j] != gaps[previous] && gaps[j] != gaps[next]) {
                    if (wrapIndex != -1) {
                        return null;
                    }
                    wrapIndex = j;
                    step = gaps[next];
                }
            }
            // When no gap stands out, as in {1, 5, 9, 13, 17, 21} where every gap is 4, the last
            // hour is taken as the end.
            if (wrapIndex == -1) {
                wrapIndex = length - 1;
                step = gaps[0];
            }
            // Apart from the wrap gap, every gap must equal the step.
            for (int j = 0; j < length; j++) {
                if (j != wrapIndex && gaps[j] != step) {
                    return null;
                }
            }
            // The start follows the wrap point and the end precedes it, so {2, 8, 14} returns {6,
            // 2, 14}.
            start = hours[(wrapIndex + 1) % length];
            end = hours[wrapIndex];
        }
        return new int[]{step, start, end};
    }
}
