package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is the internal representation of an entry in the execution table
 * of the scheduler. It handles the execution on specific days of specific months.
 */
public class MonthlyExecution extends ScheduleExecution {

	/**
	 * zero argument constructor of schedule executions
	 */
	MonthlyExecution(){
		super();
	}

	/**
	 * Months are validated before days. Either setter throws before storing its values, so an
	 * invalid list never reaches the field values.
	 */
	MonthlyExecution(final Date startDate, final int[] months, final int[] days,
                       final int startHour, final int endHour) throws
                ScheduleException {
		super(startDate, startHour, endHour);
    setSpecificMonths(months);
    setSpecificDays(days);
		intervalType = 3;
	}

	MonthlyExecution(final Date startDate, final int[] months, final int[] days,
                       final int startHour, final int endHour, final int stepSize, final int overflow) throws
                ScheduleException {
		super(startDate, startHour, endHour, stepSize, overflow);
    setSpecificMonths(months);
    setSpecificDays(days);
		intervalType = 3;
	}

  /**
   * Sets the list of months on which an event will be fired.
   *
   * @param months the months of a year. A 1 corresponds to the first month, 12 to the last month.
   * @throws ScheduleException if the list is empty or contains invalid values
   */
  public void setSpecificMonths (final int[] months) throws ScheduleException {
    if ((months == null)||(months.length == 0)){
      rangeErrors [4] = ScheduleUtils.translate("ERR_Task_monthList");
    } else {
      for (int i = 0 ; i < months.length ; i++) {
        // Every entry is checked and each offending value overwrites the slot, so the last bad
        // value decides the message. For {13, 0} the "too low" message is reported.
        if (months[i] > 12) {
          rangeErrors [4] = ScheduleUtils.translate("Range_Error_Month_Value_High");
        }
        if (months[i] < 1) {
          rangeErrors [4] = ScheduleUtils.translate("Range_Error_Month_Value_Low");
        }
      }
    }
    final String[] err = collectErrors();
    if (err.length > 0){
      throw new ScheduleException(err, "SE0053");
    }
    // Months are stored 1-based in field 4; getNextExecutionTime subtracts 1 to compare them with
    // Calendar.MONTH.
    super.setFieldValues(4, months);
  }

  /**
   * Returns the list of months on which an event will be fired.
   */
  public int[] getSpecificMonths () {
    return super.getFieldValues(4);
  }

  /**
   * Sets the list of days on which an event will be fired.
   *
   * @param days the days of a month. A 1 corresponds to the first day, 31 to the last day.
   * @throws ScheduleException if the list is empty or contains invalid values
   */
  public void setSpecificDays (final int[] days) throws ScheduleException {
    if ((days == null)||(days.length == 0)){
      rangeErrors [2] = ScheduleUtils.translate("ERR_Task_dayList");
    } else {
      for (int i = 0 ; i < days.length ; i++) {
        if (days[i] > 31) {
          rangeErrors [2] = ScheduleUtils.translate("Range_Error_Day_Value_High");
        }
        if (days[i] < 1) {
          rangeErrors [2] = ScheduleUtils.translate("Range_Error_Day_Value_Low");
        }
      }
    }
    final String[] err = collectErrors();
    if (err.length > 0){
      throw new ScheduleException(err, "SE0052");
    }
    super.setFieldValues(2, days);
  }

  /**
   * Returns the list of days on which an event will be fired.
   */
  public int[] getSpecificDays () {
    return super.getFieldValues(2);
  }
  
	/**
	 * Returns the bitmask of significant fields.
	 * @return the bitmask that identifies the significant fields for this entry.
	 */
	final int getFieldMask() {
		return 558;
	}

