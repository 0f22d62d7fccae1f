package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

public class WeeklyExecution extends ScheduleExecution {

    WeeklyExecution() {
    }

    /**
     * Initialize starting date and steppings to repeat this task.
     * @param startDate the start date.
     * @param weeks week stepping to repeat this task.
     * @param days array with weekdays to execute this task. {@link java.util.Calendar#DAY_OF_WEEK}
     * @param startHour hour value within (inclusive) this task will be executed (0 to 23).
     * @param endHour hour value within (inclusive) this task will be executed(0 to 23).
     * @throws ScheduleException if the given input are out of range
     */
    WeeklyExecution(Date startDate, int weeks, int[] days, int startHour, int endHour) throws ScheduleException {
        super(startDate, startHour, endHour);
        setWeekStepSize(weeks);
        setSpecificDays(days);
        intervalType = 2;
    }

    /**
     * Initialize starting date and steppings to repeat this task.
     * @param startDate the start date.
     * @param weeks week stepping to repeat this task.
     * @param days output by schedule dialog. only day number (1-7) in list if day is selected!
     * @param startHour hour value within (inclusive) this task will be executed (0 to 23).
     * @param endHour hour value within (inclusive) this task will be executed(0 to 23).
     * @param startMinute minutes of hour value (inclusive) this task will be executed (0 to 59).
     * @param endMinute minutes of hour value (inclusive) this task will be executed(0 to 59).
     * @throws ScheduleException if the given input are out of range
     */
    WeeklyExecution(Date startDate, int weeks, int[] days, int startHour, int endHour, int startMinute, int endMinute)
            throws ScheduleException {
        super(startDate, startHour, endHour, startMinute, endMinute);
        setWeekStepSize(weeks);
        setSpecificDays(days);
        intervalType = 2;
    }

    /**
     * Set the week stepping for this task.
     * @param stepSize the stepping of weeks, at least 1.
     * @throws ScheduleException if the step size is less than 1
     */
    public void setWeekStepSize(int stepSize) throws ScheduleException {
        // add step size selected
        steppingErrors[3] = null;
        if (stepSize < 1) {
            steppingErrors[3] =
                    Messages.getMsg("Range_Error_Week_Stepping_Low", new Object[] {
                            new Integer(1)
                    });
        }
        // throw exception
        String[] messages = getErrorMessages();
        if (messages.length > 0) {
            throw new ScheduleException(messages, "SE0059");
        }
        setStepSize(3, stepSize);
    }

    /**
     * Set days of week to execute this task. The values are not allowed to be null or empty.
     * @param days Output by schedule dialog. Only day number (1-7): 1 = Sunday, 2 = Monday, ... If day is selected!
     * @throws ScheduleException if the given specific days are not okay
     */
    public void setSpecificDays(int[] days) throws ScheduleException {
        rangeErrors[2] = null;
        if (days == null || days.length == 0) {
            rangeErrors[2] =
                    Messages.getMsg("ERR_Task_dayList");
        }
        for (int i = 0; days != null && i < days.length; i++) {
            if (days[i] > Calendar.SATURDAY) {
                rangeErrors[2] =
                        Messages.getMsg("Range_Error_Day_Value_High");
            }
            if (days[i] < Calendar.SUNDAY) {
                rangeErrors[2] =
                        Messages.getMsg("Range_Error_Day_Value_Low");
            }
        }
        // throw exception
        String[] messages = getErrorMessages();
        if (messages.length > 0) {
            throw new ScheduleException(messages, "SE0058");
        }
        setSpecificValues(2, days);
    }

    /**
     * Get the current week stepping value.
     * @return the current week stepping value.
     */
    public int getWeekStepSize() {
        return getStepSize(3);
    }

    /**
     * Days of the week to execute this task. 1 = Sunday, 2 = Monday, etc.
     * @return specifc days of week as a numeric array.
     */
    public int[] getSpecificDays() {
        return getSpecificValues(2);
    }

    /**
     * Get available flags for day and time of day stepping.
     * @return bit mask of the available flags.
     * @see com.inet.report.schedule.ScheduleExecution#getAvailableFlags()
     */
    @Override
    int getAvailableFlags() {
        return 110;
    }

