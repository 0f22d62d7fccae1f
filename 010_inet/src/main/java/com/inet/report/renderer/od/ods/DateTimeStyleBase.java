/*
 * Converts a DateFormat or TimeFormat into an ordered list of NumberPattern tokens and then writes
 * those tokens as ODF number elements. buildDateParts and buildTimeParts each return a new list. A
 * subclass can join the two lists and pass the result to writeParts. Each token either names one
 * ODF date/time field with a short or long style, or is type 1020, which carries literal text such
 * as a separator. The builders decide order and separators, and writeParts only maps each token to
 * its element, so the two must agree on the token numbers.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormat;
import com.inet.report.renderer.doc.TimeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared formatting support for ODF date and time styles.
 */
abstract class DateTimeStyleBase extends StyleBase
{

    DateTimeStyleBase( OdsXmlWriter writer, String name, Locale locale )
    {
        super( writer, name, locale );
    }

    /**
     * Builds the time tokens in the order AM/PM (when leading), hour, separator, minute,
     * separator, second, AM/PM (when trailing). Example: time base 0, AM/PM order 1, hour type 1,
     * minute type 0, second type 2 and separator ":" give 1001, 1020 ":", 1004, 1007. writeParts
     * turns these into short hours, ":", long minutes and am-pm.
     */
    protected List<NumberPattern.Token> buildTimeParts( TimeFormat tf )
    {
        List<NumberPattern.Token> parts = new ArrayList<NumberPattern.Token>();
        boolean hasAmPm = tf.getTimeBase() == 0; // 0 = 12h
        // The AM/PM marker appears only for the 12h base, and only once. Order 0 puts it first
        // here, order 1 puts it last at the end of the method. Any other order value drops it.
        if( hasAmPm && tf.getAmPmOrder() == 0 )
        {
            parts.add( new NumberPattern.Token( 1007 ) );
        }
        NumberPattern.Token hour = null;
        // Hour type 0 gives the token that writeParts writes as long-style hours, and type 1 gives
        // short hours. Any other value leaves out the hour completely.
        switch( tf.getHourType() )
        {
            case 0:
                hour = new NumberPattern.Token( 1002 );
                break;
            case 1:
                hour = new NumberPattern.Token( 1001 );
                break;
            default:
                hour = null;
        }
        if( hour != null )
        {
            parts.add( hour );
        }
        NumberPattern.Token minute = null;
        switch( tf.getMinuteType() )
        {
            case 0:
                minute = new NumberPattern.Token( 1004 );
                break;
            case 1:
                minute = new NumberPattern.Token( 1003 );
                break;
            default:
                minute = null;
        }
        // A separator goes in only when a field sits on each side of it. Here only a null
        // separator is skipped, so an empty string still produces an empty text token. The date
        // builder, by contrast, skips empty separators as well.
        if( hour != null && minute != null )
        {
            String sep = tf.getHourMinuteSeparator();
            if( sep != null )
            {
                parts.add( new NumberPattern.Token( 1020, sep ) );
            }
        }
        if( minute != null )
        {
            parts.add( minute );
        }
        NumberPattern.Token second = null;
        switch( tf.getSecondType() )
        {
            case 0:
                second = new NumberPattern.Token( 1006 );
                break;
            case 1:
                second = new NumberPattern.Token( 1005 );
                break;
            default:
                second = null;
        }
        // The minute/second separator is placed whenever either hour or minute exists before the
        // seconds. So with hours and seconds but no minutes, the minute/second separator still
        // goes between them.
        NumberPattern.Token prev = hour != null ? hour : minute;
        if( prev != null && second != null )
        {
            String sep = tf.getMinuteSecondSeparator();
            if( sep != null )
            {
                parts.add( new NumberPattern.Token( 1020, sep ) );
            }
        }
        if( second != null )
        {
            parts.add( second );
        }
        if( hasAmPm && tf.getAmPmOrder() == 1 )
        {
            parts.add( new NumberPattern.Token( 1007 ) );
        }
        return parts;
    }

