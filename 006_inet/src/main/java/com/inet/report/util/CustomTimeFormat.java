package com.inet.report.util;

import com.inet.report.renderer.doc.TimeFormat;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class that formats a date object into a time based string, according to a
 * {@link TimeFormat}.
 */
public class CustomTimeFormat extends DateFormat
{

    // cache time format options
    private final int timeBase;

    private final int amPmOrder;

    /**
     * These three are not final because normalizeTypes assigns them. They only ever hold 0, 1 or
     * 2.
     */
    private int hourType;

    private int minuteType;

    private int secondType;

    private final String hourMinuteSeparator;

    private final String minuteSecondSeparator;

    private final String amString;

    private final String pmString;

    // cache the padChar
    private final char padChar;

    /**
     * Constructor with the single format options and a pad character.
     *
     * @param timeBase 0 for a 12 hour clock
     * @param amPmOrder 0 = am/pm before the time, 1 = after the time
     * @param hourType 0 = two digits, 1 = as needed, other = not shown
     * @param minuteType 0 = two digits, 1 = as needed, other = not shown
     * @param secondType 0 = two digits, 1 = as needed, other = not shown
     * @param hourMinuteSeparator separator between hour and minute
     * @param minuteSecondSeparator separator between minute and second
     * @param amString text for am
     * @param pmString text for pm
     * @param padChar fill character
     */
    public CustomTimeFormat(int timeBase, int amPmOrder, int hourType, int minuteType, int secondType, String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString, char padChar)
    {
        // The inherited calendar field is reused by every format call, so one instance must not
        // format on several threads at once.
        this.calendar = new GregorianCalendar();
        this.timeBase = timeBase;
        this.amPmOrder = amPmOrder;
        this.hourMinuteSeparator = hourMinuteSeparator;
        this.minuteSecondSeparator = minuteSecondSeparator;
        this.amString = amString;
        this.pmString = pmString;
        this.padChar = padChar;
        normalizeTypes( hourType, minuteType, secondType );
    }

    /**
     * Constructor with the format definition and a pad character.
     *
     * @param timeFormat format definiton
     * @param padChar fill character
     */
    public CustomTimeFormat(TimeFormat timeFormat, char padChar)
    {
        this.calendar = new GregorianCalendar();
        this.timeBase = timeFormat.getTimeBase();
        this.amPmOrder = timeFormat.getAmPmOrder();
        this.hourMinuteSeparator = timeFormat.getHourMinuteSeparator();
        this.minuteSecondSeparator = timeFormat.getMinuteSecondSeparator();
        this.amString = timeFormat.getAmString();
        this.pmString = timeFormat.getPmString();
        this.padChar = padChar;
        normalizeTypes( timeFormat.getHourType(), timeFormat.getMinuteType(), timeFormat.getSecondType() );
    }

    // every type other than 0 or 1 becomes 2, which is not shown
    private void normalizeTypes(int hourType, int minuteType, int secondType)
    {
        switch( hourType )
        {
            case 0 :
            case 1 :
                this.hourType = hourType;
                break;
            default :
                this.hourType = 2;
                break;
        }
        switch( minuteType )
        {
            case 0 :
            case 1 :
                this.minuteType = minuteType;
                break;
            default :
                this.minuteType = 2;
                break;
        }
        switch( secondType )
        {
            case 0 :
            case 1 :
                this.secondType = secondType;
                break;
            default :
                this.secondType = 2;
                break;
        }
    }

    private StringBuffer formatTime( Calendar calendar, StringBuffer buffer )
    {
        // 12 hour clock with am/pm before the time
        if( timeBase == 0 && amPmOrder == 0 )
        {
            // AM/PM text is written only for a 12 hour clock (timeBase 0). An amPmOrder other than
            // 0 or 1 writes none.
            switch( calendar.get( Calendar.AM_PM ) )
            {
                case Calendar.AM :
                    buffer.append( amString );
                    break;
                case Calendar.PM :
                    buffer.append( pmString );
                    break;
            }
        }
        int hourValue;
        if( timeBase == 0 )
        {
            hourValue = calendar.get( Calendar.HOUR );
            // Calendar.HOUR runs 0-11, so midnight and noon show as 12, as in "12:30 AM".
            if( hourValue == 0 )
            {
                hourValue = 12;
            }
        }
        else
        {
            hourValue = calendar.get( Calendar.HOUR_OF_DAY );
        }
        // Type 2 writes no hour.
        switch( hourType )
        {
            case 0 :
                FormatFactory.appendDigits( buffer, hourValue, 2, padChar );
                break;
            case 1 :
                FormatFactory.appendDigits( buffer, hourValue, 0, padChar );
                break;
        }
        // The hour/minute separator needs a shown hour and something after it. With minutes
        // hidden, hour and second are joined by this separator, not minuteSecondSeparator.
        if( hourType < 2 && ( minuteType < 2 || secondType < 2 ) )
        {
            buffer.append( hourMinuteSeparator );
        }
        switch( minuteType )
        {
            case 0 :
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.MINUTE ), 2, padChar );
                break;
            case 1 :
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.MINUTE ), 0, padChar );
                break;
        }
        // Both minute and second must be shown for this separator.
        if( minuteType < 2 && secondType < 2 )
        {
            buffer.append( minuteSecondSeparator );
        }
        switch( secondType )
        {
            case 0 :
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.SECOND ), 2, padChar );
                break;
            case 1 :
                FormatFactory.appendDigits( buffer, calendar.get( Calendar.SECOND ), 0, padChar );
                break;
        }
        // 12 hour clock with am/pm after the time
        if( timeBase == 0 && amPmOrder == 1 )
        {
            switch( calendar.get( Calendar.AM_PM ) )
            {
                case Calendar.AM :
                    buffer.append( amString );
                    break;
                case Calendar.PM :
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
    public StringBuffer format( Date date, StringBuffer out, FieldPosition fieldPosition )
    {
        try
        {
            // Any exception is written into the output in parentheses instead of being thrown.
            calendar.setTime( date );
            return formatTime( calendar, out );
        }
        catch( Exception e )
        {
            return out.append( "(" + e + ")" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        throw new UnsupportedOperationException();
    }
}