    /**
     * Get next weekly ocurring trigger time based on current time of execution.
     * @param current the current time.
     * @return the next execution time calculated by the given current time.
     * @see com.inet.report.schedule.ScheduleExecution#getNextExecutionTime(java.util.Calendar)
     */
    @Override
    Date getNextExecutionTime(Calendar current) {
        Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        Calendar clone = (Calendar) current.clone();
        if (getEndDate() != null && getEndDate().getTime() < clone.getTime().getTime()) {
            return null;
        }
        int[] m_weeks = getHourRange();
        if (m_weeks == null || m_weeks[0] == 0) {
            m_weeks = null;
        }
        clone.setTime(getStartDate());
        // Set hour and minute to next execution time in the current day
        boolean firstRun;
        int step = 1;
        clone.get(Calendar.HOUR_OF_DAY);
        int originalHour;
        if (m_weeks != null) {
            step = m_weeks[0];
            originalHour = m_weeks[1];
        } else {
            originalHour = getSpecificValues(1)[0];
        }
        clone.set(Calendar.HOUR_OF_DAY, originalHour);
        clone.set(Calendar.MINUTE, getSpecificValues(0)[0]);
        clone.set(Calendar.SECOND, 0);
        clone.set(Calendar.MILLISECOND, 0);
        // first run after the current time.
        firstRun = clone.getTime().after(current.getTime());
        // Find the first run in the current day
        int[] m_days = getSpecificValues(2);
        int currentIndexDay = -1;
        int downCount = clone.get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < m_days.length; i++) {
            if ((m_days[i] % 7 + 1) == downCount) {
                currentIndexDay = i;
                break;
            }
        }
        firstRun = firstRun & (currentIndexDay >= 0);
        // Increment until next run is found
        while (!firstRun) {
            int dayOfYear = clone.get(Calendar.DAY_OF_YEAR);
            int dayOfWeek = clone.get(Calendar.DAY_OF_WEEK);
            int hour = (clone.get(Calendar.HOUR_OF_DAY) + step) % 24;
            boolean inStepSize = (m_weeks != null && hour != originalHour)
                    && ((m_weeks[1] <= hour && hour <= m_weeks[2])
                            || (hour <= m_weeks[2] && m_weeks[2] <= m_weeks[1])
                            || (m_weeks[2] <= m_weeks[1]
                                    && m_weeks[1] <= hour));
            // The configured days are shifted by one to compare them with DAY_OF_WEEK
            int currentDay = -1;
            for (int i = 0; i < m_days.length; i++) {
                if ((m_days[i] % 7 + 1) == dayOfWeek) {
                    currentDay = i;
                    break;
                }
            }
            if (inStepSize && currentDay >= 0) {
                clone.add(Calendar.HOUR_OF_DAY, step);
            } else {
                int difference = 1;
                int multipleDayDiff = 0;
                if (m_days != null) {
                    if (currentDay < 0) {
                        for (int i = 0; i < m_days.length; i++) {
                            if (m_days[i] % 7 + 1 > dayOfWeek) {
                                currentDay = i - 1;
                                if (currentDay < 0) {
                                    currentDay = currentDay + m_days.length;
                                }
                                break;
                            }
                        }
                        if (currentDay == -1 || dayOfWeek == Calendar.SUNDAY) {
                            if (getSpecificValues(3) == null) {
                                multipleDayDiff = getStepSize(3);
                                // In case of sunday weeks get en-/decreased the step before if
                                // other condition are the same
                                if (dayOfWeek == Calendar.SUNDAY) {
                                    multipleDayDiff--;
                                }
                            }
                            currentDay = m_days.length - 1;
                        }
                    } else {
                        if (currentDay == m_days.length - 1 &&
                                getSpecificValues(3) == null) {
                            multipleDayDiff = getStepSize(3);
                        }
                    }
                    difference = m_days[(currentDay + 1) % m_days.length] + 1 - dayOfWeek;
                    if (multipleDayDiff > 0 && difference > 0) {
                        multipleDayDiff--;
                    }
                }
                clone.set(Calendar.DAY_OF_YEAR, dayOfYear + difference + multipleDayDiff * 7);
                clone.set(Calendar.HOUR_OF_DAY, originalHour);
            }
            firstRun = clone.getTime().after(current.getTime());
            // stop when the next run lies after the end date
            if (endDate != null && clone.getTime().after(endDate)) {
                return null;
            }
        }
        return clone.getTime();
    }
}
