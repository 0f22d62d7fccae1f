package com.inet.report.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class CustomTimeFormat extends DateFormat
{
    /**
     * Only hourStyle 0 prints the am/pm texts.
     */
    private final int hourStyle;// 0 12 hours, otherwise 24 hours

    private final int amPmPlacement; // 0 before, 1 after

    // leading 0 (0), no leading 0 (1) or not displayed (2)
    private final int hourDisplay;

    private final int minuteDisplay;

    private final int secondDisplay;

    private final String hourSeparator; // separator between hour and minute

    private final String minuteSeparator; // separator between minute and second

    private final String amText; // text for 12 hours mode before 12, could be empty

    private final String pmText; // text for 12 hours mode after 12

    private final char digitChar; // the char of zero digit to use in this output

    // the calendar instance use for formatting
    private final Calendar calendar = new GregorianCalendar();

    public CustomTimeFormat( int hourStyle0, int amPmPlacement0, int hourDisplay0, int minuteDisplay0,
            int secondDisplay0, String hourSeparator0, String minuteSeparator0, String amText0, String pmText0,
            char digitChar )
    {
        super();
        hourStyle = hourStyle0;
        amPmPlacement = amPmPlacement0;

        hourSeparator = hourSeparator0;
        minuteSeparator = minuteSeparator0;

        amText = amText0;
        pmText = pmText0;

        this.digitChar = digitChar;

        // Display values other than 0 and 1 fall back to 2, which hides that field.
        switch( hourDisplay0 )
        {
            case 0:
                hourDisplay = hourDisplay0;
                break;
            case 1:
                hourDisplay = hourDisplay0;
                break;
            default:
                hourDisplay = 2;
                break;
        }
        switch( minuteDisplay0 )
        {
            case 0:
                minuteDisplay = minuteDisplay0;
                break;
            case 1:
                minuteDisplay = minuteDisplay0;
                break;
            default:
                minuteDisplay = 2;
                break;
        }
        switch( secondDisplay0 )
        {
            case 0:
                secondDisplay = secondDisplay0;
                break;
            case 1:
                secondDisplay = secondDisplay0;
                break;
            default:
                secondDisplay = 2;
                break;
        }
    }

    /**
     * Formatting of the time with a calendar without a given date but a time.
     * 
     * @param cal the calendar with a set time
     * @param buffer the buffer to add the formatted data to
     * @return the buffer
     */
    private StringBuffer formatTime( Calendar cal, StringBuffer buffer )
    {
        // Each am/pm text is printed only in 12-hour style and only at its placement: 0 before the
        // time, 1 after it.
        int hours;

        // am/pm text before the time
        if( hourStyle == 0 && amPmPlacement == 0 )
        {
            // check which day part
            switch( cal.get( Calendar.AM_PM ) )
            {
                case Calendar.AM:
                    buffer.append( amText );
                    break;
                case Calendar.PM:
                    buffer.append( pmText );
                    break;
            }
        }

        // calculate the hour, if 12Style, convert 0 to 12
        hours = ( hourStyle == 0 ) ? ( cal.get( Calendar.HOUR ) == 0 ? 12 : cal.get( Calendar.HOUR ) ) : cal
                .get( Calendar.HOUR_OF_DAY );

        // print the hour
        switch( hourDisplay )
        {
            case 0: // leading zero
                FormatFactory.appendPadded( buffer, hours, 2, digitChar );
                break;
            case 1: // no leading zero
                FormatFactory.appendPadded( buffer, hours, 0, digitChar );
                break;
        }

        // print first separator between hour and minute
        // but only if the hour and the minute or second are displayed
        if( hourDisplay < 2 && ( minuteDisplay < 2 || secondDisplay < 2 ) )
        {
            buffer.append( hourSeparator );
        }

        // print the minutes
        switch( minuteDisplay )
        {
            case 0:
                FormatFactory.appendPadded( buffer, cal.get( Calendar.MINUTE ), 2, digitChar );
                break;
            case 1:
                FormatFactory.appendPadded( buffer, cal.get( Calendar.MINUTE ), 0, digitChar );
                break;
        }

        // print the second separator if minutes and seconds are displayed
        if( minuteDisplay < 2 && secondDisplay < 2 )
        {
            buffer.append( minuteSeparator );
        }

        // print the seconds
        switch( secondDisplay )
        {
            case 0:
                FormatFactory.appendPadded( buffer, cal.get( Calendar.SECOND ), 2, digitChar );
                break;
            case 1:
                FormatFactory.appendPadded( buffer, cal.get( Calendar.SECOND ), 0, digitChar );
                break;
        }

        // am/pm text after the time
        if( hourStyle == 0 && amPmPlacement == 1 )
        {
            switch( cal.get( Calendar.AM_PM ) )
            {
                case Calendar.AM:
                    buffer.append( amText );
                    break;
                case Calendar.PM:
                    buffer.append( pmText );
                    break;
            }
        }
        return buffer;
    }

    /**
     * 
     * @see java.text.DateFormat#format(java.util.Date,java.lang.StringBuffer,java.text.FieldPosition)
     */
    @Override
    public StringBuffer format( Date date, StringBuffer sb, FieldPosition field )
    {
        try
        {
            // set the time into calendar
            calendar.setTime( date );
            return formatTime( calendar, sb );
        }
        catch( Exception ex )
        {
            // Formatting errors are written into the output as "(exception)" instead of being
            // thrown.
            return sb.append( "(" + ex + ")" );
        }
    }

    /**
     * This format does not support parsing
     * 
     * @param source not used
     * @return nothing
     * @throws UnsupportedOperationException
     */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        throw new UnsupportedOperationException();
    }

}