    /**
     * Builds the date part of the expected number-style sequence.
     */
    protected List<NumberPattern.Token> buildDateParts( DateFormat df )
    {
        // Builds the date tokens in this order: optional weekday with its separator, prefix, three
        // date fields in the order set by getDateOrder with two separators between them, suffix,
        // and optional trailing weekday. Example: date order 1, day type 1, month type 0, year
        // type 1, with "." as both separators, gives 1009, ".", 1012, ".", 1017. writeParts writes
        // that as long day, ".", short month, ".", long year.
        List<NumberPattern.Token> parts = new ArrayList<NumberPattern.Token>();
        int dayOfWeekType = df.getDayOfWeekType();
        int dayOfWeekPos = df.getDayOfWeekPosition();
        // Weekday position 0 puts the weekday before the date, and position 1 is handled near the
        // end of the method. A weekday type of 2 leaves it out at either position. Any other
        // position also leaves it out.
        if( dayOfWeekPos == 0 && dayOfWeekType != 2 )
        {
            addDayOfWeek( parts, df );
            String dayOfWeekSeparator = df.getDayOfWeekSeparator();
            if( dayOfWeekSeparator != null && !dayOfWeekSeparator.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, dayOfWeekSeparator ) );
            }
        }
        String prefix = df.getDatePrefixSeparator();
        String sep1 = df.getDateFirstSeparator();
        String sep2 = df.getDateSecondSeparator();
        String suffix = df.getDateSuffixSeparator();
        // Every literal in the date pattern is skipped when it is null or empty, so no empty
        // number:text elements come from the date side.
        if( prefix != null && !prefix.isEmpty() )
        {
            parts.add( new NumberPattern.Token( 1020, prefix ) );
        }
        int dateOrder = df.getDateOrder();
        // Order 0 is year-month-day, order 1 is day-month-year, and order 2 is month-day-year. Any
        // other order writes no date fields at all, but the prefix, suffix and weekday are still
        // added.
        if( dateOrder == 0 )
        {
            addYear( parts, df );
            if( sep1 != null && !sep1.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, sep1 ) );
            }
            addMonth( parts, df );
            if( sep2 != null && !sep2.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, sep2 ) );
            }
            addDay( parts, df );
        }
        else if( dateOrder == 1 )
        {
            addDay( parts, df );
            if( sep1 != null && !sep1.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, sep1 ) );
            }
            addMonth( parts, df );
            if( sep2 != null && !sep2.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, sep2 ) );
            }
            addYear( parts, df );
        }
        else if( dateOrder == 2 )
        {
            addMonth( parts, df );
            if( sep1 != null && !sep1.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, sep1 ) );
            }
            addDay( parts, df );
            if( sep2 != null && !sep2.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, sep2 ) );
            }
            addYear( parts, df );
        }
        if( suffix != null && !suffix.isEmpty() )
        {
            parts.add( new NumberPattern.Token( 1020, suffix ) );
        }
        // For a trailing weekday, the weekday separator comes before the weekday instead of after
        // it. The same getDayOfWeekSeparator value is used in both positions.
        if( dayOfWeekPos == 1 && dayOfWeekType != 2 )
        {
            String dayOfWeekSeparator2 = df.getDayOfWeekSeparator();
            if( dayOfWeekSeparator2 != null && !dayOfWeekSeparator2.isEmpty() )
            {
                parts.add( new NumberPattern.Token( 1020, dayOfWeekSeparator2 ) );
            }
            addDayOfWeek( parts, df );
        }
        return parts;
    }

    /**
     * Wraps the weekday token in bracket literals chosen by the enclosure value: 1 for round, 2
     * for angle and 3 for square brackets. Any other value adds no brackets. The opening and
     * closing brackets are tested separately but with the same value, so they always come as a
     * pair.
     */
    private void addDayOfWeek( List<NumberPattern.Token> parts, DateFormat df )
    {
        int enc = df.getDayOfWeekEnclosure();

        if( enc == 1 )
            parts.add( new NumberPattern.Token( 1020, "(" ) );
        else if( enc == 2 )
            parts.add( new NumberPattern.Token( 1020, "<" ) );
        else if( enc == 3 )
            parts.add( new NumberPattern.Token( 1020, "[" ) );

        // A weekday type other than 0 or 1 adds no weekday token, but any brackets chosen above
        // are still written.
        int dow = df.getDayOfWeekType();
        // Weekday type 0 emits the short day-of-week token 1010, type 1 the long token 1011.
        if( dow == 0 )
        {
            parts.add( new NumberPattern.Token( 1010 ) );
        }
        else if( dow == 1 )
        {
            parts.add( new NumberPattern.Token( 1011 ) );
        }

        if( enc == 1 )
            parts.add( new NumberPattern.Token( 1020, ")" ) );
        else if( enc == 2 )
            parts.add( new NumberPattern.Token( 1020, ">" ) );
        else if( enc == 3 )
            parts.add( new NumberPattern.Token( 1020, "]" ) );
    }

    /**
     * Year type 0 gives the token for a short year and type 1 gives a long year. Other values add
     * nothing, which leaves the date with only its other fields.
     */
    private void addYear( List<NumberPattern.Token> parts, DateFormat df )
    {
        int y = df.getYearType();
        if( y == 0 )
            parts.add( new NumberPattern.Token( 1016 ) );
        else if( y == 1 )
            parts.add( new NumberPattern.Token( 1017 ) );
    }

    /**
     * Month types 0 to 3 give, in turn, short numeric, long numeric, short textual and long
     * textual months, matching the attributes writeParts writes for tokens 1012 to 1015.
     */
    private void addMonth( List<NumberPattern.Token> parts, DateFormat df )
    {
        int m = df.getMonthType();
        if( m == 0 )
            parts.add( new NumberPattern.Token( 1012 ) );
        else if( m == 1 )
            parts.add( new NumberPattern.Token( 1013 ) );
        else if( m == 2 )
            parts.add( new NumberPattern.Token( 1014 ) );
        else if( m == 3 )
            parts.add( new NumberPattern.Token( 1015 ) );
    }

    /**
     * Day type 0 gives a short day and type 1 gives a long day. Other values add no day token.
     */
    private void addDay( List<NumberPattern.Token> parts, DateFormat df )
    {
        int d = df.getDayType();
        if( d == 0 )
            parts.add( new NumberPattern.Token( 1008 ) );
        else if( d == 1 )
            parts.add( new NumberPattern.Token( 1009 ) );
    }

    /**
     * Writes the tokens in list order, so the visible field order is exactly the order the
     * builders produced. Unknown token types fall to the default case and are dropped without
     * output. The era tokens 1018 and 1019 are supported here, but no builder in this class
     * produces them.
     */
    protected void writeParts( OdsXmlWriter w, List<NumberPattern.Token> parts ) throws ReportException
    {
        for( NumberPattern.Token token : parts )
        {
            int t = token.getType();
            String text = token.getText();
            // token types 1001-1019 map to ODF date/time elements, 1020 is literal text
            switch( t )
            {
                case 1007:
                    // A short field is written as an empty element with no style attribute. The
                    // long variants below add number:style="long", and textual months add
                    // number:textual="true".
                    w.writeEmptyElement( "number:am-pm" );
                    break;
                case 1010:
                    w.writeEmptyElement( "number:day-of-week" );
                    break;
                case 1011:
                    w.writeStartElement( "number:day-of-week" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1008:
                    w.writeEmptyElement( "number:day" );
                    break;
                case 1009:
                    w.writeStartElement( "number:day" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1018:
                    w.writeEmptyElement( "number:era" );
                    break;
                case 1019:
                    w.writeStartElement( "number:era" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1001:
                    w.writeEmptyElement( "number:hours" );
                    break;
                case 1002:
                    w.writeStartElement( "number:hours" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1003:
                    w.writeEmptyElement( "number:minutes" );
                    break;
                case 1004:
                    w.writeStartElement( "number:minutes" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1005:
                    w.writeEmptyElement( "number:seconds" );
                    break;
                case 1006:
                    w.writeStartElement( "number:seconds" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1012:
                    w.writeEmptyElement( "number:month" );
                    break;
                case 1013:
                    w.writeStartElement( "number:month" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1014:
                    w.writeStartElement( "number:month" );
                    w.writeAttribute( "number:textual", "true" );
                    w.writeEndElement();
                    break;
                case 1015:
                    w.writeStartElement( "number:month" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeAttribute( "number:textual", "true" );
                    w.writeEndElement();
                    break;
                case 1016:
                    w.writeEmptyElement( "number:year" );
                    break;
                case 1017:
                    w.writeStartElement( "number:year" );
                    w.writeAttribute( "number:style", "long" );
                    w.writeEndElement();
                    break;
                case 1020:
                    // For literal tokens the text carried by the token is written. For every other
                    // type that text is ignored.
                    writeText( w, text );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps the text in a number:text element. Subclasses can reuse this for literals outside the
     * token list.
     */
    protected void writeText( OdsXmlWriter w, String text ) throws ReportException
    {
        w.writeStartElement( "number:text" );
        w.writeCharacters( text );
        w.writeEndElement();
    }
}
