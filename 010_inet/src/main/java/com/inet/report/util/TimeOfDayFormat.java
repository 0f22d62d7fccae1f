/*
 * Formats only the time-of-day part of a Date. Hours, minutes and seconds are each shown with two
 * digits, with one digit, or not at all, and are joined by configurable separators. On a 12-hour
 * clock an AM/PM string can go before or after them. Both constructors copy the settings and then
 * pass the three field types through setFieldTypes. format loads the date into the inherited
 * calendar, and appendTime reads that calendar to write the fields in a fixed order, so one
 * instance carries state between those two steps. Parsing is not supported and always throws.
 */
package com.inet.report.util;

import com.inet.report.renderer.doc.TimeFormatProperties;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Time format class. The purpose of this DateFormat is to create a Time-Only format that is generic enough to be used as the time
 * part in any DateTime format.
 */
public class TimeOfDayFormat extends DateFormat {

    private final int timeBase;
    private final int amPmOrder;
    private int hourType;
    private int minuteType;
    private int secondType;
    private final String hourMinuteSeparator;
    private final String minuteSecondSeparator;
    private final String amString;
    private final String pmString;
    private final char padChar;

    /**
     * Creates simple time format
     * 
     * @param timeBase 0 for a 12 hour clock, else 24 hours
     * @param amPmOrder 0 to put the AM/PM string first, 1 to put it last
     * @param hourType 0 two digits, 1 one digit, else none
     * @param minuteType 0 two digits, 1 one digit, else none
     * @param secondType 0 two digits, 1 one digit, else none
     * @param hourMinuteSeparator
     * @param minuteSecondSeparator
     * @param amString
     * @param pmString
     * @param padChar character to pad two-digit fields
     */
    public TimeOfDayFormat( int timeBase, int amPmOrder, int hourType, int minuteType, int secondType, String hourMinuteSeparator,
                            String minuteSecondSeparator, String amString, String pmString, char padChar ) {
        // The inherited DateFormat calendar has to exist before any format call, because format
        // writes each date into it. A no-argument GregorianCalendar uses the default time zone and
        // locale.
        this.calendar = new GregorianCalendar();
        this.timeBase = timeBase;
        this.amPmOrder = amPmOrder;
        // type computed within function
        this.hourMinuteSeparator = hourMinuteSeparator;
        this.minuteSecondSeparator = minuteSecondSeparator;
        this.amString = amString;
        this.pmString = pmString;
        this.padChar = padChar;
        // setFieldTypes runs last and is the only place the three type fields get their values,
        // which is why those fields are not final.
        setFieldTypes( hourType, minuteType, secondType );
    }

    /**
     * Takes every setting except the pad character from properties and applies the same coercion
     * of field types.
     */
    public TimeOfDayFormat( TimeFormatProperties properties, char padChar ) {
        this.calendar = new GregorianCalendar();
        this.timeBase = properties.getTimeBase();
        this.amPmOrder = properties.getAmPmOrder();
        // type computed within function
        this.hourMinuteSeparator = properties.getHourMinuteSeparator();
        this.minuteSecondSeparator = properties.getMinuteSecondSeparator();
        this.amString = properties.getAmString();
        this.pmString = properties.getPmString();
        this.padChar = padChar;
        setFieldTypes( properties.getHourType(), properties.getMinuteType(), properties.getSecondType() );
    }

    /**
     * @param hourType
     * @param minuteType
     * @param secondType
     */
    private void setFieldTypes( int hourType, int minuteType, int secondType ) {
        // coerce weird field types
        switch( hourType ) {
            // Only 0 and 1 are kept. Any other value, such as 5 or -1, becomes 2, so appendTime
            // can use "< 2" to test whether a field is shown.
            case 0:
            case 1:
                this.hourType = hourType;
                break;
            default:
                this.hourType = 2; // "none"
                break;
        }
        switch( minuteType ) {
            case 0:
            case 1:
                this.minuteType = minuteType;
                break;
            default:
                this.minuteType = 2; // "none"
                break;
        }
        switch( secondType ) {
            case 0:
            case 1:
                this.secondType = secondType;
                break;
            default:
                this.secondType = 2; // "none"
                break;
        }
    }

    private StringBuffer appendTime( Calendar calendar, StringBuffer buffer ) {
        // The AM/PM string appears only on a 12-hour clock, and only when amPmOrder is 0 (first)
        // or 1 (last); any other amPmOrder value shows no AM/PM at all. No separator is added
        // after it here.
        if( timeBase == 0 && amPmOrder == 0 ) {
            switch( calendar.get( Calendar.AM_PM ) ) {
                case Calendar.AM:
                    buffer.append( amString );
                    break;
                case Calendar.PM:
                    buffer.append( pmString );
                    break;
            }
        }
        // On a 12-hour clock Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. For example,
        // 00:30 gives 12 and 13:05 gives 1. On a 24-hour clock HOUR_OF_DAY is used as is.
        int value = ( timeBase == 0 ? ( calendar.get( Calendar.HOUR ) == 0 ? 12 : calendar.get( Calendar.HOUR ) ) : calendar.get( Calendar.HOUR_OF_DAY ) );
        switch( hourType ) {
            case 0:
                FormatFactory.appendDigits( buffer, value, 2, padChar );
                break;
            case 1:
                FormatFactory.appendDigits( buffer, value, 0, padChar );
                break;
            default:
                break;
        }
        // The separator is written only when the hour is shown and something follows it. If
        // minutes are hidden but seconds are shown, this separator joins the hour directly to the
        // seconds.
        if( hourType < 2 && ( minuteType < 2 || secondType < 2 ) ) {
            buffer.append( hourMinuteSeparator );
        }
        switch( minuteType ) {
            case 0:
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.MINUTE ), 2, padChar );
                break;
            case 1:
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.MINUTE ), 0, padChar );
                break;
            default:
                break;
        }
        // This separator needs both minutes and seconds to be shown. Seconds alone, with the hour
        // and minutes hidden, get no separator at all.
        if( minuteType < 2 && secondType < 2 ) {
            buffer.append( minuteSecondSeparator );
        }
        switch( secondType ) {
            case 0:
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.SECOND ), 2, padChar );
                break;
            case 1:
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.SECOND ), 0, padChar );
                break;
            default:
                break;
        }
        // The trailing AM/PM string follows the last field with nothing between them, so any space
        // has to be part of amString or pmString.
        if( timeBase == 0 && amPmOrder == 1 ) {
            switch( calendar.get( Calendar.AM_PM ) ) {
                case Calendar.AM:
                    buffer.append( amString );
                    break;
                case Calendar.PM:
                    buffer.append( pmString );
                    break;
            }
        }
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format( Date date, StringBuffer buf, FieldPosition pos ) {
        try {
            this.calendar.setTime( date );
            return appendTime( calendar, buf );
        } catch( Exception e ) {
            // Any exception becomes text in parentheses instead of being thrown. Output that
            // appendTime already wrote into buf before the failure stays there.
            return buf.append( "(" + e + ")" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date parse( String source, ParsePosition pos ) {
        throw new UnsupportedOperationException();
    }

}
