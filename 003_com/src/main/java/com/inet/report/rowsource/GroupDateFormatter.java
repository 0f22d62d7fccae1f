package com.inet.report.rowsource;

import com.inet.report.Group;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats date, date time or time values according to {@link FormatingProperties}
 * and date period settings of {@link Group}.
 */
public class GroupDateFormatter {

    /**
     * Cached between calls and rebuilt only when the period or the field name changes.
     */
    private DateFormat dateFormat;

    /**
     * -1 matches no period, so the first call always builds a format.
     */
    private int lastPeriod = -1;

    private String lastFieldName;

    /**
     * Shared and changed by every format call, so calls on one instance must not overlap.
     */
    private final Calendar calendar;

    private final Locale locale;

    /**
     * Create an instance of GroupDateFormatter.
     * @param formatingProperties contains time zone, first week of day and locale information
     */
    public GroupDateFormatter( FormatingProperties formatingProperties ) {
        super();
        calendar = Calendar.getInstance( formatingProperties.getTimeZone(), formatingProperties.getLocale() );
        int firstDayOfWeek = formatingProperties.getFirstDayOfWeek();
        // Only Calendar.SUNDAY (1) through SATURDAY (7) are taken; other values keep the locale's
        // first day.
        if( firstDayOfWeek > 0 && firstDayOfWeek <= Calendar.SATURDAY ) {
            calendar.setFirstDayOfWeek( firstDayOfWeek );
        }
        // Week 1 is the week containing January 1. The week parity for two-week periods in
        // truncateToPeriod depends on this.
        calendar.setMinimalDaysInFirstWeek( 1 );
        locale = formatingProperties.getLocale();
    }

    /**
     * Formats the date and truncates it according to the date period of the group
     * @param group contains date period, field type and locale information
     * @param date to truncate and format
     * @return the formatted date
     */
    public String format( Group group, Date date ) {
        if( group == null ) {
            throw new IllegalArgumentException( "Parameter 'group' is null" );
        }
        if( date == null ) {
            return null;
        }

        int datePeriodRange = group.getSectionWillBePrinted();
        // lastFieldName starts as null, so the field name must be non-null for the comparison to
        // work.
        if( datePeriodRange != lastPeriod || !group.getField().getName().equals( lastFieldName ) ) {
            lastPeriod = datePeriodRange;
            lastFieldName = group.getField().getName();
            dateFormat = createDateFormat( group );
            dateFormat.setTimeZone( calendar.getTimeZone() );
        }

        // Only the calendar is changed; the given date stays untouched.
        truncateToPeriod( date, datePeriodRange );

        return dateFormat.format( calendar.getTime() );
    }

    /**
     * Creates a date format according to the {@link Group}.
     * @param group contains date period, field type and locale information
     */
    private DateFormat createDateFormat( Group group ) {
        DateFormat dateFormat = null;

        int fieldValueType = group.getField().getValueType();
        int datePeriodRange = group.getSectionWillBePrinted();

        // Rejects wrong value types, and periods of a day or longer on time fields, before a
        // format is chosen.
        checkValueType( fieldValueType, datePeriodRange );
        boolean hasOnlyTime = fieldValueType == 10; // time

        SimpleDateFormat simpleDateFormat = null;// used to get a pattern for a new format

        switch( datePeriodRange ) {
            case 0:
            case 1:
            case 2:
            case 3:
            // periods of days or weeks
            dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, locale );
            break;

            case 4:
            case 5:
            case 6:
            // periods of months
            //Note: 3 character month name would be "MMM-yyyy"
            dateFormat = new SimpleDateFormat( "MM/yyyy", locale );
            break;

            case 7:
            // year
            dateFormat = new SimpleDateFormat( "yyyy", locale );
            break;

            case 8:
            dateFormat = hasOnlyTime ? DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ) : DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
            break;

            case 9:
            case 10:
            // minute or hour
            dateFormat = hasOnlyTime ? DateFormat.getTimeInstance( DateFormat.SHORT, locale ) : DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            break;

