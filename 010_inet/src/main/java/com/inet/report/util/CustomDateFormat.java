package com.inet.report.util;

import com.inet.report.renderer.doc.DateFormatSettings;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class is responsible to format a complete date.
 *
 */
public class CustomDateFormat extends DateFormat
{
    /**
     * Passed only because SimpleDateFormat.format requires one; the field positions it reports are
     * never read.
     */
    private static final FieldPosition zeroPosition = new FieldPosition( 0 );

    /**
     * Native order of day, month and year fields
     */
    private final int dateOrder;

    /**
     * 
     * The types for year,
     */
    private final int yearType;

    /**
     * 
     * The types for month.
     */
    private final int monthType;

    /**
     * The types for the day.
     */
    private final int dayType;

    /**
     * The types for the day of week.
     */
    private final int dayOfWeekType;

    /**
     * The prefix separator.
     */
    private final String datePrefixSeparator;

    /**
     * The first separator.
     */
    private final String dateFirstSeparator;

    /**
     * The second separator.
     */
    private final String dateSecondSeparator;

    /**
     * The last separator.
     */
    private final String dateSuffixSeparator;

    /**
     * The separator for the day of week.
     */
    private final String dayOfWeekSeparator;

    /**
     * The position of the day of week.
     */
    private final int dayOfWeekPosition;

    /**
     * The enclosure for the day of week.
     */
    private final int dayOfWeekEnclosure;

    /**
     * The pad char.
     */
    private final char padChar;

    /**
     * the locale
     */
    private final Locale locale;

    /**
     * Create a date format.
     * 
     * @param dateOrder the order for year month and day
     * @param yearType 0:YY, 1:YYYY
     * @param monthType 0:M,1:MM,2:MMM,3:MMMM e.g.:1,01,Jan,January
     * @param dayType 0:D or 1:DD
     * @param dayOfWeekType 0:ddd, 1:dddd or 2:disabled
     * @param dayOfWeekPosition not used
     * @param dayOfWeekEnclosure not used
     * @param datePrefixSeparator a special separator for the start
     * @param dateFirstSeparator the first separator e.g. the '/' in dd/mm/yy
     * @param dateSecondSeparator the second separator if not null e.g. the second '/' in dd/mm/yy if the first separator was null
     * @param dateSuffixSeparator a special separator for the end
     * @param dayOfWeekSeparator a separator for the end part of a day of week string.
     * @param dayOfWeekNameStandard the position of the day of week, 0:before, 1:after
     * @param dayOfWeekTime the enclosure of the day of week, 0:none, 1:(), 2:&lt;&gt;, 3 or 4:[]
     * @param locale the locale
     * @param padChar the char to fill digit fields
     */
    public CustomDateFormat( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, int dayOfWeekPosition,
            int dayOfWeekEnclosure, String datePrefixSeparator, String dateFirstSeparator, String dateSecondSeparator, String dateSuffixSeparator,
            String dayOfWeekSeparator, int dayOfWeekNameStandard, int dayOfWeekTime, Locale locale, char padChar )
    {
        // DateFormat.format uses the inherited calendar field, so each constructor must set it
        // before format runs.
        calendar = new GregorianCalendar();
        this.dateOrder = dateOrder;
        this.yearType = yearType;
        this.monthType = monthType;
        this.dayType = dayType;
        this.dayOfWeekType = dayOfWeekType;
        this.datePrefixSeparator = datePrefixSeparator;
        this.dateFirstSeparator = dateFirstSeparator;
        this.dateSecondSeparator = dateSecondSeparator;
        this.dateSuffixSeparator = dateSuffixSeparator;
        this.dayOfWeekSeparator = dayOfWeekSeparator;
        // dayOfWeekNameStandard is stored as the day-of-week position and dayOfWeekTime as the
        // enclosure.
        this.dayOfWeekPosition = dayOfWeekNameStandard;
        this.dayOfWeekEnclosure = dayOfWeekTime;
        this.locale = locale;
        this.padChar = padChar;
    }

