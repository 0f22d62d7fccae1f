package com.inet.report.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * A base ExecutionTimeProvider for the calculation of the next execution time.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public abstract class ScheduleExecution implements ExecutionTimeProvider {

    /**
     *  internal array to store the errors for specific stepping calculations
     */
    String[] steppingErrors = new String[6];
    /**
     * internal array to store the errors for the range settings
     */
    String[] rangeErrors = new String[6];
    /**
     * internal variable to store the error for a missing start date
     */
	String startDateError;

	/**
	 * The index for the minute part
	 */
	public static final int TYPE_MINUTE = 0;
	/**
	 * The index for the hour part
	 */
	public static final int TYPE_HOUR = 1;
	/**
	 * The index for the day part
	 */
	public static final int TYPE_DAY = 2;
	/**
	 * The index for the week part
	 */
	public static final int TYPE_WEEK = 3;
	/**
	 * The index for the month part
	 */
	public static final int TYPE_MONTH = 4;
	/**
	 * The index for the year part
	 */
	public static final int TYPE_YEAR = 5;

	/**
	 * flag for minute step sizes
	 */
	static final int MINUTE_STEPSIZE_AVAILABLE = 1;
	/**
	 * flag for specific minutes
	 */
	static final int SPECIFIC_MINUTES_AVAILABLE = 2;
	/**
	 * flag for hour step sizes 
	 */
	static final int HOUR_STEPSIZE_AVAILABLE = 4;
	/**
	 * flag for specific hours
	 */
	static final int SPECIFIC_HOURS_AVAILABLE = 8;
	/**
	 * flag for day step sizes
	 */
	static final int DAY_STEPSIZE_AVAILABLE = 16;
	/**
	 * flag for specific days
	 */
	static final int SPECIFIC_DAYS_AVAILABLE = 32;
	/**
	 * flag for week step sizes
	 */
	static final int WEEK_STEPSIZE_AVAILABLE = 64;
	/**
	 * flag for specific weeks
	 */
	static final int SPECIFIC_WEEKS_AVAILABLE = 128;
	/**
	 * flag for month step sizes
	 */
	static final int MONTH_STEPSIZE_AVAILABLE = 256;
	/**
	 * flag for specific months
	 */
	static final int SPECIFIC_MONTHS_AVAILABLE = 512;
	/**
	 * flag for year step sizes
	 */
	static final int YEAR_STEPSIZE_AVAILABLE = 1024;
	/**
	 * flag for specific years
	 */
	static final int SPECIFIC_YEARS_AVAILABLE = 2048;
	/**
	 * value for illegal step sizes -> step size type is not enabled for this execution provider
	 */
	public static final int ILLEGAL_STEPSIZE = -1;

	/**
	 * strong definition for a daily interval
	 */
	public final static int DAILY_INTERVAL = 1;
	/**
	 *  strong definition for a weekly interval
	 */
	public final static int WEEKLY_INTERVAL = 2;
	/**
	 *  strong definition for a monthly interval
	 */
	public final static int MONTHLY_INTERVAL = 3;
	/**
	 *  strong definition for no interval, i.e. the finite execution of tasks
	 */
	public final static int ONLY_ONCE = 4;
    /**
     * a variable to store the interval type of this execution provider
     */
    int intervalType;

	/**
	 * A set of flags indicating the enabled capabilities of this schedule execution object
	 * @return the flags of the available step sizes and specific values
	 */
	abstract int getAvailableFlags();

    /**
     * Returns the interval type of this ExecutionTimeProvider.
     *
     * @return the interval type of this ExecutionTimeProvider.
     */
    public int getIntervalType(){
        // Holds one of DAILY_INTERVAL, WEEKLY_INTERVAL, MONTHLY_INTERVAL or ONLY_ONCE; no code in
        // this class assigns it, so it stays 0 until set elsewhere in the package.
        return intervalType;
    }

	// Captures the current time once so every part of the next-time calculation works from the
	// same instant in the default time zone and locale.
	private Calendar getCalendar(){
		Calendar cal = Calendar.getInstance();
		cal.setTime ( new Date( System.currentTimeMillis( ) ) );
		return cal;
	}

	/**
	 * Calculate the next execution time based on the current time.
	 * @return the next exeuction time or null if no exeuction time exists.
	 */
	public Date getNextExecutionTime( ){
        // Delegates to the calendar overload so tests or callers in the package can compute from a
        // chosen reference time instead of now.
        return getNextExecutionTime(getCalendar());
    }

    abstract Date getNextExecutionTime(Calendar cal);

    /**
     * the declaration of a start date
     */
    protected Date startDate = new Date( );
    /**
     * the declaration of a end date
     */
    protected Date endDate;

	/**
	 * Stored step sizes for date arrangements:
     * [0] - minute step size
     * [1] - hour step size
	 * [2] - day step size
	 * [3] - week step size
	 * [4] - month step size
	 * [5] - year step size
	 */
	protected int stepSizes[] = {-1, -1, -1, -1, -1, -1};
	/**
	 * Stored day values in arrays for special case arrangements :
	 * [0] - minute values
     * [1] - hour values
	 * [2] - day values
	 * [3] - week values
	 * [4] - month values
	 * [5] - year values
	 */
	protected int specificValues[][] = new int[6][];

    // Returns ILLEGAL_STEPSIZE (-1) when the subclass flags do not enable stepping for this part,
    // even if a value was stored earlier.
    int getStepSize(int part){
		if (isStepSizeAvailable(part)) {
			return stepSizes[part];
		}
		return ILLEGAL_STEPSIZE;
    }

    // Returns null when specific values are not enabled for this part, so callers such as getHour
    // and getMinute throw NullPointerException on such providers.
    int[] getSpecificValues(int part){
		if (isSpecificValuesAvailable(part)) {
			return specificValues[part];
		}
		return null;
	}

	// Silently ignores the value when stepping is not enabled for this part; no error is recorded.
	void setStepSize(int part, int value){
		if (isStepSizeAvailable(part)) {
			stepSizes[part] = value;
		}
	}

	// Values are sorted and de-duplicated before storing, so the stored array is ascending; the
	// caller's array is sorted in place.
	void setSpecificValues(int part, int[] values){
		if (isSpecificValuesAvailable(part)) {
			int[] newValues=removeDuplicates(values);
			specificValues[part] = newValues;
		}
	}

	// Sorts in place, then removes each value equal to its predecessor by copying into an array
	// one shorter. Example: {5,1,5} sorts to {1,5,5} and becomes {1,5}. An empty array is returned
	// unchanged.
	private int[] removeDuplicates(int[] values) {
		Arrays.sort(values);
		// A leading -1 is treated as a duplicate of this seed and dropped, so a value of -1 never
		// survives.
		int lastValue=-1;
		int[] newValues=new int[]{};

		for (int i=0; i<values.length; i++) {
			if (values[i]==lastValue) { // duplicate
				newValues=new int[values.length-1];
				System.arraycopy(values,0,newValues,0,i);
				System.arraycopy(values,i+1,newValues,i,newValues.length-i);
				values=newValues;
				// Steps back so the element shifted into position i is compared against the same
				// lastValue, which removes runs of three or more.
				i--;		// re-check last element
			}
			lastValue=values[i];
		}
		return values;
	}

	boolean isStepSizeAvailable(int part){
		// Flags alternate per part: bit 2*part marks stepping. Example: TYPE_HOUR (1) tests bit 2,
		// value 4, which is HOUR_STEPSIZE_AVAILABLE.
		return (1<<(part*2) & getAvailableFlags()) !=0;
	}
	boolean isSpecificValuesAvailable(int part){
		// Bit 2*part+1 marks specific values. Example: TYPE_HOUR tests bit 3, value 8, which is
		// SPECIFIC_HOURS_AVAILABLE.
		return (1<<(part*2+1) & getAvailableFlags()) !=0;
	}

	// Range and stepping errors are interleaved by part index, minute first, with the start-date
	// error last. Errors stay until setStartDate, setStartTime or setHourRange clears its part, so
	// one bad call can make later validating calls throw.
	String[] getErrorMessages(){
	ArrayList<String> errors = new ArrayList<String>();

		for (int i = 0; i < rangeErrors.length; i++) {
			if (rangeErrors[i]!=null){
				errors.add(rangeErrors[i]);
			}
			if (steppingErrors[i]!=null){
				errors.add(steppingErrors[i]);
			}
		}
		if (startDateError!=null) {
			errors.add(startDateError);
		}

		return errors.toArray(new String[errors.size()]);
	}

    ScheduleExecution(){
	}

	/**
	 * constructor
     *
     * @param setStartDate set the start date
     * @param setHour  set the hour
     * @param setMinute  set the minute
	 */
	ScheduleExecution(Date setStartDate, int setHour, int setMinute){
		// A null start date keeps the default of construction time and only records an error;
		// nothing is thrown here.
		if (setStartDate == null) {
			startDateError = Messages.getMsg("scheduletask.err.no_start_date_set");
		} else {
			startDate = setStartDate;
		}
		// Out-of-range values are recorded but still stored below, so the object can hold an
		// invalid hour or minute.
		if (setHour<0) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_Low");
		}else if (setHour>23) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_High");
		}
		if (setMinute<0) {
			rangeErrors[TYPE_MINUTE] = Messages.getMsg("Range_Error_Minute_Value_Low");
		}else if (setMinute>59) {
			rangeErrors[TYPE_MINUTE] = Messages.getMsg("Range_Error_Minute_Value_High");
		}
    	int[] setSpecificHours = new int[] {setHour};
    	int[] setSpecificMinutes = new int[] {setMinute};

		// Written directly, bypassing the availability flags and de-duplication used by
		// setSpecificValues.
		specificValues[TYPE_MINUTE] = setSpecificMinutes;
		specificValues[TYPE_HOUR] = setSpecificHours;
	}

	/**
	 * constructor
     *
     * @param setStartDate Date object. The date to start the execution.
	 * @param setHourRangeStart int. The hour to start the hour range.
	 * @param setHourRangeEnd int. The hour to end the hour range.
	 * @param setHourRangeStepSize int. The hour stepping of the range
	 * @param setMinuteRangeStepSize int. The minute the range should start on, e.g. 20 for the range beginning next at 5.20 oder 6.20.
	 * @throws ScheduleException if one of the values is out of range
     */
	ScheduleExecution(Date setStartDate, int setHourRangeStart, int setHourRangeEnd, int setHourRangeStepSize, int setMinuteRangeStepSize) throws ScheduleException {
		if (setStartDate==null){
			startDateError = Messages.getMsg("scheduletask.err.no_start_date_set");
		} else {
			this.startDate=setStartDate;
		}
		// Throws on invalid input, so the assignments below run only when no error is recorded,
		// including a missing start date recorded just above.
		setHourRange( setHourRangeStepSize, setHourRangeStart, setHourRangeEnd, setMinuteRangeStepSize);
 		int[] setSpecificMinutes=new int[] {setMinuteRangeStepSize};
 		
		// Written directly, so the hour step is stored even when the subclass does not enable hour
		// stepping.
		stepSizes[TYPE_HOUR]= setHourRangeStepSize;
		specificValues[TYPE_MINUTE]=setSpecificMinutes;
	}

	/**
	 * Sets the range of hour values and step size for this ScheduleExecution.
	 * @param stepsize the value of the difference between two excution dates 
	 * @param start the start hour value for the range
	 * @param end the end hour value for the range
	 * @throws ScheduleException if one of the values is out of range
	 */
	public void setHourRange (int stepsize, int start, int end) throws ScheduleException {
		// Minute defaults to 0, so the range fires on the full hour.
		setHourRange(stepsize, start, end, 0);
	}

	/**
	 * Sets the range of hour values and step size for this ScheduleExecution.
	 * @param stepsize the value of the difference between two execution dates
	 * @param start the start hour value for the range
	 * @param end the end hour value for the range
	 * @param minute the minute value for the range
	 * @throws ScheduleException if one of the values is out of range
	 */
	public void setHourRange(int stepsize, int start, int end, int minute) throws ScheduleException {
		rangeErrors[TYPE_MINUTE] = null;
		rangeErrors[TYPE_HOUR] = null;
		steppingErrors[TYPE_HOUR] = null;
		// Minute accepts 0..59; the hour checks below run in this order, so for one call a start
		// error overwrites an end error, which overwrites an end-before-start error.
		if (minute<0) {
			rangeErrors[TYPE_MINUTE] = Messages.getMsg("Range_Error_Minute_Value_Low");
		}
		if (minute>=60) {
			rangeErrors[TYPE_MINUTE] = Messages.getMsg("Range_Error_Minute_Value_High");
		}
		if (stepsize<=0 ) {
			steppingErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Stepping_Low");
		}
		if (end<start ) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_End_Before_Start");
		}
		if (end<0 ) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_Low");
		}else if (end>23 ) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_High");
		}
		if (start<0) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_Low");
		}else if (start>23) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_High");
		}
		// Includes errors left by earlier calls and the constructor, not only those found in this
		// call.
		String[] errors=getErrorMessages();
		if (errors.length>0) {
			throw new ScheduleException(errors, "SE0045");
		}
		
		// store values			
		int[] hourRange = new int[(end-start)/stepsize+1];
		// Size is the number of steps that fit. Example: start 0, end 18, step 6 gives 18/6+1 = 4
		// entries {0,6,12,18}.
		int i=0;
		for (int h=start; h <= end; h+=stepsize){
			// Start and end lie within 0..23 after validation, so the modulo does not change any
			// value.
			hourRange[i++]=h%24;
		}
		// Goes through availability flags, so a provider without specific hours or minutes keeps
		// its previous values.
		setSpecificValues (TYPE_HOUR, hourRange);
		setSpecificValues (TYPE_MINUTE, new int[] {minute});
	}

	/**
	 * Returns the start date for the schedule.
	 * @return the start date for the schedule.
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Set the date on which to start the task.
	 * Use this method to set the day for the start of the schedule.
	 * @param startDate the Date object.
	 * @throws com.inet.report.schedule.ScheduleException if startDate is null.
	 */
	public void setStartDate(Date startDate) throws ScheduleException {
		// Unlike the constructors, a null start date here throws at once instead of being
		// recorded.
		if (startDate == null) {
			throw new ScheduleException(Messages.getMsg("scheduletask.err.no_start_date_set"), "SE0044");
		}
		this.startDate = startDate;
		startDateError = null;
	}

	/**
	 * Returns the end date for the schedule. This method returns <code>null</code> if
	 * no end date has been set with {@link #setEndDate(Date)}.
	 *
	 * @return The end date or <code>null</code>.
	 */
	public final Date getEndDate(){
		return endDate;
	}

	/**
	 * Sets an end date. The end date is optional.
	 *
	 * @param dateEnd The end of the execution schedule.
	 */
	public final void setEndDate(Date dateEnd){
		endDate = dateEnd;
	}

	/**
	 * Sets the start time for the start date.
	 * The hour must be from 0 - 23, and the minute must be from 0 - 59.
	 * @param  hour  the hour.
	 * @param  minute   the minute.
	 * @throws  ScheduleException  if one of the values hour and minute is out of range.
	 */
	public void setStartTime( int hour, int minute) throws ScheduleException {
		rangeErrors[TYPE_HOUR] = null;
		rangeErrors[TYPE_MINUTE] = null;
		steppingErrors[TYPE_HOUR] = null;
		// Each independent check may overwrite the previous one, so only the last failing message
		// per part is kept.
		if (hour<0) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_Low");
		}
		if (hour>23) {
			rangeErrors[TYPE_HOUR] = Messages.getMsg("Range_Error_Hour_Value_High");
		}
		if (minute<0) {
			rangeErrors[TYPE_MINUTE] = Messages.getMsg("Range_Error_Minute_Value_Low");
		}
		if (minute>59) {
			rangeErrors[TYPE_MINUTE] = Messages.getMsg("Range_Error_Minute_Value_High");
		}
		// Earlier recorded errors of other parts also cause this to throw, even if hour and minute are valid now.
		String[] errors=getErrorMessages();
		if (errors.length>0) {
			throw new ScheduleException(errors, "SE0046");
		}

		// Written directly, bypassing the availability flags.
		specificValues[TYPE_HOUR]=new int[] {hour};
		specificValues[TYPE_MINUTE]=new int[] {minute};
	}

	/**
	 * Returns the hour of this ScheduleExecution for the current hour.
	 * @return The hour of this ScheduleExecution for this time.
	 */
	public int getHour(){
		// Only the first, smallest value is returned when an hour range is stored.
		return getSpecificValues(TYPE_HOUR)[0];
	}

	/**
	 * Returns the minute of this ScheduleExecution for the current hour.
	 * @return The minute of this ScheduleExecution for this time.
	 */
	public int getMinute(){
		return getSpecificValues(TYPE_MINUTE)[0];
	}

	/**
	 * Returns the hour range that is set on this ScheduleExecution. The returned array is a
	 * integer array with three elements. The first element is the hour step size, the second is
	 * the hour start time and the third is the hour end time.
	 * For example:
	 * A schedule which is made to execute every 6 hours from 12am to 11pm on the 10th of every
	 * month has an hour range array which looks like this {6, 0, 18}.
	 * @return An integer array with three elements containing the current hour range or null
	 * if no hour range (stepping and start, end value) has been set for this execution object.
	 */    
	public int[] getHourRange() {
        return computeHourRange(getSpecificValues(TYPE_HOUR));
	}

    // Rebuilds {step, start, end} from the sorted hour list by treating it as circular around
    // midnight. Fewer than two hours yields null.
    private static int[] computeHourRange(int[] hours) {
        if (hours == null) {
            return null;
        }
        int l = hours.length;
        if (l < 2) {
            return null;
        }
        int step = -1;
        int start = -1;
        int end = -1;
        if (l == 2) {
            start = hours[0];
            end = hours[1];
            // With two hours the step is just their difference. Example: {6,18} gives {12,6,18}.
            step = end - start;
        } else {
            // get all differences
            int[] diffs = new int[l];
            for (int i = 0; i < l; i++) {
                // Gaps are taken circularly mod 24, so the last gap wraps to the first hour.
                // Example: {0,6,12,18} gives diffs {6,6,6,6}.
                diffs[i] = (hours[(i+1)%l] - hours[i] + 24) % 24;
            }
            // get last index for different value
            int lastIndex = -1;
            for (int i = 0; i < diffs.length; i++) {
                int prevIndex = (i - 1 + l) % l;
                int nextIndex = (i + 1) % l;
                // A gap unlike both neighbours marks the wrap point between end and start; a
                // second such gap means the hours are no regular range.
                if (diffs[i] != diffs[prevIndex] && diffs[i] != diffs[nextIndex]) {
                    if (lastIndex != -1) {
                        // There is more than one irregular value. There is no hour range.
                        return null;
                    }
                    lastIndex = i;
                    // The step is read from the gap after the irregular one, which is assumed to
                    // be regular.
                    step = diffs[nextIndex];
                }
            }
            // With equal gaps everywhere, the list end is taken as the range end. Example:
            // {0,6,12,18} gives {6,0,18}.
            if (lastIndex == -1) {
                // All values regular
                lastIndex = l - 1;
                step = diffs[0];
            }
            for (int i = 0; i < l; i++) {
                if (i != lastIndex && diffs[i] != step) {
                    return null;
                }
            }

            // The hour after the wrap point is the start, so a range crossing midnight has start
            // greater than end.
            start = hours[(lastIndex+1)%l];
            end = hours[lastIndex];
        }
        int[] range = {step, start, end};
        return range;
    }
}
