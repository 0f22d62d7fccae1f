/*
 * Formats the time of day of a Date from fixed settings: a 12 or 24 hour clock, an AM/PM string
 * before or after the time, hour, minute and second each as two digits, one digit or left out,
 * custom separators and a replacement zero digit. The constructors store the settings and
 * normalize the three part types. format(Date, ...) loads the date into the inherited calendar and
 * passes it to the private format(Calendar, StringBuffer), which appends the parts in order.
 * Parsing is not supported.
 */
package com.inet.report.util;

import com.inet.report.renderer.doc.TimeValueFormat;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * DateFormat for custom time format
 */
public class CustomTimeFormat extends DateFormat{

    // NEVER MODIFY OR DELETE THIS, CHANGING THIS PROPERTY MEANS CREATING A NEW VERSION UID FOR THIS CLASS!
    private static final long serialVersionUID = 7295596310681162129L;

    // 0 = 12 hour clock with AM/PM, otherwise 24 hour clock
    private final int timeBase;
    //0 = AM/PM before, 1 = AM/PM after
    private final int amPmOrder;
    // 0 = two digits, 1 = one digit, 2 = none
    private int hourType;
    // 0 = MM, 1 = M, 2 = none
    private int minuteType;
    // 0 = SS, 1 = S, 2 = none
    private int secondType;
    private final String hourMinuteSeparator;
    private final String minuteSecondSeparator;
    private final String amString;
    private final String pmString;
    /**
     * Digits are written as zeroDigit plus the digit value, so this must be the first of ten
     * consecutive digit characters.
     */
    private final char zeroDigit;


    public CustomTimeFormat( int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
            String hourMinuteSeparator, String minuteSecondSeparator, String amString, String pmString, char zeroDigit )
    {
        // The inherited calendar field is set here because format(Date, ...) calls setTime on it.
        calendar = new GregorianCalendar();
        this.timeBase = timeBase;
        this.amPmOrder = amPmOrder;
        this.hourMinuteSeparator = hourMinuteSeparator;
        this.minuteSecondSeparator = minuteSecondSeparator;
        this.amString = amString;
        this.pmString = pmString;
        this.zeroDigit = zeroDigit;
        setHourMinuteSecondType(hourType, minuteType, secondType);
    }

    /**
     * @param format the time format settings
     * @param zeroDigit digit which will be used as replacement for zero
     */
    public CustomTimeFormat( TimeValueFormat format, char zeroDigit ) {
        calendar = new GregorianCalendar();
        this.timeBase = format.getTimeBase();
        this.amPmOrder = format.getAmPmOrder();
        this.hourMinuteSeparator = format.getHourMinuteSeparator();
        this.minuteSecondSeparator = format.getMinuteSecondSeparator();
        this.amString = format.getAmString();
        this.pmString = format.getPmString();
        this.zeroDigit = zeroDigit;
        setHourMinuteSecondType(format.getHourType(), format.getMinuteType(), format.getSecondType());
    }

    /**
     * Any type other than 0 or 1 (for example -1 or 5) is stored as 2, so format can treat every
     * value below 2 as a shown part.
     */
    private void setHourMinuteSecondType( int hourType, int minuteType, int secondType ) {
        switch( hourType ) {
            case 0:
            case 1:
                this.hourType = hourType;
                break;
            default:
                this.hourType = 2;
        }
        switch( minuteType ) {
            case 0:
            case 1:
                this.minuteType = minuteType;
                break;
            default:
                this.minuteType = 2;
        }
        switch( secondType ) {
            case 0:
            case 1:
                this.secondType = secondType;
                break;
            default:
                this.secondType = 2;
        }        
    }

    private StringBuffer format( Calendar calendar, StringBuffer toAppendTo )
    {
        // The AM/PM string is only written on a 12 hour clock; an amPmOrder other than 0 or 1
        // writes no marker at all. The strings are appended as they are, with no added space.
        if( timeBase == 0 && amPmOrder == 0 ) {
            switch( calendar.get( Calendar.AM_PM ) ) {
                case Calendar.AM:
                    toAppendTo.append( amString );
                    break;
                case Calendar.PM:
                    toAppendTo.append( pmString );
                    break;
            }
        }
        // Calendar.HOUR runs 0 to 11, so 0 becomes 12: 00:30 gives 12 and 13:05 gives 1. The 24
        // hour clock uses HOUR_OF_DAY, 0 to 23.
        int hour = timeBase == 0 ? ( calendar.get( Calendar.HOUR ) == 0 ? 12 : calendar.get( Calendar.HOUR ) ) : calendar.get( Calendar.HOUR_OF_DAY );
        switch( hourType ) {
            case 0:
                // Width 2 pads with the zero digit, so 7 becomes "07".
                FormatFactory.appendIntExactDigitsFillWithZero( toAppendTo, hour, 2, zeroDigit );
                break;
            case 1:
                // A width of 0 writes the number's own digit count, so 7 stays "7" and 12 stays
                // "12".
                FormatFactory.appendIntExactDigitsFillWithZero( toAppendTo, hour, 0, zeroDigit );
                break;
        }
        // The separator goes after the hour only when another part follows. With minutes left out,
        // hour 7 and second 5 give "07", the hour-minute separator, then "05".
        if( hourType < 2 && ( minuteType < 2 || secondType < 2 ) ) {
            toAppendTo.append( hourMinuteSeparator );
        }
        switch( minuteType ) {
            case 0:
                FormatFactory.appendIntExactDigitsFillWithZero( toAppendTo, calendar.get( Calendar.MINUTE ), 2, zeroDigit );
                break;
            case 1:
                FormatFactory.appendIntExactDigitsFillWithZero( toAppendTo, calendar.get( Calendar.MINUTE ), 0, zeroDigit );
                break;
        }
        // This separator needs both minutes and seconds, so it is skipped in the case without
        // minutes.
        if( minuteType < 2 && secondType < 2 ) {
            toAppendTo.append( minuteSecondSeparator );
        }
        switch( secondType ) {
            case 0:
                FormatFactory.appendIntExactDigitsFillWithZero( toAppendTo, calendar.get( Calendar.SECOND ), 2, zeroDigit );
                break;
            case 1:
                FormatFactory.appendIntExactDigitsFillWithZero( toAppendTo, calendar.get( Calendar.SECOND ), 0, zeroDigit );
                break;
        }
        if( timeBase == 0 && amPmOrder == 1 ) {
            switch( calendar.get( Calendar.AM_PM ) ) {
                case Calendar.AM:
                    toAppendTo.append( amString );
                    break;
                case Calendar.PM:
                    toAppendTo.append( pmString );
                    break;
            }
        }
        return toAppendTo;
    }

    /**
     * fieldPosition is ignored. Any exception, such as the NullPointerException from a null date,
     * is appended as text in parentheses instead of being thrown.
     */
    @Override
    public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        try {
            calendar.setTime( date );
            return format( calendar, toAppendTo );
        } catch( Exception e ) {
            return toAppendTo.append( "(" + e + ")" );
        }
    }

    @Override
    public Date parse( String source, ParsePosition pos )
    {
        // This format only writes; every parse call throws.
        throw new UnsupportedOperationException();
    }
}