    /**
     * Instantiates a new date format, given the specified date format settings
     * 
     * @param dateFormatSettings the settings for the date parts
     * @param locale the locale
     * @param padChar the char to fill digit fields
     */
    public CustomDateFormat( DateFormatSettings dateFormatSettings, Locale locale, char padChar )
    {
        calendar = new GregorianCalendar();
        dateOrder = dateFormatSettings.getDateOrder();
        yearType = dateFormatSettings.getYearType();
        monthType = dateFormatSettings.getMonthType();
        dayType = dateFormatSettings.getDayType();
        dayOfWeekType = dateFormatSettings.getDayOfWeekType();
        datePrefixSeparator = dateFormatSettings.getDatePrefixSeparator();
        dateFirstSeparator = dateFormatSettings.getDateFirstSeparator();
        dateSecondSeparator = dateFormatSettings.getDateSecondSeparator();
        dateSuffixSeparator = dateFormatSettings.getDateSuffixSeparator();
        dayOfWeekSeparator = dateFormatSettings.getDayOfWeekSeparator();
        dayOfWeekPosition = dateFormatSettings.getDayOfWeekPosition();
        dayOfWeekEnclosure = dateFormatSettings.getDayOfWeekEnclosure();
        this.locale = locale;
        this.padChar = padChar;
    }

    /**
     * Append the year.
     * 
     * @param cal the calender.
     * @param text the buffer to append to
     * @return string buffer.
     */
    private StringBuffer appendYear( Calendar cal, StringBuffer text )
    {
        switch( yearType )
        {
            case 0:
                FormatFactory.appendDigits( text, cal.get( Calendar.YEAR ), 2, padChar );
                break;
            case 1:
                FormatFactory.appendDigits( text, cal.get( Calendar.YEAR ), 4, padChar );
                break;
            // Any other yearType appends nothing, and no separator is written for it in
            // appendDate.
            default:
                break;
        }

        return text;
    }

    /**
     * Append the month.
     * 
     * @param cal the calender.
     * @param text the buffer to append to
     * @return string buffer.
     */
    private StringBuffer appendMonth( Calendar cal, StringBuffer text )
    {
        switch( monthType )
        {
            case 0:
                // Calendar.MONTH is zero-based, hence +1: January gives 1.
                FormatFactory.appendDigits( text, cal.get( Calendar.MONTH ) + 1, 0, padChar );
                break;
            case 1:
                FormatFactory.appendDigits( text, cal.get( Calendar.MONTH ) + 1, 2, padChar );
                break;
            case 2:
                // Name types depend on the locale; for example, March in an English locale gives
                // "Mar" or "March".
                new SimpleDateFormat( "MMM", locale ).format( cal.getTime(), text, zeroPosition );
                break;
            case 3:
                new SimpleDateFormat( "MMMM", locale ).format( cal.getTime(), text, zeroPosition );
                break;
            default:
                break;
        }

        return text;
    }

