/*
 * Validates and stores the months and days of the month on which a schedule may run, and computes
 * the next run time after a given instant from those lists and the hour window or fixed hour kept
 * by ScheduleExecution. The constructors pass the start date and hours to the superclass, then
 * call the two setters, which record range errors and throw if getErrorMessages reports any.
 * getNextExecutionTime starts from the start date at the default hour and minute. It then steps
 * hour by hour inside the window on valid days, or jumps to the next valid day and month, until it
 * passes the given instant or the end date.
 */
package com.inet.report.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclass of ScheduleExecution. This is used by a monthly schedule.
 */
public class MonthlyExecution extends ScheduleExecution {

    /**
     * Default constructor
     */
    MonthlyExecution() {
    }

    /**
     * Constructor used by ScheduleFactory
     * 
     * @param start Date
     * @param validMonths An array containing valid months
     * @param validDays An array containing valid days of the month
     * @param startHour The start hour
     * @param endHour The end hour
     * @throws ScheduleException
     */
    MonthlyExecution( Date start, int[] validMonths, int[] validDays, int startHour, int endHour ) throws ScheduleException {
        super( start, startHour, endHour );
        // Months are set before days, so a bad month list throws with code SE0053 before the day
        // list is looked at.
        setSpecificMonths( validMonths );
        setSpecificDays( validDays );
        intervalType = 3;
    }

    /**
     * Constructor used by ScheduleFactory. The difference with the one above is that this one also has a start and end
     * minute.
     * 
     * @param start Date
     * @param validMonths An array containing valid months
     * @param validDays An array containing valid days of the month
     * @param startHour The start hour
     * @param endHour The end hour
     * @param startMinute The start minute
     * @param endMinute The end minute
     * @throws ScheduleException
     */
    MonthlyExecution( Date start, int[] validMonths, int[] validDays, int startHour, int endHour, int startMinute,
                      int endMinute ) throws ScheduleException {
        super( start, startHour, endHour, startMinute, endMinute );
        setSpecificMonths( validMonths );
        setSpecificDays( validDays );
        intervalType = 3;
    }

    /**
     * Sets the months in which the task can run.
     * 
     * @param l An array containing valid months.
     * @throws ScheduleException
     */
    public void setSpecificMonths( int[] l ) throws ScheduleException {
        if ( l == null || l.length == 0 ) {
            // A null or empty list is recorded as a range error in slot 4 instead of being stored.
            rangeErrors[4] = Messages.getMsg( "ERR_Task_monthList" );
        } else {
            // Each value from 1 to 12 passes, and a later bad value overwrites the message of an
            // earlier one: for {0, 13} the too-low message is replaced by the too-high one.
            for ( int i = 0; i < l.length; i++ ) {
                if ( l[i] > 12 ) {
                    rangeErrors[4] = Messages.getMsg( "Range_Error_Month_Value_High" );
                }
                if ( l[i] < 1 ) {
                    rangeErrors[4] = Messages.getMsg( "Range_Error_Month_Value_Low" );
                }
            }
        }
        String[] errorMsgs = getErrorMessages();
        if ( errorMsgs.length > 0 ) {
            throw new ScheduleException( errorMsgs, "SE0053" );
        }
        // This is reached only when getErrorMessages returned nothing, so slot 4 never receives a
        // list that failed the checks above.
        setSpecificValues( 4, l );
    }

    /**
     * Gets the valid months.
     * 
     * @return An array containing valid months.
     */
    public int[] getSpecificMonths() {
        return getSpecificValues( 4 );
    }

    /**
     * Sets the days on which the task can run.
     * 
     * @param l An array containing valid days.
     * @throws ScheduleException
     */
    public void setSpecificDays( int[] l ) throws ScheduleException {
        if ( l == null || l.length == 0 ) {
            rangeErrors[2] = Messages.getMsg( "ERR_Task_dayList" );
        } else {
            // Days 1 to 31 pass for any month here; whether a day exists in a given month is only
            // tested when the next run is computed.
            for ( int i = 0; i < l.length; i++ ) {
                if ( l[i] > 31 ) {
                    rangeErrors[2] = Messages.getMsg( "Range_Error_Day_Value_High" );
                }
                if ( l[i] < 1 ) {
                    rangeErrors[2] = Messages.getMsg( "Range_Error_Day_Value_Low" );
                }
            }
        }
        String[] errorMsgs = getErrorMessages();
        if ( errorMsgs.length > 0 ) {
            throw new ScheduleException( errorMsgs, "SE0052" );
        }
        setSpecificValues( 2, l );
    }

