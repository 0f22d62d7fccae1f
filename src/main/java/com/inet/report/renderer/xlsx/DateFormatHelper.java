/*
 * Turns date, time and date-time format descriptors into xlsx number-format ids, and converts Date
 * values to serial day numbers. Each getXxxFormatId method either picks a fixed built-in id or
 * builds a format code, registers it in the StyleTable under a newly allocated id, and caches the
 * id keyed by the descriptor object. Format codes come from buildDateFormatCode and
 * buildTimeFormatCode, which replace unusable separators and then call buildDateFormatString. That
 * method dispatches to the date or time pattern builder and may prepend a locale prefix for Arabic
 * locales. Both converters share one lazily created GMT calendar and are synchronized on the class
 * for that reason.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility to create format string for date, time and date time values.
 */
class DateFormatHelper
{

    /**
     * Created lazily by getUtcCalendar and changed on every conversion; only the two
     * class-synchronized converters use it, so conversions do not interleave on it.
     */
    private static Calendar utcCalendar;

    /**
     * Returns the number-format id for a date descriptor, building and registering a new format
     * code only when no fixed id applies.
     */
    static int getDateFormatId( DateValueFormat dateFormat, StyleTable styleCache )
    {
        int fId = 0;
        // A null descriptor yields id 0 and is not cached.
        if( dateFormat == null )
        {
            return fId;
        }
        // The cache is keyed by the descriptor object; -1 means no id has been stored for it yet.
        fId = styleCache.findStyleKey( dateFormat );
        if( fId != -1 )
        {
            return fId;
        }

        int r = 0;
        boolean newFormat = true;
        String format = "";
        // Types 1 and 3 reuse fixed id 14 with no new format entry, and types 0 and 2 set a format
        // code. Any other type leaves the code empty, which falls back to 14 below.
        switch( dateFormat.getDateFormatType() )
        {
            case 0:
                // Date: Wednesday, January 30, 2008
                format = "[$-F800]dddd\\,\\ mmmm\\ dd\\,\\ yyyy";
                break;
            case 1:
                r = 14;
                newFormat = false;
                break;
            case 2:
                format = buildDateFormatCode( dateFormat, styleCache );
                break;
            case 3:
                r = 14;
                newFormat = false;
                break;
            default:
                break;
        }
        if( newFormat )
        {
            // A null or blank code, for example from an unknown type or a builder returning null,
            // falls back to 14. Otherwise a fresh id is allocated and the code is registered under
            // it.
            if( format == null || format.trim().length() == 0 )
            {
                r = 14;
            }
            else
            {
                r = styleCache.allocNumFmtId();
                styleCache.addNumberFormat( r, format );
            }
        }
        // The id is stored even when it is a fixed one, so a repeated call with the same
        // descriptor returns at the lookup above.
        styleCache.putStyleKey( dateFormat, r );
        return r;
    }

    static int getTimeFormatId( TimeValueFormat timeFormat, StyleTable styleCache )
    {
        int fId = 0;
        if( timeFormat == null )
        {
            return fId;
        }
        fId = styleCache.findStyleKey( timeFormat );
        if( fId != -1 )
        {
            return fId;
        }

        int r = 0;
        boolean newFormat = true;
        String format = "";
        // Type 1 maps to fixed id 20 and type 3 to fixed id 21. Type 0 uses a literal code and
        // type 2 a built one, and any other type ends with a blank code and id 21.
        switch( timeFormat.getTimeFormatType() )
        {
            case 0:
                format = "[$-F400]h:mm:ss\\ AM/PM";
                break;
            case 1:
                r = 20;
                newFormat = false;
                break;
            case 3:
                r = 21;
                newFormat = false;
                break;
            case 2:
                format = buildTimeFormatCode( timeFormat, styleCache );
                break;
            default:
                break;
        }

        if( newFormat )
        {
            if( format == null || format.trim().length() == 0 )
            {
                r = 21;
            }
            else
            {
                r = styleCache.allocNumFmtId();
                styleCache.addNumberFormat( r, format );
            }
        }
        styleCache.putStyleKey( timeFormat, r );
        return r;
    }

