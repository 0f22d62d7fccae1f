package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * The DailyExecution provides parameters for daily schedule execution.
 *
 */
public class DailyExecution extends ScheduleExecution {
	
	/**
	 * Empty Constructor
	 */
	DailyExecution() {
	}
	
	/**
	 * Creates an instance with parameters for daily execution at the specified time.
	 * 
	 * @param startDate
	 *            the date when the schedule may be executed for the first time
	 * @param dayStep
	 *            the numbers of days between two executions
	 * @param hour
	 *            the hour of day when the report should be executed
	 * @param minutes
	 *            minutes within the hour defined above
	 * @exception ScheduleException
	 *                if validation fails
	 */
	DailyExecution(Date startDate, int dayStep, int hour, int minutes) throws ScheduleException {
		super(startDate, hour, minutes);
		// Validation happens in setDayStepSize, which throws if any validation error is pending,
		// including ones recorded by the parent constructor.
		setDayStepSize(dayStep);
		type = 1;
	}

	/**
	 * Creates an instance with parameters for daily interval execution.
	 * 
	 * @param startDate
	 *            the date when the schedule may be executed for the first time
	 * @param dayStep
	 *            the numbers of days between two executions
	 * @param fromHour
	 *            the start hour of day when the report should be executed
	 * @param fromMinutes
	 *            from minutes
	 * @param toHour
	 *            the end hour of day when the report should be executed
	 * @param toMinutes
	 *            to minutes
	 * @exception ScheduleException
	 *                if validation fails
	 */
	DailyExecution(Date startDate, int dayStep, int fromHour, int fromMinutes, int toHour, int toMinutes)
			throws ScheduleException {
		super(startDate, fromHour, fromMinutes, toHour, toMinutes);
		// A step below 1 is recorded in slot 2 of validationErrors, and validate() then reports it
		// together with any other errors.
		if (dayStep < 1) {
			validationErrors[2] = ScheduleUtils.localizeWithArgs("Range_Error_Day_Stepping_Low", new Object[] { new Integer(1) });
		}
		String[] msg = validate();
		if (msg.length > 0) {
			throw new ScheduleException(msg, "SE0048");
		}
		// Stored directly rather than via setDayStepSize, because validation has already run here.
		values[2] = dayStep;
		type = 1;
	}

	/**
	 * Sets the stepping size in days.
	 * 
	 * @param dayStep
	 *            stepping size in days to set
	 * @exception ScheduleException
	 *                if validation fails
	 */
	public void setDayStepSize(int dayStep) throws ScheduleException {
		if (dayStep < 1) {
			validationErrors[2] = ScheduleUtils.localizeWithArgs("Range_Error_Day_Stepping_Low", new Object[] { new Integer(1) });
		}
		String[] msg = validate();
		if (msg.length > 0) {
			throw new ScheduleException(msg, "SE0049");
		}
		setValue(2, dayStep);
	}

	/**
	 * Returns the stepping size in days.
	 * 
	 * @return the stepping size in days
	 */
	public int getDayStepSize() {
		return getValue(2);
	}

	/**
	 * @see com.inet.report.schedule.ScheduleExecution#getMaxStepSize()
	 */
	@Override
	int getMaxStepSize() {
		// The day step is limited to 30.
		return 30;
	}

	/**
	 * @see com.inet.report.schedule.ScheduleExecution#getNextExecutionTime(java.util.Calendar)
	 */
	@Override
	Date getNextExecutionTime(Calendar actdate) {
		// This changes only a fresh throwaway instance and has no effect on datefind.
		Calendar.getInstance().setLenient(false);

		Calendar datefind = ((Calendar) actdate.clone());
		// An end date earlier than the reference time means there is no further execution.
		if (getEndDate() != null && getEndDate().getTime() < datefind.getTime().getTime()) {
			return null;
		}

		int[] times = getHourRange();
		// A range whose step is 0 is treated as no hour range, so one execution per day is used.
		if (times != null && times[0] == 0) {
			times = null; // no hour range present
		}
		// When the end hour is below the start hour, the range wraps past midnight, e.g. 22 to 2.
		boolean roundTheClock = (times != null && times[2] < times[1]);
		datefind.setTime(getStartDate());
		int minute = -1;
		int step = 1;
		int tmpHour = datefind.get(Calendar.HOUR_OF_DAY);
		int hour;
		if (times != null) {
			step = times[0];
			hour = times[1];
		} else {
			hour = getRange(1)[0];
		}
		datefind.set(Calendar.HOUR_OF_DAY, hour);
		minute = getRange(0)[0];
		datefind.set(Calendar.MINUTE, minute);
		datefind.set(Calendar.SECOND, 0);
		datefind.set(Calendar.MILLISECOND, 0);
		boolean inRange = true;
		boolean smallerFirst = true;
		boolean largerLast = true;
		// The loop starts at the first slot on the start date and walks forward until it passes
		// actdate, so the result is always strictly after actdate.
		boolean tmpOutOfRange = datefind.getTime().after(actdate.getTime());
		while (!tmpOutOfRange) { // there still may be a match
			// The next hour wraps past midnight, e.g. 23 + 2 gives 1.
			int tmpExecHour = (datefind.get(Calendar.HOUR_OF_DAY) + step) % 24;
			if (times != null) { // set flags
				// Flags are ANDed, so once a step leaves the range they stay false until the next
				// day resets them.
				inRange &= (times[1] <= tmpExecHour && tmpExecHour <= times[2]);
				smallerFirst &= (roundTheClock && (tmpExecHour <= times[2] || times[1] <= tmpExecHour));
				largerLast &= (times[2] <= times[1] && times[1] <= tmpExecHour);
			}

			// if hour is equal to start hour, we assume that the upper bound of the first day and the lower bound of
			// the second day are the same and the range should be considered 'exceeded' at this point (otherwise there
			// would be a gap of one hour between the bounds)
			boolean withinRange = times != null && tmpExecHour != hour && (inRange || smallerFirst || largerLast);
			if (withinRange) {
				// next hour matches within the range
				datefind.add(Calendar.HOUR_OF_DAY, step);
			} else {
				int days = 1;
				// The day step in slot 2 applies only when no range is defined for that slot;
				// otherwise the jump is one day.
				if (getRange(2) == null) {
					days = getValue(2);
				}
				// For a range that wraps past midnight, one day less is added, because the hours
				// already ran into the next day.
				datefind.add(Calendar.DAY_OF_YEAR, days - (roundTheClock ? 1 : 0));
				// reset for new start after adding all days
				datefind.set(Calendar.HOUR_OF_DAY, hour);
				inRange = true;
				smallerFirst = true; // reset flags
				largerLast = true;
			}
			tmpOutOfRange = datefind.getTime().after(actdate.getTime());
			// A candidate beyond endDate ends the search with null.
			if (endDate != null) {
				if (datefind.getTime().after(endDate)) {
					return null;
				}
			}
		}

		return datefind.getTime();
	}

}