    /**
     * Append the day.
     * 
     * @param cal the calender.
     * @param text the buffer to append to
     * @return string buffer.
     */
    private StringBuffer appendDay( Calendar cal, StringBuffer text )
    {
        switch( dayType )
        {
            case 0:
                FormatFactory.appendDigits( text, cal.get( Calendar.DAY_OF_MONTH ), 0, padChar );
                break;
            case 1:
                FormatFactory.appendDigits( text, cal.get( Calendar.DAY_OF_MONTH ), 2, padChar );
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Append the day of week.
     * 
     * @param cal the calender.
     * @param text the buffer to append to
     * @param atEndPosition if true than the given text will get a leading separator.
     * @return string buffer.
     */
    private StringBuffer appendDayOfWeek( Calendar cal, StringBuffer text, boolean atEndPosition )
    {
        // A type of 2 or more suppresses the whole part, including separator and enclosure. A
        // negative type still writes the separator and enclosure but no name.
        if( dayOfWeekType > 1 )
        {
            return text;
        }
        // The separator always sits between the name and the date. With ", " the result is "Mon,
        // date" before the date or "date, Mon" after it.
        if( atEndPosition )
        {
            text.append( dayOfWeekSeparator );
        }
        // Enclosure 0 or any unlisted value adds nothing; 3 and 4 both give square brackets.
        switch( dayOfWeekEnclosure )
        {
            case 1:
                text.append( '(' );
                break;
            case 2:
                text.append( '<' );
                break;
            case 3:
            case 4:
                text.append( '[' );
                break;
        }
        switch( dayOfWeekType )
        {
            case 0:
                new SimpleDateFormat( "EE", locale ).format( cal.getTime(), text, zeroPosition );
                break;
            case 1:
                new SimpleDateFormat( "EEEE", locale ).format( cal.getTime(), text, zeroPosition );
                break;
            default:
                break;

        }
        switch( dayOfWeekEnclosure )
        {
            case 1:
                text.append( ')' );
                break;
            case 2:
                text.append( '>' );
                break;
            case 3:
            case 4:
                text.append( ']' );
                break;
        }
        if( !atEndPosition )
        {
            text.append( dayOfWeekSeparator );
        }
        return text;
    }

    /**
     * put Date to String
     * 
     * @param cal Date cal
     * @param text StringBuffer
     * @return String
     */
    private StringBuffer appendDate( Calendar cal, StringBuffer text )
    {
        // Position 0 puts the day of week before the prefix separator and 1 puts it after the
        // suffix separator. Any other value leaves it out.
        if( dayOfWeekPosition == 0 )
        {
            appendDayOfWeek( cal, text, false );
        }
        // first
        text.append( datePrefixSeparator );
        // A separator is written only when a part follows it. For example, order 2 with monthType
        // 2, dayType 2, yearType 1, first separator " " and an English locale gives "Mar 2024",
        // and the second separator is unused.
        switch( dateOrder )
        {
            case 0: // year first
                if( yearType == 0 || yearType == 1 )
                {
                    appendYear( cal, text );
                    if( monthType >= 0 && monthType <= 3 || dayType == 0 || dayType == 1 )
                    {
                        text.append( dateFirstSeparator );
                    }
                }
                if( monthType >= 0 && monthType <= 3 )
                {
                    appendMonth( cal, text );
                    if( dayType == 0 || dayType == 1 )
                    {
                        text.append( dateSecondSeparator );
                    }
                }
                // Appended unconditionally; a disabled dayType makes appendDay add nothing. The
                // same holds for appendYear in orders 1 and 2.
                appendDay( cal, text );
                break;
            case 1: // day first
                if( dayType == 0 || dayType == 1 )
                {
                    appendDay( cal, text );
                    if( monthType >= 0 && monthType <= 3 || yearType == 0 || yearType == 1 )
                    {
                        text.append( dateFirstSeparator );
                    }
                }
                if( monthType >= 0 && monthType <= 3 )
                {
                    appendMonth( cal, text );
                    if( yearType == 0 || yearType == 1 )
                    {
                        text.append( dateSecondSeparator );
                    }
                }
                appendYear( cal, text );
                break;
            case 2: // month first
                if( monthType >= 0 && monthType <= 3 )
                {
                    appendMonth( cal, text );
                    if( dayType == 0 || dayType == 1 || yearType == 0 || yearType == 1 )
                    {
                        text.append( dateFirstSeparator );
                    }
                }
                if( dayType == 0 || dayType == 1 )
                {
                    appendDay( cal, text );
                    if( yearType == 0 || yearType == 1 )
                    {
                        text.append( dateSecondSeparator );
                    }
                }
                appendYear( cal, text );
                break;
            case 3: // month and year only
                // This order ignores the day and the first separator, and always writes the second
                // separator, even if month or year is disabled.
                appendMonth( cal, text );
                text.append( dateSecondSeparator );
                appendYear( cal, text );
                break;
            // Any other order writes only the prefix, the suffix and the day of week.
            default:
                break;
        }

        // last
        text.append( dateSuffixSeparator );

        if( dayOfWeekPosition == 1 )
        {
            appendDayOfWeek( cal, text, true );
        }
        return text;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
    {
        // An error, such as a null date, is appended as "(" + exception + ")" instead of thrown.
        // The fieldPosition argument is ignored.
        try
        {
            calendar.setTime( date );
            return appendDate( calendar, toAppendTo );
        }
        catch( Exception e )
        {
            return toAppendTo.append( "(" + e + ")" );
        }
    }

    /**
     * Unsupported operation
     *
     * @param source the string
     * @param pos the ParsePosition. The calling method must ensure that pos is not null. The index in pos will not updated!
     * @return not supported.
     */
    @Override
    public Date parse( String source, ParsePosition pos )
    {
        // DateFormat.parse(String) and parseObject delegate here, so they throw as well.
        throw new UnsupportedOperationException();
    }

}