    /**
     * Produce a format for DateTime values.
     * 
     * @param dtFormat a not null format for date and time objects
     * @param dateFormat A format for date objects
     * @param timeFormat A format for time objects
     * @param styleCache The style cache for font an style information
     * @return the format id
     */
    static int getDateTimeFormatId( DateTimeValueFormat dtFormat,
                                    DateValueFormat dateFormat, TimeValueFormat timeFormat, StyleTable styleCache )
    {
        int r = 0;
        boolean newFormat = true;
        String format = "";
        // Order 0 writes the date before the time and order 1 the time before the date. Orders 2
        // and 3 delegate to the date-only or time-only method. For any other order the code stays
        // empty and id 22 is used.
        switch( dtFormat.getDateTimeOrder() )
        {
            case 0:
                switch( dateFormat.getDateFormatType() )
                {
                    case 0:
                        format = "dddd\\,\\ dd\\.mmmm\\ yyyy\\ \\ hh:mm:ss";
                        break;
                    // Date types 1 and 3 map to fixed id 22 whatever the time format is; any date
                    // type other than 0 to 3 leaves the code blank and also ends at 22.
                    case 1:
                        r = 22;
                        newFormat = false;
                        break;
                    case 3:
                        r = 22;
                        newFormat = false;
                        break;
                    case 2:
                        String dateString = buildDateFormatCode( dateFormat, styleCache );
                        String divider = dtFormat.getDateTimeSeparator();

                        // escape the separator for the xlsx format code
                        if( divider.contains( " " ) && divider.trim().isEmpty() )
                        {
                            divider = "\\ ";
                        }
                        else if( divider.contains( "?" ) )
                        {
                            divider = "\\?";
                        }
                        else if( divider.contains( "%" ) )
                        {
                            divider = "\\%";
                        }

                        String timeString = buildTimeFormatCode( timeFormat, styleCache );
                        // The three pieces are joined without further quoting, so the divider must
                        // already be escaped as above.
                        format = dateString + divider + timeString;

                        break;
                    default:
                        break;
                }

                break;
            case 1:
                switch( dateFormat.getDateFormatType() )
                {
                    case 0:
                        format = "hh:mm:ss\\ \\ dddd\\,\\ dd\\.mmmm\\ yyyy";
                        break;
                    case 1:
                        r = 22;
                        newFormat = false;
                        break;
                    case 3:
                        r = 22;
                        newFormat = false;
                        break;
                    case 2:
                        String timeString = buildTimeFormatCode( timeFormat, styleCache );
                        String dateString = buildDateFormatCode( dateFormat, styleCache );
                        // In time-first order the descriptor's separator is not read; an escaped
                        // space always sits between time and date.
                        String divider = "\\ ";

                        format = timeString + divider + dateString;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // These early returns skip the caching under dtFormat below; the id is cached
                // under the date or time descriptor instead.
                return getDateFormatId( dateFormat, styleCache );
            case 3:
                return getTimeFormatId( timeFormat, styleCache );
        }
        // A blank or null combined code falls back to fixed id 22.
        if( newFormat )
        {
            if( format == null || format.trim().length() == 0 )
            {
                r = 22;
            }
            else
            {
                r = styleCache.allocNumFmtId();
                styleCache.addNumberFormat( r, format );
            }
        }

        // The id is cached under the date-time descriptor, so a later lookup by that object finds
        // it.
        styleCache.putStyleKey( dtFormat, r );
        return r;
    }

    private static String buildDateFormatCode( DateValueFormat df, StyleTable styleCache )
    {
        if( df == null )
        {
            return null;
        }

        int calendarType = df.getDateCalendarType();
        int eraType = df.getDateEraType();
        int dateOrder = df.getDateOrder();
        int yearType = df.getYearType();
        int monthType = df.getMonthType();
        int dayType = df.getDayType();
        int dayOfWeekType = df.getDayOfWeekType();
        String datePrefixSeperator = df.getDatePrefixSeparator();
        String firstSeperator = df.getDateFirstSeparator();
        String secondSeperator = df.getDateSecondSeparator();
        String dateSuffixSeperator = df.getDateSuffixSeparator();
        String dayOfWeekSeperator = df.getDayOfWeekSeparator();
        int dayOfWeekPosition = df.getDayOfWeekPosition();
        int dayOfWeekEnclosure = df.getDayOfWeekEnclosure();
        // calendarType and eraType are not processed

        String[] separators = { datePrefixSeperator, firstSeperator, secondSeperator, dateSuffixSeperator, dayOfWeekSeperator };
        // The array order (prefix, first, second, suffix, day-of-week) must match both
        // StyleTable.dateSeparators and the indices buildDatePattern reads. A separator holding
        // ')' or ';' is swapped for the default at the same index.
        replaceInvalidSeparators( separators, true );

        // dateType 2 selects the date builder, so the time arguments that follow have no effect on
        // this path.
        String formatString = buildDateFormatString( //
                                                     dateOrder, yearType, monthType, dayType, dayOfWeekType, //
                                                     separators, dayOfWeekPosition, dayOfWeekEnclosure, //
                                                     2, //
                                                     1, 2, 2, 2, null, null, 1, getArabicLocaleFlag( styleCache ) );

        return formatString;
    }

    private static String buildDateFormatString( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, //
                                                 String[] separators, int dayOfWeekPosition, int dayOfWeekEnclosure, //
                                                 int dateType, //
                                                 int timeBase, int hourType, int minuteType, int secondType, String[] timeSeparators, //
                                                 String[] amPmStrings, int amPmOrder, int localeFlag )
    {
        StringBuilder format = null;
        // dateType 2 builds a date pattern and 3 a time pattern; any other value returns null,
        // which the id methods turn into a fixed fallback id.
        switch( dateType )
        {
            case 2:
                format = buildDatePattern( dateOrder, yearType, monthType, dayType, dayOfWeekType, //
                                           separators, dayOfWeekPosition, dayOfWeekEnclosure );
                break;
            case 3:
                format = buildTimePattern( timeBase, hourType, minuteType, secondType, timeSeparators, amPmStrings, amPmOrder );
                break;
            default:
                break;
        }
        if( format == null )
        {
            return null;
        }

        String formatString = format.toString();

        // -1 means no prefix and flag 1 prepends StyleTable.localeFormatPrefixes[1]; any other
        // flag prepends nothing.
        if( localeFlag != -1 )
        {
            String prefix = "";
            switch( localeFlag )
            {
                case 1:
                    prefix = StyleTable.localeFormatPrefixes[1];
                    break;
                default:
                    break;
            }
            formatString = prefix + formatString;
        }

        return formatString;
    }

    private static StringBuilder buildDatePattern( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, //
                                                   String[] separators, int dayOfWeekPosition, int dayOfWeekEnclosure )
    {
        StringBuilder sbDay = new StringBuilder();
        StringBuilder sbMonth = new StringBuilder();
        StringBuilder sbYear = new StringBuilder();
        StringBuilder format = new StringBuilder();
        StringBuilder formatSuffix = new StringBuilder();
        // Each part type maps to a run of letters. The "none" types (day 2, month 4, year 2) leave
        // the run empty, so that part and its leading separator are dropped later. Unknown types
        // fall back to two letters and are logged.
        switch( dayType )
        {
            case 0:
                sbDay.append( 'd' );
                break;
            case 1:
                sbDay.append( 'd' ).append( 'd' );
                break;
            case 2:
                break;
            default:
                sbDay.append( 'd' ).append( 'd' );
                BaseUtils.info( "day type not defined: " + dayType );
                break;
        }

        switch( monthType )
        {
            case 0:
                sbMonth.append( 'm' );
                break;
            case 1:
                sbMonth.append( 'm' ).append( 'm' );
                break;
            case 2:
                sbMonth.append( 'm' ).append( 'm' ).append( 'm' );
                break;
            case 3:
                sbMonth.append( 'm' ).append( 'm' ).append( 'm' ).append( 'm' );
                break;
            case 4:
                break;
            default:
                sbMonth.append( 'm' ).append( 'm' );
                BaseUtils.info( "month type not defined: " + monthType );
        }

        switch( yearType )
        {
            case 0:
                sbYear.append( 'y' ).append( 'y' );
                break;
            case 1:
                sbYear.append( 'y' ).append( 'y' ).append( 'y' ).append( 'y' );
                break;
            case 2:
                break;
            default:
                sbYear.append( 'y' ).append( 'y' );
                BaseUtils.info( "year type not defined:" + yearType );
                break;
        }

        String beg = "";
        String end = "";
        // Enclosure 3 uses escaped brackets, because a plain bracket opens a bracketed section in
        // a format code.
        switch( dayOfWeekEnclosure )
        {
            case 1:
                beg = "(";
                end = ")";
                break;
            case 2:
                beg = "<";
                end = ">";
                break;
            case 3:
                beg = "\\[";
                end = "\\]";
                break;
            default:
                beg = "";
                end = "";
                break;

        }

        // The suffix starts with the suffix separator. Separators are wrapped in double quotes so
        // they appear as literal text in the format code.
        appendSeparator( formatSuffix, '"' + separators[3] + '"' );

        // Weekday types 0 and 1 write ddd and dddd, wrapped in the enclosure. Position 1 puts the
        // weekday after the date, preceded by separator 4; any other position puts it first,
        // followed by separator 4. Other weekday types add no weekday.
        switch( dayOfWeekType )
        {
            case 0:
                switch( dayOfWeekPosition )
                {
                    case 1:
                        appendSeparator( formatSuffix, '"' + separators[4] + '"' );
                        formatSuffix.append( beg ).append( "ddd" ).append( end );
                        break;
                    default:
                        format.append( beg ).append( "ddd" ).append( end );
                        appendSeparator( format, '"' + separators[4] + '"' );
                        break;

                }
                break;
            case 1:
                switch( dayOfWeekPosition )
                {
                    case 1:
                        appendSeparator( formatSuffix, '"' + separators[4] + '"' );
                        formatSuffix.append( beg ).append( "dddd" ).append( end );
                        break;
                    default:
                        format.append( beg ).append( "dddd" ).append( end );
                        appendSeparator( format, '"' + separators[4] + '"' );
                        break;
                }
                break;
        }

        // The prefix separator comes after a leading weekday and before the first date part.
        appendSeparator( format, '"' + separators[0] + '"' );

        StringBuilder[] fStrings = new StringBuilder[3];
        // Order 1 is day-month-year, 2 is month-day-year and 0 is year-month-day; an unknown order
        // is logged and uses day-month-year.
        switch( dateOrder )
        {
            case 1:
                fStrings[0] = sbDay;
                fStrings[1] = sbMonth;
                fStrings[2] = sbYear;
                break;
            case 2:
                fStrings[0] = sbMonth;
                fStrings[1] = sbDay;
                fStrings[2] = sbYear;
                break;
            case 0:
                fStrings[0] = sbYear;
                fStrings[1] = sbMonth;
                fStrings[2] = sbDay;
                break;
            default:
                BaseUtils.info( "date order not defined: " + dateOrder );
                fStrings[0] = sbDay;
                fStrings[1] = sbMonth;
                fStrings[2] = sbYear;
        }

        // previous holds the index of the last written part plus one, so separators[1] goes before
        // the second written part and separators[2] before the third. Example: order 1 with dd,
        // mm, yyyy, separators "", "/", "/", "", "" and no weekday gives an empty quoted literal,
        // dd, a quoted slash, mm, a quoted slash, yyyy, and an empty quoted suffix. If the day run
        // is empty, mm is written first and yyyy still gets separators[2].
        int previous = -1;
        for( int i = 0; i < fStrings.length; i++ )
        {
            if( fStrings[i].length() > 0 )
            {
                if( previous != -1 )
                {
                    appendSeparator( format, '"' + separators[previous] + '"' );
                }
                format.append( fStrings[i] );
                previous = i + 1;
            }
        }

        // When the pattern ends in d and the suffix starts with d, a space keeps the two runs
        // apart.
        if( format != null && formatSuffix != null && format.length() > 0 && formatSuffix.length() > 0 )
        {
            if( 'd' == format.charAt( format.length() - 1 ) && 'd' == formatSuffix.charAt( 0 ) )
            {
                format.append( ' ' );
            }
        }

        format.append( formatSuffix );

        return format;
    }

    private static String buildTimeFormatCode( TimeValueFormat tf, StyleTable styleCache )
    {
        if( tf == null )
        {
            return null;
        }

        String[] amPmStrings = null;
        amPmStrings = new String[2];

        amPmStrings[0] = tf.getAmString();
        amPmStrings[1] = tf.getPmString();

        int timeBase = tf.getTimeBase();
        int amPmOrder = tf.getAmPmOrder();
        int hourType = tf.getHourType();
        int minuteType = tf.getMinuteType();
        int secondType = tf.getSecondType();

        // Index 0 is a fixed space, and indices 1 and 2 are the hour-minute and minute-second
        // separators read by buildTimePattern. A separator holding ')' or ';' is replaced from
        // StyleTable.timeSeparators.
        String[] timeSeparators = new String[3];
        timeSeparators[0] = " ";
        timeSeparators[1] = tf.getHourMinuteSeparator();
        timeSeparators[2] = tf.getMinuteSecondSeparator();

        replaceInvalidSeparators( timeSeparators, false );
        // Every separator except ':' gets a leading backslash so it is taken literally; for
        // example '.' becomes backslash-dot. Index 0 is not escaped.
        for( int i = 1; i < 3; i++ )
        {
            if( !":".equals( timeSeparators[i] ) )
            {
                timeSeparators[i] = "\\" + timeSeparators[i];
            }
        }

        // dateType 3 selects the time builder, so only the arguments after it shape the result.
        String formatString = buildDateFormatString( 1, 2, 4, 2,
                                                     2, //
                                                     null, 1, 0, //
                                                     3, //
                                                     timeBase, hourType, minuteType, secondType, timeSeparators, amPmStrings, amPmOrder, getArabicLocaleFlag( styleCache ) );

        return formatString;
    }

    private static StringBuilder buildTimePattern( int timeBase, int hourType, int minuteType, int secondType, String[] timeSeparators, String[] amPmStrings,
                                                   int amPmOrder )
    {
        // Hour type 0 writes hh, 1 writes h, and any other value omits the hour. separatorNeeded
        // records whether a part has already been written, so separators only go between parts.
        StringBuilder formatString = new StringBuilder();
        boolean separatorNeeded = false;

        /*
         * at hour
         */
        switch( hourType )
        {
            case 0:
                formatString.append( "hh" );
                separatorNeeded = true;
                break;
            case 1:
                formatString.append( "h" );
                separatorNeeded = true;
                break;
        }

        /*
         * at minute
         */

        switch( minuteType )
        {
            // Minutes get the hour-minute separator only after an hour. Without an hour they open
            // the string and mark that later parts need a separator.
            case 0:
                if( separatorNeeded )
                {
                    formatString.append( timeSeparators[1] );
                }
                else
                {
                    separatorNeeded = true;
                }
                formatString.append( "mm" );
                break;
            case 1:
                if( separatorNeeded )
                {
                    formatString.append( timeSeparators[1] );
                }
                else
                {
                    separatorNeeded = true;
                }
                formatString.append( "m" );
                break;
        }

        /*
         * at second
         */
        switch( secondType )
        {
            // Seconds are preceded by the minute-second separator whenever an hour or a minute was
            // written.
            case 0:
                if( separatorNeeded )
                {
                    formatString.append( timeSeparators[2] );
                }
                formatString.append( "ss" );
                break;
            case 1:
                if( separatorNeeded )
                {
                    formatString.append( timeSeparators[2] );
                }
                formatString.append( "s" );
                break;
        }

        /*
         * for AM/PM add
         */

        if( timeBase == 0 )
        {
            // Only time base 0 adds an AM/PM marker, placed after the time for order 1 and before
            // it otherwise. Example: hour 1, minute 0 and second 0 with ':' separators give
            // h:mm:ss, which becomes h:mm:ss AM/PM with base 0 and order 1.
            if( amPmOrder == 1 )
            {
                formatString.append( " AM/PM" );
            }
            else
            {
                formatString = new StringBuilder( "AM/PM " ).append( formatString );
            }
        }

        return formatString;
    }

    /**
     * Exchanges all separators that contain a ')' or ';' for a default separator.
     * 
     * @param separators the separators which we want to use and test.
     * @param forDate flag for separator for date or time format
     */
    private static void replaceInvalidSeparators( String[] separators, boolean forDate )
    {
        // The original string is scanned to its end even after a replacement. The default is taken
        // at the same index, so each default list must be at least as long as the array passed in.
        for( int i = 0; i < separators.length; i++ )
        {
            String str = separators[i];
            if( str != null )
            {
                for( int k = 0; k < str.length(); k++ )
                {
                    char c = str.charAt( k );
                    switch( c )
                    {
                        case ')':
                        case ';':
                            if( forDate )
                            {
                                // use the list of date separators
                                separators[i] = StyleTable.dateSeparators[i];
                            }
                            else
                            {
                                // use the list of time separators
                                separators[i] = StyleTable.timeSeparators[i];
                            }
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "Date-time separators with character " + c + " can not be used" + //
                                        "; instead the character " + separators[i] + " is applied" );
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static int getArabicLocaleFlag( StyleTable styleCache )
    {
        int flag = -1;
        Locale defaultLocale = styleCache.getLocale();
        // Only the language is compared, so every Arabic locale variant yields flag 1; all other
        // locales give -1 and no prefix.
        if( "ar".equals( defaultLocale.getLanguage() ) )
        {
            flag = 1;
        }

        return flag;
    }

    private static void appendSeparator( StringBuilder sb, String separator )
    {
        // Only an exact "/" gets a backslash in front; the quoted text callers pass is appended
        // unchanged.
        if( "/".equals( separator ) )
        {
            sb.append( '\\' );
        }
        sb.append( separator );
    }

    /**
     * convert a Date object to an excel serial number
     * 
     * @param date the date or timestamp object to be converted
     * @return excel serial number
     */
    static synchronized double toExcelDateTime( Date date )
    {
        // The wall-clock fields are read in the JVM default time zone and then set on the GMT
        // calendar, so the serial number reflects the local date and time with no zone offset.
        Calendar calDefault = Calendar.getInstance();
        calDefault.setTimeInMillis( date.getTime() );
        int year = calDefault.get( Calendar.YEAR );
        int month = calDefault.get( Calendar.MONTH );
        int day = calDefault.get( Calendar.DATE );
        int hours = calDefault.get( Calendar.HOUR_OF_DAY );
        int minutes = calDefault.get( Calendar.MINUTE );
        int seconds = calDefault.get( Calendar.SECOND );

        Calendar cal = getUtcCalendar();
        cal.set( year, month, day, hours, minutes, seconds );
        // Milliseconds come from a Timestamp's nanoseconds and are 0 for a plain Date. Setting
        // them every time also overwrites what an earlier call left on the shared calendar.
        if( date instanceof Timestamp )
        {
            int nanos = ( (Timestamp)date ).getNanos();
            cal.set( Calendar.MILLISECOND, nanos / 1000000 );
        }
        else
        {
            cal.set( Calendar.MILLISECOND, 0 );
        }
        
        // milliseconds from the Excel epoch 1899-12-30 to 1970-01-01
        final long excelEpoch = 2209161600000L;
        // Example: local 1970-01-01 12:00:00 is 43,200,000 ms on the GMT calendar; adding
        // 2,209,161,600,000 and dividing by 86,400,000 gives 25569.5.
        final double dayInMillis = 24 * 60 * 60 * 1000;
        return ( cal.getTime().getTime() + excelEpoch ) / dayInMillis;
    }

    /**
     * Convert a Date or Time to an excel serial number
     * 
     * @param date the date or time object to be converted
     * @return excel serial number
     */
    static synchronized double toExcelTime( Date date )
    {
        Calendar calDefault = Calendar.getInstance();
        calDefault.setTimeInMillis( date.getTime() );
        int hours = calDefault.get( Calendar.HOUR_OF_DAY );
        int minutes = calDefault.get( Calendar.MINUTE );
        int seconds = calDefault.get( Calendar.SECOND );

        Calendar cal = getUtcCalendar();
        // The date is pinned to the GMT epoch, so the result is only the fraction of a day; for
        // example, 18:00:00 gives 64,800,000 / 86,400,000 = 0.75.
        cal.set( 1970, 0, 1, hours, minutes, seconds );
        if( date instanceof Timestamp )
        {
            int nanos = ( (Timestamp)date ).getNanos();
            cal.set( Calendar.MILLISECOND, nanos / 1000000 );
        }
        else
        {
            cal.set( Calendar.MILLISECOND, 0 );
        }
        final  double dayInMillis = 24 * 60 * 60 * 1000;
        return ( cal.getTime().getTime() ) / dayInMillis;
    }

    /**
     * get the UTC calendar object
     * 
     * @return the GMT calendar object
     */
    private static Calendar getUtcCalendar()
    {
        // The calendar is created on first use; both callers hold the class lock, so creation and
        // use never run concurrently.
        if( utcCalendar == null )
        {
            utcCalendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        }
        return utcCalendar;
    }

    
    
}
