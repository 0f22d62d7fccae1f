package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is the internal representation of an entry in the execution table
 * of the scheduler. It handles the execution on a single day.
 */
public class OneDayExecution extends ScheduleExecution {

  /**
   * zero argument constructor of schedule executions
   */
  OneDayExecution(){
    super();
  }

  /**
   * Fails with SE0054 as soon as the base constructor has recorded any range error.
   */
  OneDayExecution(final Date startDate, final int startHour, final int endHour) throws
          ScheduleException {
    super(startDate, startHour, endHour);
    final String[] err = collectErrors();
    if (err.length > 0){
      throw new ScheduleException(err, "SE0054");
    }
    intervalType = 4;
  }

  OneDayExecution(final Date startDate, final int startHour, final int endHour, final int stepSize, final int overflow) throws
          ScheduleException {
    super(startDate, startHour, endHour, stepSize, overflow);
    final String[] err = collectErrors();
    if (err.length > 0){
      throw new ScheduleException(err, "SE0055");
    }
    intervalType = 4;
  }

  /**
   * Returns the bitmask of significant fields.
   * @return the bitmask that identifies the significant fields for this entry.
   */
  final int getFieldMask() {
    return 14;
  }

  /**
   * Calculates the next time to activate this scheduling execution based on the dates and hours in this instance
   * @param last the calendar value after what the next execution will be fired.
   * @return the moment when this execution entry will fire the next job or null if
   *         no event needs to be fired.
   */
  Date getNextExecutionTime(final Calendar last) {
    Calendar startCalendar = Calendar.getInstance();
    startCalendar.setLenient(false);
    Calendar nextFire = (Calendar)last.clone();
    final Date myEndDate = getEndDate();
    if (myEndDate != null){
      final long endTimeMillis = myEndDate.getTime();
      if (endTimeMillis < nextFire.getTime().getTime()){
        return null;
      }
    }
    // hour range: [0] step size, [1] first hour, [2] last hour; a step size of 0 means no hour range
    int[] hourRange = getHourRange();
    if (hourRange == null || hourRange[0] == 0) {
      hourRange = null;
    }

    // the execution takes place on the start date
    nextFire.setTime(getStartDate());
    int step = 1;
    nextFire.get(Calendar.HOUR_OF_DAY);

    int fireHour;
    if (hourRange != null) {
      step = hourRange[0];
      fireHour = hourRange[1];
    } else {
      fireHour = getFieldValues(1)[0]; // hours
    }

    nextFire.set(Calendar.HOUR_OF_DAY, fireHour);
    nextFire.set(Calendar.MINUTE, getFieldValues(0)[0]); // minutes
    nextFire.set(Calendar.SECOND, 0);
    nextFire.set(Calendar.MILLISECOND, 0);
    
    boolean inRange = true;
    boolean reversed = true;
    boolean linear = true;
    boolean first = nextFire.getTime().after(last.getTime());
    // set minutes and hours of next fire
    nextFire.set(Calendar.MINUTE, getFieldValues(0)[0]);
    nextFire.set(Calendar.HOUR_OF_DAY, fireHour);

    // test if next fire is after last
    while (!first) {
      // Without an hour range the entry fires only once. If that moment is not after last, there
      // is nothing left to fire.
      if (hourRange == null) {
        return null;
      }
      final int nextHour = (nextFire.get(Calendar.HOUR_OF_DAY) + step) % 24 ;
      // The three flags are checked for the next hour only.
      inRange = (hourRange[1] <= nextHour && nextHour <= hourRange[2]);
      linear = (nextHour <= hourRange[2] && hourRange[2] <= hourRange[1]);
      reversed = (hourRange[2] <= hourRange[1] && hourRange[1] <= nextHour);

      // the next hour must lie within the hour range and must not be the first hour again
      boolean execute = nextHour != fireHour && (inRange || linear || reversed);

      // Stepping out of the range or back to the first hour ends the day, and a one-day entry has
      // no further firing.
      if (!execute) {
        return null;
      }
      // Adding hours may cross midnight into the next calendar day.
      nextFire.add(Calendar.HOUR_OF_DAY, step);
      first = nextFire.getTime().after(last.getTime());
    }
    return nextFire.getTime();
  }

}
