package com.inet.report.rowsource;

import com.inet.report.Field;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.FormatSettings;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.util.CustomDateFormat;
import com.inet.report.util.CustomTimeFormat;
import com.inet.report.util.FormatFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class creates the date values for group names. Therefore the date values can
 * be formated per system standard or custom format.
 */
public class GroupNameBuilder {

    private DateFormat format;

    private int timePeriod = -1;

    private String groupFieldName;

    private int formatType = Integer.MIN_VALUE;

    private FormatSettings settings;

    private final Calendar calendar;

    private final FormatingProperties reportFormating;

    /**
     * @param formating the report formating
     */
    public GroupNameBuilder( FormatingProperties formating ) {
        // The calendar carries the report's zone and locale so period starts are computed in
        // report time, not JVM time.
        calendar = Calendar.getInstance( formating.getTimeZone(), formating.getLocale() );
        int firstDay = formating.getFirstDayOfWeek();
        // Values outside 1..7 (Calendar.SUNDAY..SATURDAY) are ignored and the locale default first
        // day is kept.
        if( firstDay > 0 && firstDay <= 7 ) {
            calendar.setFirstDayOfWeek( firstDay );
        }
        // A first week of one day means week 1 is the week containing January 1, which the
        // biweekly parity test relies on.
        calendar.setMinimalDaysInFirstWeek( 1 );
        reportFormating = formating;
    }

    /**
     * Returns the group name for a date values per system standard.
     *
     * @param timeField the group field.
     * @param timePeriod the time period.
     * @param value the date value.
     * @return the group name
     */
    public String getGroupNameValue( Field timeField, int timePeriod, Date value ) {

        if( timeField == null ) {
            throw new IllegalArgumentException( "Parameter 'field' is null" );
        }

        if( value == null ) {
            return null;
        }

        // The format is cached and rebuilt only when period or field name changes; a different
        // value type under the same name and period keeps the old format.
        if( timePeriod != this.timePeriod || !timeField.getName().equals( groupFieldName ) ) {
            this.timePeriod = timePeriod;
            groupFieldName = timeField.getName();
            format = getFormat( timePeriod, timeField.getValueType() );
        }

        // The value is truncated to its period start before formatting, so all dates of one period
        // produce the same name.
        Date date = getStartDateTime( timePeriod, value );
        return format.format( date );
    }

    /**
     * Returns the start of the time period that contains the given date/time.
     *
     * @param timePeriod the time period
     * @param dateTime the date/time
     * @return the start date/time of the time period
     */
    private Date getStartDateTime( int timePeriod, Date dateTime ) {
        setCalendarTime( dateTime, timePeriod );

        return calendar.getTime();
    }

    /**
     * Returns the format for group names of the given time period and value type.
     *
     * @param timePeriod the time period
     * @param valueType the value type of the group field
     * @return the format
     */
    private DateFormat getFormat( int timePeriod, int valueType ) {
        // Throws for value types other than 9, 15 and 10, and for date-only periods on a time
        // field.
        checkTimeParameter( valueType, timePeriod );
        // value type 10 is a pure time field
        boolean onlyTime = valueType == 10;

        DateFormat f = null;
        Locale locale = reportFormating.getLocale();
        switch( timePeriod ) {
            case 0:
            case 1:
            case 2:
            case 3:
                f = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;

            case 4:
            case 5:
            case 6:
                f = new SimpleDateFormat( "MMMM yyyy", locale );
                break;

            case 7:
                f = new SimpleDateFormat( "yyyy", locale );
                break;

            case 8:
                if( onlyTime ) {
                    f = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                } else {
                    f = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
                }
                break;

            case 9:
            case 10:
                if( onlyTime ) {
                    f = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                } else {
                    f = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
                }
                break;

            case 11:
                if( onlyTime ) {
                    // This pattern has no locale, so it uses the default locale; only hour digits
                    // are printed.
                    f = new SimpleDateFormat( "HH" );
                } else {
                    // The cast assumes the locale's short date instance is a SimpleDateFormat;
                    // another DateFormat subclass throws ClassCastException.
                    String pattern = ( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) ).toPattern();
                    f = new SimpleDateFormat( pattern + " HH" );
                }
                break;

            default:
                throw new IllegalStateException( "Unsupported date/time period: " + timePeriod );
        }

        // Without this the format would use the JVM zone and could print a different day or hour
        // than the calendar computed.
        initEnvironment( f );

