package com.inet.report.util;

import com.inet.report.renderer.doc.DateValueFormat;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 *  Custom date helper format.
 */
public class CustomDateFormat extends DateFormat
{
    private static final long serialVersionUID = -4487872665294830475L;
    
    private static final FieldPosition FIELD_POSITION = new FieldPosition(0);

    private final int dateOrder;

    private final int yearType;

    private final int monthType;

    private final int dayType;

    private final int dayOfWeekType;

    private final String datePrefix;

    private final String dateFirstSeparator;

    private final String dateSecondSeparator;

    private final String dateSufix;

    private final String weekSep;

    private final int dayOfWeekPosition;

    private final int dayOfWeekEnclosure;
    
    private final Locale locale;
    
    private final char zeroDigit;

    /**
     * @param dateOrder
     * @param yearType
     * @param monthType
     * @param dayType
     * @param dayOfWeekType
     * @param dayOfWeekUse
     * @param padZero
     * @param datePrefix
     * @param dateFirstSeparator
     * @param dateSecondSeparator
     * @param dateSufix
     * @param weekSep
     * @param dayOfWeekPosition
     * @param dayOfWeekEnclosure
     * @param locale the locale which is used for the formatting
     * @param zeroDigit the digit which represents the zero
     */
    public CustomDateFormat( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, int dayOfWeekUse,
            int padZero, String datePrefix, String dateFirstSeparator, String dateSecondSeparator, String dateSufix,
            String weekSep, int dayOfWeekPosition, int dayOfWeekEnclosure, Locale locale, char zeroDigit )
    {
    	// DateFormat.format relies on the inherited calendar field, which must be set before any
    	// format call.
    	this.calendar = new GregorianCalendar();
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.datePrefix = datePrefix;
        this.dateFirstSeparator = dateFirstSeparator;
        this.dateSecondSeparator = dateSecondSeparator;
        this.dateSufix = dateSufix;
        this.weekSep = weekSep;
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
        this.locale = locale;
        this.zeroDigit = zeroDigit;
    }
    
    /**
     * @param format 
     * @param locale the locale which is used for the formatting
     * @param zeroDigit the digit which represents the zero
     */
    public CustomDateFormat( DateValueFormat format, Locale locale, char zeroDigit )
    {
    	this.calendar = new GregorianCalendar();
        this.dateOrder = format.getDateOrder();
        this.yearType = format.getYearType();
        this.monthType = format.getMonthType();
        this.dayType = format.getDayType();
        this.dayOfWeekType = format.getDayOfWeekType();
        this.datePrefix = format.getDatePrefixSeparator();
        this.dateFirstSeparator = format.getDateFirstSeparator();
        this.dateSecondSeparator = format.getDateSecondSeparator();
        this.dateSufix = format.getDateSuffixSeparator();
        this.weekSep = format.getDayOfWeekSeparator();
        this.dayOfWeekPosition = format.getDayOfWeekPosition();
        this.dayOfWeekEnclosure = format.getDayOfWeekEnclosure();
        this.locale = locale;
        this.zeroDigit = zeroDigit;
    }
    
    /**
     * Format the year
     * 
     * @param calendar Calendar to print
     * @param sb the StringBuffer to append
     * @return StringBuffer
     */
    private StringBuffer appendYear( Calendar calendar, StringBuffer sb )
    {
        switch( yearType )
        {
            case 0:
                // With exactly 2 digits the year is shortened, e.g. 2024 gives "24"; with 4 it is
                // padded with the given zero digit.
                FormatFactory.appendIntExactDigitsFillWithZero( sb, calendar.get( Calendar.YEAR ), 2, zeroDigit ); // YY
                break;
            case 1:
                FormatFactory.appendIntExactDigitsFillWithZero( sb, calendar.get( Calendar.YEAR ), 4, zeroDigit ); // YYYY
                break;
        }
        return sb;
    }

    /**
     * Format the month.
     * 
     * @param calendar Calendar to print
     * @param sb the StringBuffer to append
     * @return StringBuffer
     */
    private StringBuffer appendMonth( Calendar calendar, StringBuffer sb )
    {
        switch( monthType )
        {
            case 0:
                // Calendar.MONTH is zero based, so 1 is added: December (11) prints as 12. Width 0
                // means no padding.
                FormatFactory.appendIntExactDigitsFillWithZero( sb, calendar.get( Calendar.MONTH ) + 1, 0, zeroDigit ); // M
                break;
            case 1:
                FormatFactory.appendIntExactDigitsFillWithZero( sb, calendar.get( Calendar.MONTH ) + 1, 2, zeroDigit ); // MM
                break;
            case 2:
                // A new SimpleDateFormat is built per call, so shared pattern state is never
                // touched; the shared FIELD_POSITION is only passed, not read.
                new SimpleDateFormat( "MMM", locale ).format( calendar.getTime(), sb, FIELD_POSITION ); // MMM
                break;
            case 3:
                new SimpleDateFormat( "MMMM", locale ).format( calendar.getTime(), sb, FIELD_POSITION );// MMMM
                break;
        }
        return sb;
    }

    /**
     * Format the day.
     * 
     * @param calendar Calendar to print
     * @param sb the StringBuffer to append
     * @return StringBuffer
     */
    private StringBuffer appendDay( Calendar calendar, StringBuffer sb )
    {
        switch( dayType )
        {
            case 0:
                FormatFactory.appendIntExactDigitsFillWithZero( sb, calendar.get( Calendar.DAY_OF_MONTH ), 0, zeroDigit ); // D
                break;
            case 1:
                FormatFactory.appendIntExactDigitsFillWithZero( sb, calendar.get( Calendar.DAY_OF_MONTH ), 2, zeroDigit ); // DD
                break;
        }
        return sb;
    }

