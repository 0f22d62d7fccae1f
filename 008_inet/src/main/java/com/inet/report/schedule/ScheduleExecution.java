package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Schedule tasks in a flexible way. Currently own format but as we use a abstract super class
 * we can add other scheduling techniques.
 * 
 * <p>General description:</p>
 * <p>Times are used to schedule a task in the future. The task is then executed at the times specified here.</p>
 * 
 */
public abstract class ScheduleExecution implements ExecutionTimeProvider {

    // Contains all stepping error messages.
    String[] stepErrors = new String[6];

    // Contains all range errors.
    String[] errors = new String[6];

    // contains the error message in case the start date is not set
    String startDateError;

    /** The minute time component. */
    public static final int TYPE_MINUTE = 0;
    /** The hour time component. */
    public static final int TYPE_HOUR = 1;
    /** The day of month time component. */
    public static final int TYPE_DAY = 2;
    /** The week in year time component. */
    public static final int TYPE_WEEK = 3;
    /** The month in year time component. */
    public static final int TYPE_MONTH = 4;
    /** The year time component. */
    public static final int TYPE_YEAR = 5;

    /** Seen as a illegal stepsize/value. */
    public static final int ILLEGAL_STEPSIZE = -1;

    /** Interval type for a daily execution. */
    public static final int DAILY_INTERVAL = 1;
    /** Interval type for a weekly execution. */
    public static final int WEEKLY_INTERVAL = 2;
    /** Interval type for a monthly execution. */
    public static final int MONTHLY_INTERVAL = 3;
    /** Interval type for a single execution. */
    public static final int ONLY_ONCE = 4;

    /**
     * Holds one of DAILY_INTERVAL, WEEKLY_INTERVAL, MONTHLY_INTERVAL or ONLY_ONCE, and
     * getIntervalType returns it unchanged.
     */
    int intervalType;

    /**
     * Returns the flags that determine which times (year, month etc) are
     * represented as a single value or as a list of values.
     * <ul>
     *   <li>The bit at position 2 * TYPE_XXX marks a single value.</li>
     *   <li>The bit at position 2 * TYPE_XXX + 1 marks a value list.</li>
     * </ul>
     *
     * @return The flag bits of the implementing class.
     */
    abstract int getFlagBits();

    /**
     * Gets the type of the interval, namely DAILY_INTERVAL, WEEKLY_INTERVAL,
     * MONTHLY_INTERVAL or ONLY_ONCE.
     *
     * @return The type of the interval.
     */
    public int getIntervalType() {
        return intervalType;
    }