            case 11:
            // AM/PM
            if( hasOnlyTime ) {
                // No locale is given, so the default locale applies.
                dateFormat = new SimpleDateFormat( "HH" );
            } else {
                // The cast requires the locale's short date format to be a SimpleDateFormat.
                simpleDateFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale );
                dateFormat = new SimpleDateFormat( simpleDateFormat.toPattern() + " HH" );
            }
            break;

            default:
            throw new IllegalStateException( "Unsupported date/time period: " + datePeriodRange );
        }

        // Applies to the formatter's own calendar. The first day comes from FormulaCalendar, not
        // from the formatting properties.
        dateFormat.getCalendar().setFirstDayOfWeek( FormulaCalendar.getFirstDayOfWeek() );

        return dateFormat;
    }

    /**
     * Truncates a date corresponding to the specified date period range.
     * @param date the date to truncate, the result is set to the calendar
     * @param datePeriodRange the date period of the group
     */
    private void truncateToPeriod( Date date, int datePeriodRange ) {
        // Cases change only the named fields, so for example the time of day survives a truncation
        // to the week start.
        calendar.setTime( date );

        switch( datePeriodRange ) {
            case 1:
            // start of the week
            calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );
            break;
            case 2:
            // start of the two week period
            calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );
            // Odd week numbers begin a period, so the start of an even week steps back one more
            // week.
            if( (calendar.get( Calendar.WEEK_OF_YEAR ) % 2) == 0 ) {
                calendar.add( Calendar.DAY_OF_YEAR, -7 );
            }
            break;
            case 3:
            // start of the half month
            if( calendar.get( Calendar.DAY_OF_MONTH ) < 16 ) {
                calendar.set( Calendar.DAY_OF_MONTH, 1 );
            } else {
                calendar.set( Calendar.DAY_OF_MONTH, 16 );
            }
            break;
            case 5:
            // start of the quarter
            int month = calendar.get( Calendar.MONTH );
            if( month < 3 ) {
                calendar.set( Calendar.MONTH, 0 );
            } else if( month < 6 ) {
                calendar.set( Calendar.MONTH, 3 );
            } else if( month < 9 ) {
                calendar.set( Calendar.MONTH, 6 );
            } else {
                calendar.set( Calendar.MONTH, 9 );
            }
            break;
            case 6:
            // start of the half year
            if( calendar.get( Calendar.MONTH ) < 6 ) {
                calendar.set( Calendar.MONTH, 0 );
            } else {
                calendar.set( Calendar.MONTH, 6 );
            }
            break;
            case 9:
            // start of the minute
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ),
                calendar.get( Calendar.HOUR_OF_DAY ), calendar.get( Calendar.MINUTE ), 0 );
            break;
            case 10:
            // start of the hour
            calendar.set( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ),
                calendar.get( Calendar.HOUR_OF_DAY ), 0, 0 );
            break;
            case 11:
            // start of the AM or PM half day
            if( calendar.get( Calendar.HOUR ) < 12 ) {
                calendar.set( Calendar.HOUR, 0 );
            } else {
                calendar.set( Calendar.HOUR, 12 );
            }
            break;
            // The other periods are left unchanged; their format resolution hides finer fields.
            default:
            break;
        }
    }

    /**
     * Checks if the value type and date period are correct.
     * @param valueType the value type of the group field
     * @param datePeriodRange the date period of the group
     * @throws IllegalStateException if value type is unknown
     * @throws IllegalDatePeriodException if the date period is not supported.
     */
    private void checkValueType( int valueType, int datePeriodRange )
        throws IllegalStateException {
        // Only these three value types are accepted; 10 is a time without a date.
        if( valueType != 9 && valueType != 15 && valueType != 10 ) {
            throw new IllegalStateException( "The group field has wrong value type." );
        }
        if( valueType == 10 ) {
            // periods of days or longer are not possible for time values
            switch( datePeriodRange ) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                throw new IllegalDatePeriodException( "Date period " + datePeriodRange + " is unsupported for field with value type Time." );
                default:
                break;
            }
        }
    }

}
