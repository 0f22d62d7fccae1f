package com.inet.report.rowsource;

import com.inet.report.Field;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.renderer.doc.DateDocFormat;
import com.inet.report.renderer.doc.DocFormat;
import com.inet.report.renderer.doc.TimeDocFormat;
import com.inet.report.util.CustomDateFormat;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.TimeOfDayFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A formatter for date and time fields (with different {@link Field} types). Works only with date/time
 * {@link Field Fields}.
 */
public class DatePeriodFormatter
{

    private DateFormat dateFormat;

    /**
     * -1 and Integer.MIN_VALUE never match a real period or style, so the first call always builds
     * a format.
     */
    private int lastPeriod = -1;

    private String lastFieldName;

    private int lastStyle = Integer.MIN_VALUE;

    private boolean lastIsDate;

    private DocFormat lastDocFormat;

    private final Calendar calendar;

    private final FormatingProperties formatProperties;

    /**
     * Creates the formatter for the locale and time zone of the format settings.
     * 
     * @param formatProperties the format settings
     */
    public DatePeriodFormatter( FormatingProperties formatProperties )
    {
        // One calendar is shared by all formatting calls, so this class is not safe for concurrent
        // use.
        calendar = Calendar.getInstance( formatProperties.getTimeZone(), formatProperties.getLocale() );
        int firstDayOfWeek = formatProperties.getFirstDayOfWeek();
        if( firstDayOfWeek > 0 && firstDayOfWeek <= 7 )
        {
            calendar.setFirstDayOfWeek( firstDayOfWeek );
        }
        // With a minimum of 1 day, the week holding January 1 is always week 1 of the year.
        calendar.setMinimalDaysInFirstWeek( 1 );
        this.formatProperties = formatProperties;
    }

    /**
     * Formats a date value for a field and date period. The field must be a date/time field, e.g. a field with
     * {@link Field#getValueType()} 9, 15 or 10 (time). Before formatting the value will be adjusted to the related
     * date period. The method {@link #createFormat(int, int)} is used to create a proper format. But only when the
     * date period or the field have changed.
     * 
     * @param field the date/time field that defines value type and field name.
     * @param period the date/time period
     * @param val the display date/time value
     * @return the formatted value
     */
    public String formatDate( Field field, int period, Date val )
    {
        if( field == null )
        {
            throw new IllegalArgumentException( "Parameter 'field' is null" );
        }
        if( val == null )
        {
            return null;
        }
        // The format is rebuilt when the period or field name changes or another method replaced it;
        // a new value type under the same name keeps the old format.
        if( period != lastPeriod || !field.getName().equals( lastFieldName ) )
        {
            lastPeriod = period;
            lastFieldName = field.getName();
            dateFormat = createFormat( period, field.getValueType() );
            lastStyle = Integer.MIN_VALUE;
            lastDocFormat = null;
        }
        Date adjustedVal = adjustDate( period, val );
        return dateFormat.format( adjustedVal );
    }

    private Date adjustDate( int period, Date val )
    {
        // The value itself is not changed; the truncated time is read back from the shared
        // calendar.
        truncateDate( val, period );
        return calendar.getTime();
    }