	/**
	 * Calculates the date of the next execution after the given date.
	 * @param last the moment after what the next execution will be calculated.
	 * @return the next moment when this execution entry will fire a new job.
	 */
	Date getNextExecutionTime(final Calendar last) {
    
    // Finds the first fire time after last. This is either the next step within the hour range on
    // a listed day, or the first hour of the next listed day that exists. Returns null if the end
    // date is before last or the result passes the end date.
    int idx;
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
    
		// the calculation starts at the start date
		nextFire.setTime(getStartDate());
    int step = 1;
    nextFire.get(Calendar.HOUR_OF_DAY);
    
    int fireHour;
    if (hourRange != null) {
      step = hourRange[0];
      fireHour = hourRange[1];
    } else {
      // Without an hour range the entry fires once per day, at the first hour of field 1 and the
      // first minute of field 0.
      fireHour = getFieldValues(1)[0]; // hours
    }
    nextFire.set(Calendar.HOUR_OF_DAY, fireHour);
    nextFire.set(Calendar.MINUTE, getFieldValues(0)[0]); // minutes
    nextFire.set(Calendar.SECOND, 0);
    nextFire.set(Calendar.MILLISECOND, 0);
    
    // The start date itself only counts if its fire time is after last and its day and month are
    // listed. Otherwise the loop below advances from it.
    boolean first = nextFire.getTime().after(last.getTime());
    
    int[] days = getFieldValues(2);
    int[] months = getFieldValues(4);
    int lastMonth = nextFire.get(Calendar.MONTH);
    int fireMonth = -1; // step size in months, -1 if a list of months is used
    // With no month list, the step size of field 4 is used as a month interval. The empty array
    // keeps the month searches from matching anything.
    if (months == null) { // no specific list of months: the job runs every X months
      fireMonth = getStepSize(4);
      months = new int[0];
    }
    
    int currentDayIndex = -1; // doesn't annotate day but index in days []
    int lastDay = nextFire.get(Calendar.DATE);
    int currentMonthIndex = -1; // doesn't annotate month but index in months []
    for (idx = 0 ; idx < days.length ; ++idx) {
      if (days[idx] == lastDay) {
        currentDayIndex = idx;
        break;
      }
    }
    
    for (idx = 0 ; idx < months.length ; ++idx) {
      // Example: a listed month 3 matches Calendar.MONTH 2.
      if (months[idx] - 1 == lastMonth) {
        currentMonthIndex = idx;
        break;
      }
    }
    first = first && (currentDayIndex >= 0 && (currentMonthIndex >= 0 || fireMonth >= 0));
			
		while (!first) {
      int rolloverYear = 0; // defer roll over changes here to be able to catch roll over error
      int nextMonth = nextFire.get(Calendar.MONTH);
      
      lastDay = nextFire.get(Calendar.DATE);
      lastMonth = nextFire.get(Calendar.MONTH);
      
			// advance calendar for roll over
			int nextHour = (nextFire.get(Calendar.HOUR_OF_DAY) + step);
			// Wraps past midnight: hour 22 with step 3 gives 1. The range test below also accepts
			// ranges that cross midnight, such as first hour 22 and last hour 2, where 1 lies
			// inside.
			nextHour = nextHour % 24 ;
      
      // the next hour lies within the hour range and is not the first hour again
      boolean hourRollover = hourRange != null && nextHour != fireHour
          && ((hourRange[1] <= nextHour && nextHour <= hourRange[2])
              || (nextHour <= hourRange[2] && hourRange[2] <= hourRange[1])
              || (hourRange[2] <= hourRange[1] && hourRange[1] <= nextHour));
      
      int dayIndex = -1;
      for (idx = 0 ; idx < days.length ; ++idx) {
        if (days[idx] == lastDay) {
          dayIndex = idx;
          break;
        }
      }
      
      // Stays on the same day only while the next hour is inside the range and the current day is
      // listed. Otherwise it moves to the next listed day at the first fire hour.
      if (hourRollover && dayIndex >= 0 && (currentMonthIndex >= 0 || fireMonth >= 0)) {
        // next execution on the same day
        nextFire.add(Calendar.HOUR_OF_DAY, step);
      } else {
        boolean execute = false;
        // repeat until a date is found that exists
        while (!execute) {
          // Repeats because the chosen day may not exist in the target month, such as 31 in April.
          int nextDay = 1;
          if (days != null){
            if (currentMonthIndex < 0 && fireMonth < 0) {
              // the current month is not in the list, find the next month of the list
              dayIndex = days.length - 1;
              
              for (idx = 0 ; idx < months.length ; ++idx) {
                if (months[idx] - 1 > lastMonth) {
                  currentMonthIndex = idx;
                  break;
                }
              }
              
              if (currentMonthIndex < 0) {
                // go to first month next year
                currentMonthIndex = 0;
                rolloverYear = 1;
              }
            } else if (dayIndex < 0) {
              
              for (idx = 0; idx < days.length; ++idx) {
                if (days[idx] > lastDay) {
                  // Picks the index just before the first listed day after lastDay, so
                  // days[dayIndex + 1] below is that day. With days {5, 20} and lastDay 10,
                  // dayIndex is 0 and the next day is 20. With lastDay 3, -1 wraps to 1 and the
                  // next day is 5.
                  dayIndex = idx - 1;
                  if (dayIndex < 0) {
                    dayIndex += days.length;
                  }
                  break;
                }
              }
              
              // No listed day remains in this month, so the month advances.
              if (dayIndex == -1) {
                if (fireMonth == -1) {
                  currentMonthIndex = (currentMonthIndex + 1) % months.length;
                  if (currentMonthIndex == 0) {
                    // end of year
                    rolloverYear = 1;
                  }
                  
                  //force roll over to the first day
                  dayIndex = days.length - 1;  
                } else {
                  nextMonth = (lastMonth + fireMonth) % 12;  
                  if (lastMonth + fireMonth >= 12) {
                    rolloverYear = 1;
                  }
                }
              }
            } else if (dayIndex == days.length - 1) {
              if (fireMonth == -1) {
                // we have reached the last day of the list, advance index to the next month
                currentMonthIndex = (currentMonthIndex + 1) % months.length;
                
                if (currentMonthIndex == 0) {
                  // end of year
                  rolloverYear = 1;
                }
                
              } else {
                nextMonth = (lastMonth + fireMonth) % 12;    
                if (lastMonth + fireMonth >= 12) {
                  rolloverYear = 1;
                }      
              }
            }
            
            //advance to the next allowed day
            nextDay = days[(dayIndex + 1) % days.length];
          }
          
          // The year change is kept in rolloverYear and applied to nextFire only after the date
          // was validated, so a rejected date leaves nextFire unchanged.
          int fireYear = nextFire.get(Calendar.YEAR) + rolloverYear;
          int fireCalMonth;
          if (fireMonth == -1) {
            fireCalMonth = months[currentMonthIndex] - 1;
          } else {
            fireCalMonth = nextMonth;
          }
          execute = true;
          try {
            // startCalendar is non-lenient, so reading a field of a nonexistent date such as
            // February 30 throws IllegalArgumentException instead of rolling into the next month.
            startCalendar.set(fireYear, fireCalMonth, nextDay);
            //force to test if date is ok
            startCalendar.get(Calendar.DAY_OF_MONTH);
          } catch(IllegalArgumentException ex){
            //day does not exist in this month
            execute = false;
            dayIndex = (dayIndex + 1) % days.length;
          }
          if (execute) {
            if (rolloverYear > 0){
              //move to next year
              nextFire.add(Calendar.YEAR, 1);
            }
            if (fireMonth == -1){
              nextFire.set(Calendar.MONTH, months[currentMonthIndex] - 1);
            } else {
              nextFire.set(Calendar.MONTH, nextMonth);
            }
            nextFire.set(Calendar.DAY_OF_MONTH, nextDay);
            nextFire.set(Calendar.HOUR_OF_DAY, fireHour);
          }
        }
      }
        
			first = nextFire.getTime().after(last.getTime());
      if (endDate != null){
        if (nextFire.getTime().after(endDate)){
          return null;
        }
      }
    }
    return nextFire.getTime();
	}
}