        return f;
    }

    /**
     * Sets the Calendar to the correct date/time for the date period.
     *
     * @param dateTime the date of the groupfield
     * @param timePeriod the time period
     */
    private void setCalendarTime( Date dateTime, int timePeriod ) {
        // The shared calendar is mutated, so this builder must not be used from several threads at
        // once.
        calendar.setTime( dateTime );

        // Periods 8 and unknown values match no case and keep the full time, including seconds and
        // milliseconds.
        switch( timePeriod ) {
            // the following cases fall through to truncate all smaller fields
            case 7:
                // Milliseconds are never cleared in the truncating cases, so the result can keep a
                // sub-second part.
                calendar.set( Calendar.MONTH, 0 );

            case 4:
                calendar.set( Calendar.DAY_OF_MONTH, 1 );

            case 0:
                calendar.set( Calendar.HOUR_OF_DAY, 0 );

            case 10:
                calendar.set( Calendar.MINUTE, 0 );

            case 9:
                calendar.set( Calendar.SECOND, 0 );

                break;

            case 1:
            case 2:
                // Moves back to the first day of the week, e.g. Wednesday with Monday first gives
                // an offset of -((4 - 2 + 7) % 7) = -2 days.
                calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );
                // For biweekly groups an even week number is moved back 7 days, so pairs start on
                // odd weeks (1-2, 3-4, ...).
                if( timePeriod == 2 && calendar.get( Calendar.WEEK_OF_YEAR ) % 2 == 0 ) {
                    calendar.add( Calendar.DAY_OF_YEAR, -7 );
                }
                break;

            case 3:
                // Half-month groups start on day 1 or day 16; the time of day is not truncated.
                if( calendar.get( Calendar.DAY_OF_MONTH ) < 16 ) {
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                } else {
                    calendar.set( Calendar.DAY_OF_MONTH, 16 );
                }
                break;

            case 5:
                int month = calendar.get( Calendar.MONTH );
                // Months are zero based: 0..2 map to 0, 3..5 to 3, and so on; day and time stay
                // unchanged.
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
                if( calendar.get( Calendar.MONTH ) < 6 ) {
                    calendar.set( Calendar.MONTH, 0 );
                } else {
                    calendar.set( Calendar.MONTH, 6 );
                }
                break;

            case 11:
                // HOUR is the 12-hour field, so setting 0 or 12 here does not touch AM/PM, and
                // minutes are kept.
                if( calendar.get( Calendar.HOUR ) < 12 ) {
                    calendar.set( Calendar.HOUR, 0 );
                } else {
                    calendar.set( Calendar.HOUR, 12 );
                }
                break;
        }
    }


    /**
     * Checks the given parameters.
     *
     * @param type the type of the group field
     * @param timePeriodID the selected time period
     */
    private void checkTimeParameter( int type, int timePeriodID ) throws IllegalStateException {
        // Accepted value types are 9, 15 and 10; 10 is treated as time-only elsewhere.
        if( type != 9 && type != 15 && type != 10 ) {
            throw new IllegalStateException( "The group field has wrong value type." );
        }

        if( type == 10 && isDateOnly( timePeriodID ) ) {
            throw new IllegalDatePeriodException( "Date period " + timePeriodID + " is unsupported for field with value type Time." );
        }
    }

    /**
     * Returns whether only the date should be taken or only the time or both
     *
     * @param datePeriod One of the datePeriod values
     * @return true=only date should be used; false=time must be used
     */
    public static boolean isDateOnly( int datePeriod ) {
        switch( datePeriod ) {
        // @formatter:off
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            case 8:
            case 9:
            case 10:
            case 11:
                return false;
                // @formatter:on
        }
        // Reached only for period values outside 0..11.
        throw new IllegalDatePeriodException( "Unsupported date/time period " + datePeriod );
    }

    /**
     * Returns the group name for a data value per system standard format.
     *
     * @param timePeriodID the time period identifier
     * @param format the format type
     * @param dateOnly whether a date format or a time format is used
     * @param value the group value
     * @return the group name.
     */
    public String getSystemFormatValue( int timePeriodID, int format, boolean dateOnly, Object value ) {
        // Format type 2 is handled by getCustomFormatValue, so it is rejected here.
        if( format == 2 ) {
            throw new IllegalStateException( "Wrong using - this method is for system stadard format only." );
        }

        if( value == null ) {
            return "";
        }

        Date date = null;

        if( value instanceof Date ) {
            date = (Date)value;
        } else if( value instanceof Number ) {
            // Numbers are read as epoch milliseconds; fractions are truncated by longValue.
            long millis = ( (Number)value ).longValue();
            date = new Date( millis );
        } else {
            throw new IllegalArgumentException( "Cannot format given Object as a Date" );
        }

        // The cache key is format type and period only; a change of dateOnly alone reuses the
        // previous format.
        if( format != formatType || timePeriodID != timePeriod ) {
            if( dateOnly ) {
                this.format = getDateFormat( timePeriodID, format );
            } else {
                this.format = getTimeFormat( timePeriodID );
            }
            this.formatType = format;
            timePeriod = timePeriodID;
        }

        if( this.format != null ) {
            Date startDateTime = getStartDateTime( timePeriodID, date );
            return this.format.format( startDateTime );

        }
        return "";
    }

    /**
     * Returns the group name for a data value per custom format.
     *
     * @param timePeriodID the time period identifier
     * @param settings the formating settings
     * @param value the group value
     * @return the group name.
     */
    public String getCustomFormatValue( int timePeriodID, FormatSettings settings, Object value ) {

        if( value == null ) {
            return "";
        }

        Date date = null;

        if( value instanceof Date ) {
            date = (Date)value;
        } else if( value instanceof Number ) {
            long millis = ( (Number)value ).longValue();
            date = new Date( millis );
        } else {
            throw new IllegalArgumentException( "Cannot format given Object as a Date" );
        }

        // The format field is shared with the system path, so switching paths can leave a system
        // format cached here while settings still match.
        if( format == null || !settings.equals( this.settings ) ) {
            if( settings instanceof DateValueFormat ) {
                // Settings that are neither date nor time formats leave the previous format in
                // place.
                this.format = new CustomDateFormat( (DateValueFormat)settings,
                        reportFormating.getLocale(), FormatFactory.getZeroDigit( //
                                reportFormating.getLocale(), reportFormating.getNumeralLanguage() ) );
            } else if( settings instanceof TimeValueFormat ) {
                this.format = new CustomTimeFormat( (TimeValueFormat)settings,
                        FormatFactory.getZeroDigit( reportFormating.getLocale(), reportFormating.getNumeralLanguage() ) );
            }
            this.settings = settings;
        }

        if( this.format != null ) {
            // Reapplied on every call because custom formats do not pass through getDateFormat or
            // getTimeFormat.
            initEnvironment( this.format );
            Date startDateTime = getStartDateTime( timePeriodID, date );
            return this.format.format( startDateTime );
        }

        return "";
    }

    /**
     * Returns the date format for the given time period and date format type
     *
     * @param datePeriodID the time period
     * @param dateFormatType the format type
     * @return the date format
     */
    private DateFormat getDateFormat( int datePeriodID, int dateFormatType ) {
        DateFormat df = null;
        Locale locale = reportFormating.getLocale();
        switch( datePeriodID ) {
            case 4:
            case 5:
            case 6:
                switch( dateFormatType ) {
                    case 0:
                        df = new SimpleDateFormat( "MMMM yyyy", locale ); // NON-NLS
                        break;
                    case 3:
                        df = new SimpleDateFormat( "MMM yyyy", locale ); // NON-NLS
                        break;
                    default:
                        df = new SimpleDateFormat( "MM.yy", locale ); // NON-NLS
                        break;
                }
                break;

            case 7:
                switch( dateFormatType ) {
                    case 0:
                    case 3:
                        df = new SimpleDateFormat( "yyyy", locale ); // NON-NLS
                        break;
                    default:
                        df = new SimpleDateFormat( "yy", locale ); // NON-NLS
                        break;
                }
                break;

            default:
                // Periods other than 4 to 7 use a locale date style: type 0 is LONG, 3 MEDIUM,
                // anything else SHORT.
                int f = mapFormatType( dateFormatType );
                df = DateFormat.getDateInstance( f, locale );
                break;
        }

        initEnvironment( df );
        return df;
    }

    /**
     * Returns the time format for the given time period
     *
     * @param timePeriodID the time period
     * @return the time format
     */
    private DateFormat getTimeFormat( int timePeriodID ) {
        DateFormat df = null;
        Locale locale = reportFormating.getLocale();

        switch( timePeriodID ) {
            case 8:
                df = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                break;

            case 11:
                df = new SimpleDateFormat( "HH", locale ); // NON-NLS
                break;

            default:
                df = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                break;
        }
        initEnvironment( df );
        return df;
    }

    /**
     * Maps the date format type to a DateFormat style.
     *
     * @param formatType the format type
     * @return the DateFormat style
     */
    private int mapFormatType( int formatType ) {
        switch( formatType ) {
            case 0:
                return DateFormat.LONG;
            case 3:
                return DateFormat.MEDIUM;
        }
        return DateFormat.SHORT;
    }

    /**
     * Initializes the format with the report environment.
     *
     * @param df the format.
     */
    private void initEnvironment( DateFormat df ) {
        // The first day of week comes from FormulaUtils, not from the report formatting used for
        // the calendar.
        df.getCalendar().setFirstDayOfWeek( FormulaUtils.getFirstDayOfWeek() );
        df.setTimeZone( reportFormating.getTimeZone() );
        FormatFactory.setZeroDigit( df.getNumberFormat(), reportFormating.getLocale(), reportFormating.getNumeralLanguage() );
    }
}