    /**
     * Format the day of week.
     * 
     * @param calendar Calendar to print
     * @param sb the StringBuffer to append
     * @param appendSeparator boolean
     * @return StringBuffer
     */
    private StringBuffer appendWeekDay( Calendar calendar, StringBuffer sb, boolean appendSeparator )
    {
        if( dayOfWeekType > 1 )
        {
            return sb;
        }
        // As a suffix the separator goes before the weekday; as a prefix (appendSeparator false)
        // it goes after it, so it always sits between weekday and date.
        if (appendSeparator )
        {
        	sb.append( weekSep );
        }
        // Enclosure 3 and 4 both use square brackets; any other value writes no enclosure. The
        // closing switch below must stay in step with this one.
        switch( dayOfWeekEnclosure )
	    {
	        case 1:
	            sb.append( '(' );
	            break;
	        case 2:
	            sb.append( '<' );
	            break;
	        case 3:
	        case 4:
	            sb.append( '[' );
	            break;
	    }
        switch( dayOfWeekType )
        {
            case 0:
                new SimpleDateFormat( "EE", locale ).format( calendar.getTime(), sb, FIELD_POSITION ); // EE
                break;
            case 1:
                new SimpleDateFormat( "EEEE", locale ).format( calendar.getTime(), sb, FIELD_POSITION ); // EEEE
                break;
        }
	    switch( dayOfWeekEnclosure )
	    {
	        case 1:
	            sb.append( ')' );
	            break;
	        case 2:
	            sb.append( '>' );
	            break;
	        case 3:
	        case 4:
	            sb.append( ']' );
	            break;
	    }
	    if (!appendSeparator )
	    {
	    	sb.append( weekSep );
	    }
        return sb;
    }

    /**
     * Format the calendar
     * 
     * @param calendar Calendar to print
     * @param to the StringBuffer to append
     * @return StringBuffer
     */
    private StringBuffer format( Calendar calendar, StringBuffer to )
    {
        // the weekday prefix
        if( dayOfWeekPosition == 0 )
        {
            appendWeekDay( calendar, to, false );
        }
        // the prefix before the date (often empty)
        to.append( datePrefix );
        // year, month or day in the first position
        switch( dateOrder )
        {
            // A part is written only if its type is in range, and a separator only if a later part
            // follows, so leaving out year or month never leaves a dangling separator.
            case 0: // Y/M/D
                if( (yearType == 0) || (yearType == 1) )
                {  // YY or YYYY
                    appendYear( calendar, to );
                    if( (monthType >= 0 && monthType <= 3) || (dayType == 0) || (dayType == 1) )
                    {
                        to.append( dateFirstSeparator );
                    }
                }
                if( (monthType >= 0) && (monthType <= 3) )
                { // 0 (5), 1 (12) MM, 2 Dez, 3 Dezember
                    appendMonth( calendar, to );
                    if( (dayType == 0) || (dayType == 1) )
                    {
                        to.append( dateSecondSeparator );
                    }
                }
                appendDay( calendar, to );
                break;
            case 1: // D/M/Y
                if( (dayType == 0) || (dayType == 1) ) // D or DD
                {
                    appendDay( calendar, to );
                    if( ((monthType >= 0) && (monthType <= 3)) || (yearType == 0) || (yearType == 1) )
                    {
                        to.append( dateFirstSeparator );
                    }
                }
                if( (monthType >= 0) && (monthType <= 3) )
                { // 0 (5), 1 (12) MM, 2 Dez, 3 Dezember
                    appendMonth( calendar, to );
                    if( (yearType == 0) || (yearType == 1) )
                    { // YY or YYYY
                        to.append( dateSecondSeparator );
                    }
                }
                appendYear( calendar, to );
                break;
            case 2: // M/D/Y
                if( (monthType >= 0) && (monthType <= 3) )
                { // 0 (5), 1 (12) MM, 2 Dez, 3 Dezember
                    appendMonth( calendar, to );
                    if( (dayType == 0) || (dayType == 1) || (yearType == 0) || (yearType == 1) )
                    { // D/DD or YY or YYYY
                        to.append( dateFirstSeparator );
                    }
                }
                if( (dayType == 0) || (dayType == 1) )
                { // D/DD
                    appendDay( calendar, to );
                    if( (yearType == 0) || (yearType == 1) )
                    {  // YY or YYYY
                        to.append( dateSecondSeparator );
                    }
                }
                appendYear( calendar, to );
                break;
            // Unlike the other orders, month and year are written with no type check and with the
            // second separator; an unknown dateOrder writes no date parts at all.
            case 3: // M/Y
                appendMonth( calendar, to );
                to.append( dateSecondSeparator  );
               	appendYear( calendar, to );
            break;
        }
        // append the suffix (often empty)
        to.append( dateSufix );
        // the weekday sufix
        if( dayOfWeekPosition == 1 )
        {
            appendWeekDay( calendar, to, true );
        }
        return to;
    }

    @Override
    public StringBuffer format( Date date, StringBuffer to, FieldPosition fieldPosition )
    {
        try
        {
            // The inherited calendar field is set here, so one instance must not format from
            // several threads at once.
            calendar.setTime( date );
            return format( calendar, to );
        }
        catch( Exception ex )
        {
            // Any failure is written into the output as text instead of being thrown, so the
            // caller always gets a buffer back.
            return to.append( "(" + ex + ")" );
        }
    }

    @Override
    public Date parse( String str, ParsePosition parsePosition )
    {
        throw new UnsupportedOperationException();
    }
}