    /**
     * Gets the valid days.
     * 
     * @return An array containing valid days.
     */
    public int[] getSpecificDays() {
        return getSpecificValues( 2 );
    }

    /**
     * @see com.inet.report.schedule.ScheduleExecution#getAvailableFlags()
     */
    @Override
    int getAvailableFlags() {
        return 558;
    }

    /**
     * @see com.inet.report.schedule.ScheduleExecution#getNextExecutionTime(java.util.Calendar)
     */
    @Override
    Date getNextExecutionTime( Calendar savedCal ) {

        Calendar calendar = Calendar.getInstance();
        // Because this calendar is non-lenient, a day that does not exist in its month makes the
        // following get throw instead of rolling over. It is used only for that test.
        calendar.setLenient( false );

        // Working on a clone leaves the caller's calendar untouched; its time is the instant every
        // candidate must pass.
        Calendar cal1 = (Calendar) savedCal.clone();

        if ( getEndDate() != null && getEndDate().getTime() < cal1.getTime().getTime() ) {
            return null;
        }

        int[] hourRange = getHourRange();
        int hourStep = 1, monthStep = -1;
        // A missing range or a step of 0 turns off hourly stepping, leaving one run per valid day
        // at the fixed hour from slot 1.
        if ( hourRange == null || hourRange[0] == 0 ) {
            hourRange = null;
        }

        cal1.setTime( getStartDate() );
        cal1.get( Calendar.HOUR_OF_DAY );
        int defaultHour;

        // With a range, element 0 is the step in hours, element 1 the window start and element 2
        // its end; each day's first run uses the window start.
        if ( hourRange != null ) {
            hourStep = hourRange[0];
            defaultHour = hourRange[1];
        } else {
            defaultHour = getSpecificValues( 1 )[0];
        }
        cal1.set( Calendar.HOUR_OF_DAY, defaultHour );
        // The minute from slot 0 stays fixed, and only hour, day, month and year change below.
        cal1.set( Calendar.MINUTE, getSpecificValues( 0 )[0] );
        cal1.set( Calendar.SECOND, 0 );
        cal1.set( Calendar.MILLISECOND, 0 );

        boolean isAfter = cal1.getTime().after( savedCal.getTime() );

        int[] validDays = getSpecificValues( 2 );
        int[] validMonths = getSpecificValues( 4 );
        int currentMonth = cal1.get( Calendar.MONTH );
        // Without a month list, months advance by the step size of slot 4, and the empty array
        // keeps the month searches from running.
        if ( validMonths == null ) {
            monthStep = getStepSize( 4 );
            validMonths = new int[0];
        }

        int c, dayIndex = -1;
        int currentDay = cal1.get( Calendar.DAY_OF_MONTH );
        int mIndex = -1;

        for ( c = 0; c < validDays.length; c++ ) {
            if ( validDays[c] == currentDay ) {
                dayIndex = c;
                break;
            }
        }
        for ( c = 0; c < validMonths.length; c++ ) {
            if ( validMonths[c] - 1 == currentMonth ) {
                mIndex = c;
                break;
            }
        }
        // The start time counts only if it falls on a listed day and, when there is a month list,
        // a listed month.
        isAfter = isAfter & dayIndex >= 0 & ( mIndex >= 0 || monthStep >= 0 );
        while ( !isAfter ) {
            int addYear = 0;
            int nextMonth = cal1.get( Calendar.MONTH );
            currentDay = cal1.get( Calendar.DAY_OF_MONTH );
            currentMonth = cal1.get( Calendar.MONTH );
            // The hour wraps past midnight: hour 23 plus a step of 2 gives 1.
            int nextHour = ( cal1.get( Calendar.HOUR_OF_DAY ) + hourStep ) % 24;

            // This is true while the next hour is still inside the window and not back at its
            // start. The window may span midnight: with start 22 and end 3, hour 1 passes the
            // second clause (1 <= 3 and 3 <= 22), and hour 23 passes the third.
            boolean b1 = hourRange != null
                && nextHour != defaultHour
                && ( hourRange[1] <= nextHour && nextHour <= hourRange[2] || nextHour <= hourRange[2]
                    && hourRange[2] <= hourRange[1] || hourRange[2] <= hourRange[1] && hourRange[1] <= nextHour );
            int temp = -1;
            for ( c = 0; c < validDays.length; c++ ) {
                if ( validDays[c] == currentDay ) {
                    temp = c;
                    break;
                }
            }

            if ( b1 && temp >= 0 && ( mIndex >= 0 || monthStep >= 0 ) ) {
                cal1.add( Calendar.HOUR_OF_DAY, hourStep );
            } else {
                boolean b2 = false;
                while ( !b2 ) {
                    int nextDay = 1;
                    if ( validDays != null ) {
                        // The current month is not listed, so the first listed month after it is
                        // taken, or the first one of the next year. Setting temp to the last index
                        // makes the lookup below pick the first listed day.
                        if ( mIndex < 0 && monthStep < 0 ) {
                            temp = validDays.length - 1;
                            for ( c = 0; c < validMonths.length; c++ ) {
                                if ( validMonths[c] - 1 > currentMonth ) {
                                    mIndex = c;
                                    break;
                                }
                            }
                            if ( mIndex < 0 ) {
                                mIndex = 0;
                                addYear = 1;
                            }
                        } else if ( temp < 0 ) {
                            // The current day is not listed, so temp becomes the index just before
                            // the first later day. If that later day is at index 0, temp wraps to
                            // the last index, which still selects index 0. This works for
                            // ascending lists.
                            for ( c = 0; c < validDays.length; c++ ) {
                                if ( validDays[c] > currentDay ) {
                                    temp = c - 1;
                                    if ( temp < 0 ) {
                                        temp += validDays.length;
                                    }
                                    break;
                                }
                            }
                            // There is no later day in this month, so the month moves on; when the
                            // month list wraps back to its first entry, a year is added.
                            if ( temp == -1 ) {
                                if ( monthStep == -1 ) {
                                    mIndex = ( mIndex + 1 ) % validMonths.length;
                                    if ( mIndex == 0 ) {
                                        addYear = 1;
                                    }
                                    temp = validDays.length - 1;
                                } else {
                                    // Stepped months wrap at 12: index 10 plus a step of 3 gives
                                    // index 1 and adds a year. temp stays -1, so the lookup takes
                                    // index 0.
                                    nextMonth = ( currentMonth + monthStep ) % 12;
                                    if ( currentMonth + monthStep >= 12 ) {
                                        addYear = 1;
                                    }
                                }
                            }
                        } else {
                            // On the last listed day the next day wraps to the first one, so the
                            // month must advance too.
                            if ( temp == validDays.length - 1 ) {
                                if ( monthStep == -1 ) {
                                    mIndex = ( mIndex + 1 ) % validMonths.length;
                                    if ( mIndex == 0 ) {
                                        addYear = 1;
                                    }
                                } else {
                                    nextMonth = ( currentMonth + monthStep ) % 12;
                                    if ( currentMonth + monthStep >= 12 ) {
                                        addYear = 1;
                                    }
                                }
                            }
                        }
                        // In every branch temp holds the index before the chosen day, so this one
                        // expression selects it.
                        nextDay = validDays[( temp + 1 ) % validDays.length];
                    }

                    int year = cal1.get( Calendar.YEAR ) + addYear;
                    // Listed months run from 1 to 12 and Calendar months from 0 to 11, so a listed
                    // 3 becomes 2.
                    int month = monthStep == -1 ? validMonths[mIndex] - 1 : nextMonth;
                    b2 = true;
                    try {
                        // the non-lenient calendar rejects dates that do not exist
                        calendar.set( year, month, nextDay );
                        calendar.get( Calendar.DATE );
                    } catch (IllegalArgumentException e) {
                        b2 = false;
                        // The date does not exist, such as day 31 in a 30-day month. temp moves to
                        // the rejected day's index, so on the next pass the branches pick the
                        // following day, or the next month when that was the last index.
                        temp = ( temp + 1 ) % validDays.length;
                    }
                    if ( b2 ) {
                        // cal1 changes only after the date is known to exist.
                        if ( addYear > 0 ) {
                            cal1.add( Calendar.YEAR, 1 );
                        }
                        if ( monthStep == -1 ) {
                            cal1.set( Calendar.MONTH, validMonths[mIndex] - 1 );
                        } else {
                            cal1.set( Calendar.MONTH, nextMonth );
                        }
                        cal1.set( Calendar.DATE, nextDay );
                        // A new day starts again at the window start or the fixed hour, keeping
                        // the minute set earlier.
                        cal1.set( Calendar.HOUR_OF_DAY, defaultHour );
                    }
                }
            }

            isAfter = cal1.getTime().after( savedCal.getTime() );
            // The first candidate past the endDate field ends the search with null.
            if ( endDate != null && cal1.getTime().after( endDate ) ) {
                return null;
            }
        }
        return cal1.getTime();
    }

}
