/*
 * Turns date and time format settings into ordered lists of Token2 entries and writes those lists
 * as OpenDocument number-format child elements. A caller first gets a token sequence from
 * buildTimeElements or buildDateElements. In that sequence each token is either a field (hours,
 * month, weekday and so on) or a literal text piece of type 1020. The caller then passes the list
 * to writeElements, which maps each token type to a number:* element on the XmlWriter. The build
 * methods keep no state between calls, and the order of tokens in the list is exactly the order of
 * elements in the output.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.TimeFormatSettings;
import com.inet.report.renderer.od.ods.NumberFormatTokens.Token2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class DateTimeStyleBase extends NamedStyle2
{
    DateTimeStyleBase( XmlWriter writer, String format, Locale locale )
    {
        super( writer, format, locale );
    }

    /**
     * Analyses a time format.
     * 
     * @param timeSettings the time settings to decode.
     * @return the list of tokens describing the time format.
     */
    protected List<Token2> buildTimeElements( TimeFormatSettings timeSettings )
    {
        List<Token2> tokens = new ArrayList<>();

        // Time base 0 is the only case that emits an AM/PM marker. AM/PM order 0 places the marker
        // before the hours, and order 1 (checked at the end) places it after the seconds.
        boolean isLocalized = timeSettings.getTimeBase() == 0;
        if( isLocalized && timeSettings.getAmPmOrder() == 0 )
        {
            tokens.add( new Token2( 1007 ) );
        }

        Token2 token1, token2;
        token1 = token2 = null;
        // Hour type 1 gives token 1001, which writeElements writes as a plain number:hours. Type 0
        // gives 1002, written with number:style long. Any other value adds no hour field and
        // leaves token1 null.
        switch( timeSettings.getHourType() )
        {
            case 1 :
                token1 = new Token2( 1001 );
                break;
            case 0 :
                token1 = new Token2( 1002 );
                break;
        }
        if( token1 != null )
        {
            tokens.add( token1 );
        }
        // Minute types follow the same scheme as hours: 1 gives the plain token 1003 and 0 the
        // long token 1004. Any other value leaves token2 null, so no minute field and no
        // hour/minute separator are written.
        switch( timeSettings.getMinuteType() )
        {
            case 1 :
                token2 = new Token2( 1003 );
                break;
            case 0 :
                token2 = new Token2( 1004 );
                break;
            default :
                token2 = null;
        }
        // The hour/minute separator is inserted only when both an hour and a minute field exist. A
        // format without hours therefore starts directly with the minutes and has no leading
        // separator. A null separator is skipped, but an empty one is still added as an empty text
        // token.
        if( token1 != null && token2 != null )
        {
            String hmSep = timeSettings.getHourMinuteSeparator();
            if( hmSep != null )
            {
                tokens.add( new Token2( 1020, hmSep ) );
            }
        }
        if( token2 != null )
        {
            tokens.add( token2 );
        }
        // token1 now records whether any earlier field (hours or minutes) exists. This lets the
        // seconds separator below follow the minutes or, if minutes are absent, the hours.
        // Example: hour type 0, no minutes, second type 0 yields 1002, separator, 1006.
        token1 = token1 == null ? token2 : token1;

        switch( timeSettings.getSecondType() )
        {
            case 1 :
                token2 = new Token2( 1005 );
                break;
            case 0 :
                token2 = new Token2( 1006 );
                break;
            default :
                token2 = null;
        }
        // The minute/second separator is added only when some earlier field exists, so a
        // seconds-only format gets no leading separator.
        if( token1 != null && token2 != null )
        {
            String hsSep = timeSettings.getMinuteSecondSeparator();
            if( hsSep != null )
            {
                tokens.add( new Token2( 1020, hsSep ) );
            }
        }
        if( token2 != null )
        {
            tokens.add( token2 );
        }
        // This is checked after all fields so that order 1 places the marker at the very end of
        // the list.
        if( isLocalized && timeSettings.getAmPmOrder() == 1 )
        {
            tokens.add( new Token2( 1007 ) );
        }
        // The list is empty if no field type is recognised and no AM/PM marker applies.
        return tokens;
    }

    /**
     * Analyses a date format.
     * 
     * @param dateSettings the date settings to decode.
     * @return the list of tokens describing the date format.
     */
    protected List<Token2> buildDateElements( DateFormatSettings dateSettings )
    {
        List<Token2> ret = new ArrayList<>();

        int whatDay = dateSettings.getDayOfWeekType();
        int wdPos = dateSettings.getDayOfWeekPosition();
        // Day-of-week type 2 suppresses the weekday entirely. Position 0 puts the weekday and then
        // its separator before the date, and position 1 handles the trailing case further down.
        // Any other position writes no weekday.
        if( wdPos == 0 && whatDay != 2 )
        {
            addDayOfWeek( ret, dateSettings );
            String wdSep = dateSettings.getDayOfWeekSeparator();
            // Date separators differ from the time separators: empty strings are skipped here as
            // well as nulls.
            if( wdSep != null && !wdSep.isEmpty() )
            {
                ret.add( new Token2( 1020, wdSep ) );
            }
        }

        //Get the separators
        String before = dateSettings.getDatePrefixSeparator();
        String first = dateSettings.getDateFirstSeparator();
        String second = dateSettings.getDateSecondSeparator();
        String after = dateSettings.getDateSuffixSeparator();

        //Add the before separator    
        if( before != null && !before.isEmpty() )
        {
            ret.add( new Token2( 1020, before ) );
        }

        //[date]  YEAR MONTH DAY
        int dateOrder = dateSettings.getDateOrder();
        // The first separator always goes between the first two fields and the second between the
        // last two. Example: order 1, separators "." and ".", day type 1, month type 1, year type
        // 1 gives 1009, ".", 1013, ".", 1017. That is written as a long day, text ".", a long
        // numeric month, text "." and a long year. An order other than 0, 1 or 2 emits no date
        // fields, only the prefix/suffix separators and the weekday.
        if( dateOrder == 0 )
        {
            addYear( ret, dateSettings );
            if( first != null && !first.isEmpty() )
            {
                ret.add( new Token2( 1020, first ) );
            }
            addMonth( ret, dateSettings );
            if( second != null && !second.isEmpty() )
            {
                ret.add( new Token2( 1020, second ) );
            }
            addDay( ret, dateSettings );
        }
        //DAY MONTH YEAR
        else if( dateOrder == 1 )
        {
            addDay( ret, dateSettings );
            if( first != null && !first.isEmpty() )
            {
                ret.add( new Token2( 1020, first ) );
            }
            addMonth( ret, dateSettings );
            if( second != null && !second.isEmpty() )
            {
                ret.add( new Token2( 1020, second ) );
            }
            addYear( ret, dateSettings );
        }
        //MONTH DAY YEAR
        else if( dateOrder == 2 )
        {
            addMonth( ret, dateSettings );
            if( first != null && !first.isEmpty() )
            {
                ret.add( new Token2( 1020, first ) );
            }
            addDay( ret, dateSettings );
            if( second != null && !second.isEmpty() )
            {
                ret.add( new Token2( 1020, second ) );
            }
            addYear( ret, dateSettings );
        }

        //Add the after separator    
        if( after != null && !after.isEmpty() )
        {
            ret.add( new Token2( 1020, after ) );
        }

        // For a trailing weekday the separator comes before it, mirroring the leading case where
        // the separator follows it.
        if( wdPos == 1 && whatDay != 2 )
        {
            String wdSep = dateSettings.getDayOfWeekSeparator();
            if( wdSep != null && !wdSep.isEmpty() )
            {
                ret.add( new Token2( 1020, wdSep ) );
            }
            addDayOfWeek( ret, dateSettings );
        }

        return ret;
    }

    /**
     * Add a day of week to the numberFormat that is being created.
     */
    private void addDayOfWeek( List<Token2> tokens, DateFormatSettings dateSettings )
    {
        // Enclosures 1, 2 and 3 wrap the weekday in (), <> or [] as literal text tokens, and any
        // other value writes no brackets. The opening and closing checks test the same value, so
        // brackets always come in pairs.
        int dayOfWeekEncl = dateSettings.getDayOfWeekEnclosure();
        //add Opening parenthesis
        if( dayOfWeekEncl == 1 )
        {
            tokens.add( new Token2( 1020, "(" ) );
        }
        else if( dayOfWeekEncl == 2 )
        {
            tokens.add( new Token2( 1020, "<" ) );
        }
        else if( dayOfWeekEncl == 3 )
        {
            tokens.add( new Token2( 1020, "[" ) );
        }

        int dayOfWeekType = dateSettings.getDayOfWeekType();
        // Type 0 produces the short weekday token 1010 and type 1 the long form 1011.
        if( dayOfWeekType == 0 )
        {
            tokens.add( new Token2( 1010 ) );
        }
        else if( dayOfWeekType == 1 )
        {
            tokens.add( new Token2( 1011 ) );
        }

        //add closing parenthesis
        if( dayOfWeekEncl == 1 )
        {
            tokens.add( new Token2( 1020, ")" ) );
        }
        else if( dayOfWeekEncl == 2 )
        {
            tokens.add( new Token2( 1020, ">" ) );
        }
        else if( dayOfWeekEncl == 3 )
        {
            tokens.add( new Token2( 1020, "]" ) );
        }
    }

    /**
     * Add year to the numberFormat that is being created.
     */
    private void addYear( List<Token2> tokens, DateFormatSettings dateSettings )
    {
        int yearType = dateSettings.getYearType();

        // Year type 0 gives token 1016 (a plain number:year) and type 1 gives 1017 (long style).
        // Any other type adds nothing here, while the caller still adds the separators around the
        // field.
        if( yearType == 0 )
        {
            tokens.add( new Token2( 1016 ) );
        }
        else if( yearType == 1 )
        {
            tokens.add( new Token2( 1017 ) );
        }
    }

    /**
     * Add month to the numberFormat that is being created.
     */
    private void addMonth( List<Token2> tokens, DateFormatSettings dateSettings )
    {
        int monthType = dateSettings.getMonthType();

        // Month types 0 to 3 map to tokens 1012 to 1015. writeElements renders 1012 as a plain
        // month, 1013 as a long numeric month, 1014 as a textual month and 1015 as a long textual
        // month.
        if( monthType == 0 )
        {
            tokens.add( new Token2( 1012 ) );
        }
        else if( monthType == 1 )
        {
            tokens.add( new Token2( 1013 ) );
        }
        else if( monthType == 2 )
        {
            tokens.add( new Token2( 1014 ) );
        }
        else if( monthType == 3 )
        {
            tokens.add( new Token2( 1015 ) );
        }
    }

    /**
     * Add day to the numberFormat that is being created.
     */
    private void addDay( List<Token2> tokens, DateFormatSettings dateSettings )
    {
        int dayType = dateSettings.getDayType();

        // Day type 0 gives 1008 (a plain number:day) and type 1 gives 1009 (long style). Other
        // types add nothing.
        if( dayType == 0 )
        {
            tokens.add( new Token2( 1008 ) );
        }
        else if( dayType == 1 )
        {
            tokens.add( new Token2( 1009 ) );
        }
    }

    /**
     * Write a list of time and date format elements
     * 
     * @param writer the writer used to write the output
     * @param elements the elements to write
     * @throws ReportException if the writing of an element failed.
     */
    protected void writeElements( XmlWriter writer, List<Token2> elements ) throws ReportException
    {
        // Elements are written in list order, each as a complete element, so they become children
        // of whatever element is currently open on the writer.
        for( Token2 token2 : elements )
        {
            int ch = token2.getType();
            String text = token2.getText();
            // Types not listed in this switch produce no output.
            switch( ch )
            {
                // Long variants are written as a start element with a number:style attribute and
                // then closed. Short variants are empty elements without any style attribute.
                case 1004 :
                    writer.writeStartElement( "number:minutes" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1003 :
                    writer.writeEmptyElement( "number:minutes" );
                    break;
                case 1002 :
                    writer.writeStartElement( "number:hours" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1001 :
                    writer.writeEmptyElement( "number:hours" );
                    break;
                case 1006 :
                    writer.writeStartElement( "number:seconds" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1005 :
                    writer.writeEmptyElement( "number:seconds" );
                    break;
                case 1007 :
                    writer.writeEmptyElement( "number:am-pm" );
                    break;
                case 1017 :
                    writer.writeStartElement( "number:year" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1016 :
                    writer.writeEmptyElement( "number:year" );
                    break;
                case 1014 :
                    writer.writeStartElement( "number:month" );
                    writer.writeAttribute( "number:textual", "true" );
                    writer.writeEndElement();
                    break;
                case 1015 :
                    writer.writeStartElement( "number:month" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeAttribute( "number:textual", "true" );
                    writer.writeEndElement();
                    break;
                case 1013 :
                    writer.writeStartElement( "number:month" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1012 :
                    writer.writeEmptyElement( "number:month" );
                    break;
                case 1009 :
                    writer.writeStartElement( "number:day" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1008 :
                    writer.writeEmptyElement( "number:day" );
                    break;
                case 1010 :
                    writer.writeEmptyElement( "number:day-of-week" );
                    break;
                case 1011 :
                    writer.writeStartElement( "number:day-of-week" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1019 :
                    writer.writeStartElement( "number:era" );
                    writer.writeAttribute( "number:style", "long" );
                    writer.writeEndElement();
                    break;
                case 1018 :
                    writer.writeEmptyElement( "number:era" );
                    break;
                // Only literal tokens use their text. All other types ignore getText.
                case 1020 :
                    writeText( writer, text );
                    break;
            }
        }
    }

    /**
     * This method is protected and non-final, so subclasses can change how literal pieces are
     * emitted; writeElements routes every 1020 token through it.
     */
    protected void writeText( XmlWriter writer, String text ) throws ReportException
    {
        writer.writeStartElement( "number:text" );
        writer.writeCharacters( text );
        writer.writeEndElement();
    }
}