    // Prepare DateFormat for the period.
    private DateFormat createFormat( int period, int fieldType )
    {
        checkPeriodType( fieldType, period );
        // Value type 10 is a time field, so the time styles are used instead of date-time styles.
        boolean isTime = fieldType == 10;
        DateFormat format;
        Locale locale = formatProperties.getLocale();
        switch( period )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                format = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            case 4:
            case 5:
            case 6:
                format = new SimpleDateFormat( "MMMM yyyy", locale );
                break;
            case 7:
                format = new SimpleDateFormat( "yyyy", locale );
                break;
            case 8:
                if( isTime )
                {
                    format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                }
                else
                {
                    format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
                }
                break;
            case 9:
            case 10:
                if( isTime )
                {
                    format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                }
                else
                {
                    format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
                }
                break;
            case 11:
                if( isTime )
                {
                    format = new SimpleDateFormat( "HH" );
                }
                else
                {
                    // The date pattern of the locale is reused and the hour is appended.
                    String pattern =
                        ( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) ).toPattern();
                    format = new SimpleDateFormat( pattern + " HH" );
                }
                break;
            default:
                throw new IllegalStateException( "Unsupported date/time period: " + period );
        }
        configureFormat( format );
        return format;
    }

    private void truncateDate( Date val, int period )
    {
        // The cases fall through, so a coarser period also clears all finer fields; period 7
        // resets month, day, hour, minute and second.
        calendar.setTime( val );
        switch( period )
        {
            case 7:
                calendar.set( Calendar.MONTH, 0 );
                //$FALL-THROUGH$

            case 4:
                calendar.set( Calendar.DAY_OF_MONTH, 1 );
                //$FALL-THROUGH$

            case 0:
                calendar.set( Calendar.HOUR_OF_DAY, 0 );
                //$FALL-THROUGH$

            case 10:
                calendar.set( Calendar.MINUTE, 0 );
                //$FALL-THROUGH$

            case 9:
                calendar.set( Calendar.SECOND, 0 );

                break;
            case 1:
                // Moves back to the first day of the week; for example Wednesday with weeks
                // starting on Monday moves back 2 days.
                calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );

                break;
            case 2:
                calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );
                // Even weeks move back one more week, so two-week periods always start on an odd
                // week.
                if( calendar.get( Calendar.WEEK_OF_YEAR ) % 2 == 0 )
                {
                    calendar.add( Calendar.DAY_OF_YEAR, -7 );
                }
                break;
            case 3:
                // Days 1 to 15 map to day 1, the rest to day 16.
                if( calendar.get( Calendar.DAY_OF_MONTH ) < 16 )
                {
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                }
                else
                {
                    calendar.set( Calendar.DAY_OF_MONTH, 16 );
                }
                break;
            case 5:
                // Months 0 to 11 map to quarter starts 0, 3, 6 and 9; for example month 7 maps to
                // 6.
                int month = calendar.get( Calendar.MONTH );
                if( month < 3 )
                {
                    calendar.set( Calendar.MONTH, 0 );
                }
                else if( month < 6 )
                {
                    calendar.set( Calendar.MONTH, 3 );
                }
                else if( month < 9 )
                {
                    calendar.set( Calendar.MONTH, 6 );
                }
                else
                {
                    calendar.set( Calendar.MONTH, 9 );
                }
                break;
            case 6:
                if( calendar.get( Calendar.MONTH ) < 6 )
                {
                    calendar.set( Calendar.MONTH, 0 );
                }
                else
                {
                    calendar.set( Calendar.MONTH, 6 );
                }
                break;
            case 11:
                // HOUR is the 12-hour field, so both the morning and afternoon halves keep their
                // AM or PM marker.
                if( calendar.get( Calendar.HOUR ) < 12 )
                {
                    calendar.set( Calendar.HOUR, 0 );
                }
                else
                {
                    calendar.set( Calendar.HOUR, 12 );
                }
                break;

        }
    }

    private void checkPeriodType( int fieldType, int period ) throws IllegalStateException
    {
        // Only value types 9, 15 and 10 are accepted.
        if( fieldType == 9 || fieldType == 15 || fieldType == 10 )
        {
            //ok
        }
        else
        {
            throw new IllegalStateException( "The group field has wrong value type." );
        }
        // Time fields only accept time periods 8 to 11.
        if( fieldType == 10 && isDatePeriod( period ) )
        {
            throw new IllegalDatePeriodException(
                "Date period " + period + " is unsupported for field " + "with value type Time." );
        }
    }

    /**
     * Checks whether the period is a date period or a time period.
     *
     * @param period the date/time period
     * @return true = date period; false = time period
     * @throws IllegalDatePeriodException if the period is unsupported
     */
    public static boolean isDatePeriod( int period )
    {
        switch( period )
        {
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
            default:
                throw new IllegalDatePeriodException( "Unsupported date/time period " + period );
        }

    }

    /**
     * Formats a date value with date style and date period. The used date or time format will be created if necessary.
     * If the value is a number it is used as milliseconds and formatted as date.
     * 
     * @param period the date period
     * @param style the system date style
     * @param isDate true to use a date format, false to use a time format
     * @param val the date value as Date or if from type Number in ms
     * @return the formated date
     * @throws IllegalStateException if the style is 2.
     */
    public String formatValue( int period, int style, boolean isDate, Object val )
    {
        // Style 2 is rejected because only system styles are handled here.
        if( style == 2 )
        {
            throw new IllegalStateException( "Wrong using - this method is for system stadard format only." );
        }
        if( val == null )
        {
            return "";
        }
        Date date = null;
        if( val instanceof Date )
        {
            date = (Date)val;
        }
        else if( val instanceof Number )
        {
            // milliseconds (i.e. from 1.1.1970)
            date = new Date( ( (Number)val ).longValue() );
        }
        else
        {
            throw new IllegalArgumentException( "Cannot format given Object as a Date" );
        }
        // only a period, system style or date/time kind has changed
        if( style != lastStyle || period != lastPeriod || isDate != lastIsDate )
        {
            if( isDate )
            {
                dateFormat = createStyledFormat( period, style );
            }
            else
            {
                dateFormat = createTimeFormat( period );
            }
            lastStyle = style;
            lastPeriod = period;
            lastIsDate = isDate;
            lastFieldName = null;
            lastDocFormat = null;
        }
        if( dateFormat != null )
        {
            Date adjustedVal = adjustDate( period, date );
            return dateFormat.format( adjustedVal );
        }
        return "";
    }

    /**
     * Returns the string for the given value. The date or time format will be determine by the {@code docFormat}.
     * 
     * @param period the date period
     * @param docFormat the date or time format to use
     * @param val the date value as Date or a Number in ms
     * @return the formated date
     * @throws IllegalArgumentException The {@code val} is not from type Date or Number.
     */
    public String formatWithDocFormat( int period, DocFormat docFormat, Object val )
    {
        if( val == null )
        {
            return "";
        }
        Date date = null;
        if( val instanceof Date )
        {
            date = (Date)val;
        }
        else if( val instanceof Number )
        {
            // milliseconds (i.e. from 1.1.1970)
            date = new Date( ( (Number)val ).longValue() );
        }
        else
        {
            throw new IllegalArgumentException( "Cannot format given Object as a Date" );
        }

        // The doc format is compared by equals, so an equal format reuses the cached one.
        if( dateFormat == null || !docFormat.equals( lastDocFormat ) )
        {
            if( docFormat instanceof DateDocFormat )
            {
                dateFormat = new CustomDateFormat(
                    (DateDocFormat)docFormat,
                    formatProperties.getLocale(),
                    FormatFactory.getZeroDigit( formatProperties.getLocale(), formatProperties.getNumeralLanguage() ) );
            }
            else if( docFormat instanceof TimeDocFormat )
            {
                dateFormat = new TimeOfDayFormat(
                    (TimeDocFormat)docFormat,
                    FormatFactory.getZeroDigit( formatProperties.getLocale(), formatProperties.getNumeralLanguage() ) );
            }
            lastDocFormat = docFormat;
            lastFieldName = null;
            lastStyle = Integer.MIN_VALUE;
        }
        if( dateFormat != null )
        {
            // The format is configured again on every call.
            configureFormat( dateFormat );

            Date adjustedVal = adjustDate( period, date );
            return dateFormat.format( adjustedVal );
        }
        return "";
    }

    private DateFormat createStyledFormat( int period, int style )
    {
        DateFormat format;
        Locale locale = formatProperties.getLocale();
        switch( period )
        {
            case 4:
            case 5:
            case 6:
                switch( style )
                {
                    case 0:
                        format = new SimpleDateFormat( "MMMM yyyy", locale );
                        break;
                    case 3:
                        format = new SimpleDateFormat( "MMM yyyy", locale );
                        break;
                    default:
                        // Any style other than 0 and 3 uses the short numeric month and year.
                        format = new SimpleDateFormat( "MM.yy", locale );
                        break;
                }
                break;
            case 7:
                switch( style )
                {
                    case 0:
                    case 3:
                        format = new SimpleDateFormat( "yyyy", locale );
                        break;
                    default:
                        format = new SimpleDateFormat( "yy", locale );
                        break;
                }
                break;
            default:
                format = DateFormat.getDateInstance( getDateStyle( style ), locale );
                break;
        }
        configureFormat( format );
        return format;
    }

    private DateFormat createTimeFormat( int period )
    {
        DateFormat format;
        Locale locale = formatProperties.getLocale();
        switch( period )
        {
            case 8:
                format = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                break;
            case 11:
                format = new SimpleDateFormat( "HH", locale );
                break;
            default:
                format = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                break;
        }
        configureFormat( format );
        return format;
    }

    private int getDateStyle( int formatStyle )
    {
        switch( formatStyle )
        {
            case 0:
                return DateFormat.LONG;
            case 3:
                return DateFormat.MEDIUM;
        }
        return DateFormat.SHORT;
    }

    private void configureFormat( DateFormat format )
    {
        // The first day of the week comes from FormulaCalendarUtil, not from the format settings.
        format.getCalendar().setFirstDayOfWeek( FormulaCalendarUtil.getFirstDayOfWeek() );
        format.setTimeZone( formatProperties.getTimeZone() );
        FormatFactory.setZeroDigit( format.getNumberFormat(), formatProperties.getLocale(), formatProperties.getNumeralLanguage() );
    }
}