    /**
     * Returns the current calendar initialized with the current time.
     *
     * @return The current calendar.
     */
    private Calendar getCurrentCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        return calendar;
    }

    /**
     * Returns the time that belongs to the next execution. This time is
     * computed with the current time and the set members.
     *
     * @return The time of the next execution.
     */
    public Date getNextExecutionTime() {
        // The reference calendar uses the default time zone and locale, so the result depends on
        // where the JVM runs.
        return getNextExecutionTime(getCurrentCalendar());
    }

    /**
     * Returns the time that belongs to the next execution after the reference
     * time. This time is computed with the reference time and the set members.
     *
     * @param reference
     *            The calendar from which the next execution time is computed.
     * @return The time of the next execution.
     */
    abstract Date getNextExecutionTime(Calendar reference);

    // Note: the nextExecutionTime is computed with this members!
    /** Start for scheduling a task. */
    protected Date startDate = new Date();
    /** End for scheduling a task. */
    protected Date endDate;

    /** 6 single values for year, month, day etc... */
    protected int[] singleValues = { -1, -1, -1, -1, -1, -1 };
    /** 6 value lists for year, month, day etc... */
    protected int[][] valueLists = new int[6][];

    // These methods allow access to the single values and the value lists.
    //
    // We encapsulate the implementation of our flag variable here.

    /**
     * Returns the single (fix) value set at a given type.
     *
     * @param timeType
     *            The type of the value
     * @return The fix time of that type.
     */
    int getSingleValue(int timeType) {

        // When the subclass flag bits do not allow a single value for this type, the stored number
        // is hidden and -1 is returned instead.
        return (isSingleValueSet(timeType)) ? singleValues[timeType] : ILLEGAL_STEPSIZE;
    }

    /**
     * Returns the list of values of a given type of time.
     *
     * @param timeType
     *            The type of time.
     * @return The values as an array.
     */
    int[] getValueList(int timeType) {
        // Likewise, a stored list is hidden and null is returned when the flag bit for a list is
        // not set, so callers must handle null.
        return (isValueListSet(timeType)) ? valueLists[timeType] : null;
    }

    /**
     * Sets the single value of a given type.
     *
     * @param timeType
     *            The type of the time value.
     * @param value
     *            The new value.
     */
    void setSingleValue(int timeType, int value) {
        // Writes are silently ignored for types the subclass does not allow, so a missing flag bit
        // shows up only as an unchanged value.
        if (isSingleValueSet(timeType)) {
            singleValues[timeType] = value;
        }
    }

    /**
     * Stored lists are sorted and free of duplicates. The caller's array is sorted in place by
     * removeDuplicates.
     */
    void setValueList(int timeType, int[] newValueList) {
        if (isValueListSet(timeType)) {
            newValueList = removeDuplicates(newValueList);
            valueLists[timeType] = newValueList;
        }
    }

    /**
     * Sorts the array, then drops every element equal to its predecessor. Example: {5, 3, 5}
     * becomes {3, 5, 5} and then {3, 5}. An empty array comes back empty, and the array must not
     * be null.
     */
    private int[] removeDuplicates(int[] newValueList) {
        Arrays.sort(newValueList);
        int last = -1;
        int[] list = new int[0];
        for (int i = 0; i < newValueList.length; i++) {
            // Comparing only with the previous element finds every duplicate because the array was
            // sorted first.
            if(newValueList[i] == last) {
                list = new int[newValueList.length - 1];
                System.arraycopy(newValueList, 0, list, 0, i);
                System.arraycopy(newValueList, i + 1, list, i, list.length - i);
                newValueList = list;
                // Steps back so the shifted element at this index is checked again, and so the
                // next line reads the kept predecessor into last.
                i--;
            }
            last = newValueList[i];
        }
        return newValueList;
    }

    /**
     * Returns true or false depending on the value returned by
     * getFlagBits().
     *
     * @param timeType
     *            One time type, i.e. TYPE_DAY.
     * @return True or false depending on getFlagBits().
     */
    boolean isSingleValueSet(int timeType) {
        // We look at  the bit at position 2 * TYPE_XXX.
        return (((1 << (2 * timeType)) & getFlagBits()) != 0);
    }

    /**
     * The same for the value lists.
     *
     * @param timeType
     *            One time type, i.e. TYPE_DAY.
     * @return True or false depending on the bit.
     */
    boolean isValueListSet(int timeType) {
        // We look at the bit at position: 2 * TYPE_XXX + 1.
        return (((1 << (2 * timeType + 1)) & getFlagBits()) != 0);
    }

    /**
     * Returns a list of error messages.
     *
     * @return
     *         The error message(s) or an empty array if there are no errors.
     */
    String[] getErrorMessages() {
        // Concatenate to a single list.
        ArrayList errorList = new ArrayList();
        // Messages come in type order, minute first, with the range error before the stepping
        // error for each type. The start date error always comes last.
        for (int i = 0; i < 6; i++) {
            if (errors[i] != null) {
                errorList.add(errors[i]);
            }
            if (stepErrors[i] != null) {
                errorList.add(stepErrors[i]);
            }
        }
        if (startDateError != null) {
            errorList.add(startDateError);
        }

        // Returns an empty array, never null, when no error is recorded.
        return (String[]) errorList.toArray(new String[errorList.size()]);
    }

    /**
     * The standard constructor, which does nothing.
     */
    ScheduleExecution() {
        // nothing happens here
    }

    /**
     * The constructor to use to schedule an task exactly once per day at a
     * given time.
     *
     * @param startDate
     *            The start date of the task.
     * @param hour
     *            The hour of the execution time.
     * @param minute
     *            The minute of the execution time.
     */
    ScheduleExecution(Date startDate, int hour, int minute) {

        // Checking input and initializing attributes.
        if (startDate == null) {
            // A null start date is recorded as an error instead of thrown, and startDate keeps the
            // construction time.
            startDateError = ScheduleUtils.localize("scheduletask.err.no_start_date_set");
        } else {
            this.startDate = startDate;
        }
        // Range errors are only recorded here. The constructor does not throw, and the invalid
        // values are still stored below.
        if (hour < 0) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_Low");
        } else if (hour > 23) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_High");
        }
        if (minute < 0) {
            errors[TYPE_MINUTE] = ScheduleUtils.localize("Range_Error_Minute_Value_Low");
        } else if (minute > 59) {
            errors[TYPE_MINUTE] = ScheduleUtils.localize("Range_Error_Minute_Value_High");
        }

        // Setting up the class members.
        int[] hourValues = { hour };
        int[] minuteValues = { minute };

        // Writes the arrays directly, bypassing the flag bit checks and the duplicate removal in
        // setValueList.
        valueLists[TYPE_MINUTE] = minuteValues;
        valueLists[TYPE_HOUR] = hourValues;
    }

    /**
     * The constructor to use if you want to schedule several times an hour with
     * an equal time span between the last. The last hour is inclusive only if
     * the endHour minus startHour is equal to 0 modulo the stepSize.
     * 
     * @param startDate
     *            The start date of the scheduled task.
     * @param startHour
     *            The hour the task starts the first time.
     * @param endHour
     *            The last hour the task is executed at latest.
     * @param stepSize
     *            The time span between two starts.
     * @param minute
     *            The minute the task is executed at. This is the same for all
     *            times.
     * @throws ScheduleException
     *             If there are any errors during initializing this object.
     */
    ScheduleExecution(Date startDate, int startHour, int endHour, int stepSize, int minute) throws ScheduleException {
        // A null start date records startDateError. getErrorMessages includes it, so the
        // setHourRange call below then throws SE0045.
        if (startDate == null) {
            startDateError = ScheduleUtils.localize("scheduletask.err.no_start_date_set");
        } else {
            this.startDate = startDate;
        }

        // This call takes care of the setting of all class members and
        // exception handling.
        setHourRange(stepSize, startHour, endHour, minute);

        // Replaces the minute list written by setHourRange with a fresh array without going
        // through the flag checks.
        int[] minuteValues = { minute };
        valueLists[TYPE_MINUTE] = minuteValues;
        // Stores the step size as the hour single value directly, whether or not the flag bits
        // allow a single hour value.
        singleValues[TYPE_HOUR] = stepSize;
    }

    /**
     * Creates a new time for scheduling. This need to be called in oder for a
     * new setting of HourRange to take effect.
     * 
     * @param stepping
     *            The time span between two executions
     * @param startHour
     *            The first hour of the execution time
     * @param endHour
     *            The latest hour of the execution time
     * @throws ScheduleException
     *             If something goes wrong (i.e. startHour is above endHour)
     */
    public void setHourRange(int stepping, int startHour, int endHour) throws ScheduleException {
        // Minute 0 is used, so this replaces any minute set earlier.
        setHourRange(stepping, startHour, endHour, 0);
    }

    /**
     * 
     * Creates a new time for scheduling. This need to be called in oder for a
     * new setting of HourRange to take effect.
     * 
     * @param stepping
     *            The time span between two executions
     * @param startHour
     *            The first hour of the execution time
     * @param endHour
     *            The latest hour of the execution time
     * @param minute
     *            The minute the task is executed in the hour at.
     * @throws ScheduleException
     *             If something goes wrong (i.e. startHour is above endHour)
     */
    public void setHourRange(int stepping, int startHour, int endHour, int minute) throws ScheduleException {
        // Errors are kept in fields; those of the values set here are cleared first.
        errors[TYPE_MINUTE] = null;
        errors[TYPE_HOUR] = null;
        stepErrors[TYPE_HOUR] = null;
        if (minute < 0) {
            errors[TYPE_MINUTE] = ScheduleUtils.localize("Range_Error_Minute_Value_Low");
        }
        if (minute >= 60) {
            errors[TYPE_MINUTE] = ScheduleUtils.localize("Range_Error_Minute_Value_High");
        }
        if (stepping <= 0) {
            stepErrors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Stepping_Low");
        }
        // Later checks overwrite errors[TYPE_HOUR], so only one hour message is reported: a start
        // hour out of range wins over an end hour out of range, which wins over end before start.
        if (endHour < startHour) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_End_Before_Start");
        }
        if (endHour < 0) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_Low");
        } else if (endHour > 23) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_High");
        }
        if (startHour < 0) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_Low");
        } else if (startHour > 23) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_High");
        }

        // Throwing here keeps stepping above 0 and endHour at or above startHour, so the size
        // computed below never divides by zero and is never negative.
        String[] messages = getErrorMessages();
        if (messages.length > 0) {
            throw new ScheduleException(messages, "SE0045");
        }

        // setting new values
        int[] hourValues = new int[((endHour - startHour) / stepping) + 1];
        // Size is (endHour - startHour) / stepping + 1. Example: 8..17 step 3 gives 4 hours {8,
        // 11, 14, 17}. 8..16 step 3 gives 3 hours {8, 11, 14}, so 16 is not included.
        int count = 0;
        for (int i = startHour; i <= endHour; i += stepping) {
            // Hours were checked to be 0..23, so the modulo leaves them unchanged.
            hourValues[count++] = i % 24;
        }
        // Unlike the constructors, these go through the flag checks. A subclass without the list
        // bits keeps its old lists.
        setValueList(TYPE_HOUR, hourValues);
        setValueList(TYPE_MINUTE, new int[] { minute });
    }

    /**
     * Gets the starting date of the task.
     * 
     * @return The starting date of the task.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the start date of the task.
     *
     * @param startDate
     *            The start date of the task.
     * @throws ScheduleException
     *             If the start date is <code>null</code>.
     */
    public void setStartDate(Date startDate) throws ScheduleException {
        // Unlike the constructors, a null date throws at once. A valid date clears a
        // startDateError recorded by a constructor.
        if (startDate == null) {
            throw new ScheduleException(ScheduleUtils.localize("scheduletask.err.no_start_date_set"), "SE0044");
        }
        this.startDate = startDate;
        startDateError = null;
    }

    /**
     * The end date for this {@link ExecutionTimeProvider}. This end date,
     * here it is seen as a {@link Date} object, is taken imprecise meaning that
     * the date component is used but differences due to time are not taken into
     * account. This end date is inclusive for the date component.
     * 
     * @return
     *         The date this execution time will last to. If it equals null
     *         this {@link ScheduleExecution} will last eternally.
     */
    public final Date getEndDate() {
        return endDate;
    }

    /**
     * The end date for this {@link ExecutionTimeProvider}. This end date,
     * here it is seen as a {@link Date} object, is taken imprecise meaning that
     * the date component is used but differences due to time are not taken into
     * account. This end date is inclusive for the date component.
     * 
     * @param endDate
     *            The date this execution time will last to. If it equals null
     *            this {@link ScheduleExecution} will last eternally.
     */
    public final void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Sets the start time in form of an hour and a minute.
     *
     * @param hour
     *            The hour at which the task is run the next time.
     * @param minute
     *            The minute at which the task is run the next time.
     * @throws ScheduleException
     *             If there are errors, i.e. the hour or minute is out of range.
     */
    public void setStartTime(int hour, int minute) throws ScheduleException {
        // Checking input
        errors[TYPE_HOUR] = null;
        errors[TYPE_MINUTE] = null;
        stepErrors[TYPE_HOUR] = null;
        if (hour < 0) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_Low");
        }
        if (hour > 23) {
            errors[TYPE_HOUR] = ScheduleUtils.localize("Range_Error_Hour_Value_High");
        }
        if (minute < 0) {
            errors[TYPE_MINUTE] = ScheduleUtils.localize("Range_Error_Minute_Value_Low");
        }
        if (minute > 59) {
            errors[TYPE_MINUTE] = ScheduleUtils.localize("Range_Error_Minute_Value_High");
        }

        // Are there any errors?
        String[] messages = getErrorMessages();
        if (messages.length > 0) {
            throw new ScheduleException(messages, "SE0046");
        }

        // Update the members
        valueLists[TYPE_HOUR] = new int[] { hour };
        // Replaces any hour range with a single hour, bypassing the flag checks.
        valueLists[TYPE_MINUTE] = new int[] { minute };
    }

    /**
     * Returns the hour that is first.
     *
     * @return The hour of the first start.
     */
    public int getHour() {
        // Requires the flag bit for an hour list and a stored list. Otherwise getValueList returns
        // null and this throws NullPointerException.
        return getValueList(TYPE_HOUR)[0];
    }

    /**
     * Returns the minute of the first execution.
     *
     * @return The minute of the first start.
     */
    public int getMinute() {
        return getValueList(TYPE_MINUTE)[0];
    }

    /**
     * Returns the range of hours, that are used for scheduling.
     * 
     * @return An array with the component 1: stepSize, 2: startHour and
     *         component 3: endHour; or null if the hour list is not an equal
     *         range.
     */
    public int[] getHourRange() {
        // Returns null when the hour list flag is not set or fewer than two hours are stored.
        return computeRange(getValueList(TYPE_HOUR));
    }

    /**
     * Returns the range of hours, that are used for scheduling.
     * 
     * @param hours
     *            The hour list
     * @return An array with the component 1: stepSize, 2: startHour and
     *         component 3: endHour; or null if the hour list is not an equal
     *         range.
     */
    private static int[] computeRange(int[] hours) {
        // If the array is missing or has only one entry we have no range
        if (hours == null) {
            return null;
        }
        int length = hours.length;

        // A single hour is not treated as a range.
        if (length < 2) {
            return null;
        }

        int stepSize = -1;
        int startHour = -1;
        int endHour = -1;
        // When the length is 2 it is easy
        if (length == 2) {
            // Two hours are taken as start and end directly. Example: {8, 12} gives {4, 8, 12}.
            startHour = hours[0];
            endHour = hours[1];
            stepSize = endHour - startHour;
        } else {
            // general case
            // We check if the distance between all hours is equal. We put this
            // into a array
            int[] distances = new int[length];
            for (int i = 0; i < length; i++) {
                // Distances are taken around a 24 hour circle, with the last hour wrapping to the
                // first. Example: {8, 11, 14, 17} gives 3, 3, 3, 15, where 15 is the gap from 17
                // back to 8.
                distances[i] = (hours[(i + 1) % length] - hours[i] + 24) % 24;
            }

            // Now we check which set of start hour and end hour is here
            int startIndex = -1;
            for (int i = 0; i < distances.length; i++) {
                int lastIndex = (i - 1 + length) % length;
                int nextIndex = (i + 1) % length;
                // A distance that differs from both neighbours marks the gap between the end of
                // one run and the start of the next. In the example, index 3 (15) is such a gap,
                // giving step 3, start 8 and end 17.
                if (distances[i] != distances[lastIndex] && distances[i] != distances[nextIndex]) {
                    // A second such gap means the hours are not one evenly spaced run, so no range
                    // is returned.
                    if (startIndex != -1) {
                        // we found a second different distance, this is no equal range
                        return null;
                    }
                    startIndex = i;
                    stepSize = distances[nextIndex];
                }
            }

            // If there was no different distance we have an outstanding case
            if (startIndex == -1) {
                // we choose the last one
                startIndex = length - 1;
                // All distances are equal, for example {0, 8, 16} with 8, 8, 8. The list then
                // reads as start 0, end 16, step 8.
                stepSize = distances[0];
            }
            for (int i = 0; i < length; i++) {
                if (i != startIndex && distances[i] != stepSize) {
                    return null;
                }
            }
            // we choose the next as start hour, because the hours[startIndex] was a exception step
            startHour = hours[(startIndex + 1) % length];
            endHour = hours[startIndex];
        }
        return new int[] { stepSize, startHour, endHour };
    }
}
