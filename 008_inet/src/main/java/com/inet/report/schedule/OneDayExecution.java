package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is used to calculate a hour time for task executions.
 * 
 */
public class OneDayExecution extends ScheduleExecution {
    
    /**
     * Default Constructor
     */
    OneDayExecution() {
        super();
    }

    /**
     * Initialize the new instance with start date and hour values.
     * @param startDate The beginning date to start the recurrence range.
     * @param hour The time value of the day.
     * @param minute The time value of the day.
     * @throws ScheduleException If hour or minute information is invalid.  
     */
    OneDayExecution(Date startDate, int hour, int minute) throws ScheduleException {
        // Validation runs in the superclass constructor; every collected message is reported
        // together under one error code.
        super(startDate, hour, minute);
        String[] errors = getErrorMessages();
        if (errors.length > 0) {
            throw new ScheduleException(errors, "SE0054");
        }
        // Set only after validation passes, so a rejected instance never gets this interval type.
        intervalType = 4;
    }

    /**
     * Initialize the new instance with start date, hour, minute, end hour and end
     * minute values. The start and end hour values are repeatedly executed between
     * them in minute intervals.
     * @param startDate The beginning date to start the recurrence range.
     * @param startHour The time value of the day.
     * @param startMinute The time value of the day.
     * @param endHour The end time value.
     * @param endMinute The end time value.
     * @throws ScheduleException If hour or minute information is invalid.  
     */
    OneDayExecution(Date startDate, int startHour, int startMinute, 
            int endHour, int endMinute) throws ScheduleException {
        // Same as the single-time constructor, but the start and end times mark a window that
        // repeats within the day.
        super(startDate, startHour, startMinute, endHour, endMinute);
        String[] errors = getErrorMessages();
        if (errors.length > 0) {
            throw new ScheduleException(errors, "SE0055");
        }
        intervalType = 4;
    }
    
    @Override
    int getFlagBits() {
        return 14;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.schedule.ScheduleExecution#getNextExecutionTime(java.util.Calendar)
     */
    @Override
    Date getNextExecutionTime(Calendar afterDate) {
        Calendar.getInstance().setLenient(false);

        // Works on a copy so the caller's calendar is left unchanged.
        Calendar cal = (Calendar) afterDate.clone();
        
        /* ends before the afterDate value */
        if (getEndDate() != null && getEndDate().getTime() < cal.getTime().getTime()) {
            return null;
        }

        // Index 0 is the spacing in hours, 1 the start hour and 2 the end hour; a spacing of 0 is
        // treated as having no range.
        int[] timeRange = getHourRange();
        if (timeRange != null && timeRange[0] == 0) {
            timeRange = null;
        }
        
        cal.setTime(getStartDate());
        int spacing = 1;
        int startHour = cal.get(Calendar.HOUR_OF_DAY);
        if (timeRange != null) {
            spacing = timeRange[0];
            startHour = timeRange[1];
        } else {
            // first configured hour value
            startHour = getValueList(1)[0];
        }
        cal.set(Calendar.HOUR_OF_DAY, startHour);

        // first configured minute value
        int startMinute = getValueList(0)[0];
        cal.set(Calendar.MINUTE, startMinute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        boolean stepBeyond = false;
        boolean afterEinside;
        boolean afterEbeforeEdrive;
        boolean afterEonlyBeforeS;
        afterEinside = afterEbeforeEdrive = afterEonlyBeforeS = true;
        // True when the first candidate time of the start day already lies after the reference
        // time; then it is returned unchanged.
        stepBeyond = cal.getTime().after(afterDate.getTime());
        cal.set(Calendar.MINUTE, getValueList(0)[0]);

        // run up to a new hour value beyond the afterDate time
        while (!stepBeyond) {
            // Without an hour range there is only one time per day, so nothing later can be
            // produced here.
            if (timeRange == null) {
                return null;
            } else {
                // Wraps past midnight, e.g. hour 22 with spacing 3 gives 1.
                int nextHour = (cal.get(Calendar.HOUR_OF_DAY) +  spacing) % 24;
                
                // set the flag only if start hour <= next hour <= end hour
                if (timeRange[1] <= nextHour && nextHour <= timeRange[2]) {
                    afterEinside = true;
                } else {
                    afterEinside = false;
                }

                // set the flag only if next hour <= end hour <= start hour
                if (nextHour <= timeRange[2] && timeRange[2] <= timeRange[1]) {
                    afterEbeforeEdrive = true;
                } else {
                    afterEbeforeEdrive = false;
                }

                // set the flag only if end hour <= start hour <= next hour
                if (timeRange[2] <= timeRange[1] && timeRange[1] <= nextHour) {
                    afterEonlyBeforeS = true;
                } else {
                    afterEonlyBeforeS = false;
                }

                boolean validDate = false;
                // A next hour equal to the start hour means the window has gone full circle.
                // Example: start 22, end 2, spacing 2 gives next hour 0, which passes only through
                // the second check.
                if (nextHour != startHour 
                        && (afterEinside || afterEbeforeEdrive || afterEonlyBeforeS)) {
                    validDate = true;
                }

                if (validDate) {
                    // Calendar.add carries into the next day when the hour passes 23.
                    cal.add(Calendar.HOUR_OF_DAY, spacing);
                } else {
                    return null;
                }
            }

            stepBeyond = cal.getTime().after(afterDate.getTime());
        }
        
        return cal.getTime();
    }

}
