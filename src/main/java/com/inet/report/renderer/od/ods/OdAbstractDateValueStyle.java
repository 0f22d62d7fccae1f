/*
 * Turns a time or date value format into an ordered list of DateTimeField tokens, then writes
 * those tokens as OpenDocument number:* XML elements. Subclasses call writeCustomTimeFormat or
 * writeCustomDateFormat to build the list, then hand it to writeField, which writes one element
 * per token in list order. The date builder delegates each part to the private writeDayOfWeek,
 * writeYear, writeMonth and writeDay helpers, which append to the shared list. Ident 1020 carries
 * literal separator text; every other ident maps to a fixed element, optionally with style or
 * textual attributes.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An object is used to write the abstract date value style.
 */
abstract class OdAbstractDateValueStyle extends OdAbstractValueStyle {

    /**
     * Constructor.
     *
     * @param document The document.
     * @param name     The name.
     * @param locale   The locale or null.
     */
    OdAbstractDateValueStyle( OdsDocument document, String name, Locale locale ) {
        // Passes the name and the possibly null locale to the base value style; this class adds no
        // fields, so every method works only on its arguments.
        super( document, name, locale );
    }

    /**
     * Creates the fields of a custom time format.
     *
     * @param format The value format.
     * @return The fields.
     */
    protected List<OdDateTimeParser.DateTimeField> writeCustomTimeFormat( TimeValueFormat format ) {
        // The order of entries is the output order, because writeField later writes one XML
        // element per entry in exactly this sequence.
        List<OdDateTimeParser.DateTimeField> fields = new ArrayList<OdDateTimeParser.DateTimeField>();
        // hour24 only controls the am-pm field: with a time base of 0, am-pm order 0 puts ident
        // 1007 (number:am-pm) first, order 1 puts it last, and any other order adds none, so at
        // most one am-pm field is added.
        boolean hour24 = ( format.getTimeBase() == 0 );
        if( hour24 ) {
            if( format.getAmPmOrder() == 0 ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1007 ) );
            }
        }
        OdDateTimeParser.DateTimeField hourField = null;
        // Hour type 0 maps to ident 1002, written as number:hours with style long, and type 1 to
        // ident 1001, a plain number:hours; any other type leaves the hour out.
        switch( format.getHourType() ) {
            case 0:
                // hour with leading '0'
                hourField = new OdDateTimeParser.DateTimeField( 1002 );
                break;
            case 1:
                // hour without leading '0'
                hourField = new OdDateTimeParser.DateTimeField( 1001 );
                break;
            default:
                break;
        }
        if( hourField != null ) {
            fields.add( hourField );
        }

        OdDateTimeParser.DateTimeField minuteField = null;
        // Minute type 0 gives ident 1004 (number:minutes, style long) and type 1 gives ident 1003
        // (plain number:minutes); other values leave the minute out.
        switch( format.getMinuteType() ) {
            case 0:
                minuteField = new OdDateTimeParser.DateTimeField( 1004 );
                break;
            case 1:
                minuteField = new OdDateTimeParser.DateTimeField( 1003 );
                break;
            default:
                //no minute
                break;
        }
        // The hour-minute separator is added only when both an hour and a minute exist, so it
        // never stands at an edge. Only null skips it; an empty string still adds a 1020 field,
        // which writes an empty number:text element.
        if( hourField != null && minuteField != null ) {
            String hourMinuteSeparator = format.getHourMinuteSeparator();
            if( hourMinuteSeparator != null ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, hourMinuteSeparator ) );
            }
        }
        if( minuteField != null ) {
            fields.add( minuteField );
        }

        OdDateTimeParser.DateTimeField secondField = null;
        // Second type 0 gives ident 1006 (number:seconds, style long) and type 1 gives ident 1005;
        // other values leave the seconds out.
        switch( format.getSecondType() ) {
            case 0:
                secondField = new OdDateTimeParser.DateTimeField( 1006 );
                break;
            case 1:
                secondField = new OdDateTimeParser.DateTimeField( 1005 );
                break;
            default:
                break;
        }


        // From here hourField means the field that comes before the seconds, so the minute-second
        // separator also appears when there are minutes but no hour. For example, hour type 2,
        // minute type 0 and second type 0 yield 1004, the separator, then 1006. With neither hour
        // nor minute, no separator is added before the seconds.
        if( hourField == null ) {
            hourField = minuteField;
        }


        if( hourField != null && secondField != null ) {
            String minuteSecondSeparator = format.getMinuteSecondSeparator();
            if( minuteSecondSeparator != null ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, minuteSecondSeparator ) );
            }
        }
        if( secondField != null ) {
            fields.add( secondField );
        }

        // This matches the leading am-pm check: order 1 appends the am-pm field after the seconds.
        if( hour24 ) {
            if( format.getAmPmOrder() == 1 ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1007 ) );
            }
        }
        return fields;
    }

    /**
     * Creates the fields of a custom date format.
     *
     * @param format The value format.
     * @return The fields.
     */
    protected List<OdDateTimeParser.DateTimeField> writeCustomDateFormat( DateValueFormat format ) {
        // Unlike the time builder, every date separator below is skipped when it is null or empty.
        List<OdDateTimeParser.DateTimeField> fields = new ArrayList<OdDateTimeParser.DateTimeField>();

        int dayOfWeekType = format.getDayOfWeekType();
        int dayOfWeekPos = format.getDayOfWeekPosition();
        // Position 0 puts the day of week before the date, followed by its separator; position 1
        // (further down) puts the separator first, then the day of week after the date. Type 2
        // leaves out both the day of week and its separator, and so does any other position.
        if( dayOfWeekPos == 0 && dayOfWeekType != 2 ) {
            writeDayOfWeek( fields, format );

            String dayOfWeekSep = format.getDayOfWeekSeparator();
            if( dayOfWeekSep != null && !dayOfWeekSep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, dayOfWeekSep ) );
            }
        }

        // The first and second separators always go between the first and second parts and between
        // the second and third parts of the date, whatever those parts are for the chosen order;
        // the local variable names describe only order 0.
        String startSep = format.getDatePrefixSeparator();
        String year2monthSep = format.getDateFirstSeparator();
        String year2daySep = format.getDateSecondSeparator();
        String endSep = format.getDateSuffixSeparator();

        if( startSep != null && !startSep.isEmpty() ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, startSep ) );
        }

        // Order 0 writes year-month-day, order 1 day-month-year and order 2 month-day-year. For
        // any other order no date parts are written, but the prefix and suffix separators and the
        // day of week still are. Example: order 1, separators "." and ".", day type 1, month type
        // 1 and year type 1 yield 1009, ".", 1013, ".", 1017.
        int dateOrder = format.getDateOrder();
        if( dateOrder == 0 ) {
            writeYear( fields, format );
            if( year2monthSep != null && !year2monthSep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, year2monthSep ) );
            }
            writeMonth( fields, format );
            if( year2daySep != null && !year2daySep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, year2daySep ) );
            }
            writeDay( fields, format );
        } else if( dateOrder == 1 ) {
            writeDay( fields, format );
            if( year2monthSep != null && !year2monthSep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, year2monthSep ) );
            }
            writeMonth( fields, format );
            if( year2daySep != null && !year2daySep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, year2daySep ) );
            }
            writeYear( fields, format );
        } else if( dateOrder == 2 ) {
            writeMonth( fields, format );
            if( year2monthSep != null && !year2monthSep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, year2monthSep ) );
            }
            writeDay( fields, format );
            if( year2daySep != null && !year2daySep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, year2daySep ) );
            }
            writeYear( fields, format );
        }

        if( endSep != null && !endSep.isEmpty() ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, endSep ) );
        }
        if( dayOfWeekPos == 1 && dayOfWeekType != 2 ) {

            String dayOfWeekSep = format.getDayOfWeekSeparator();
            if( dayOfWeekSep != null && !dayOfWeekSep.isEmpty() ) {
                fields.add( new OdDateTimeParser.DateTimeField( 1020, dayOfWeekSep ) );
            }

            writeDayOfWeek( fields, format );
        }
        return fields;
    }

    /**
     * The enclosure picks an optional bracket pair written around the day of week: 1 gives
     * parentheses, 2 angle brackets and 3 square brackets; other values add none. The brackets are
     * added even when the type adds no day-of-week field.
     */
    private void writeDayOfWeek( List<OdDateTimeParser.DateTimeField> fields, DateValueFormat format ) {
        int dowEnclosure = format.getDayOfWeekEnclosure();
        if( dowEnclosure == 1 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, "(" ) );
        } else if( dowEnclosure == 2 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, "<" ) );
        } else if( dowEnclosure == 3 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, "[" ) );
        }

        int dowType = format.getDayOfWeekType();
        // Type 0 adds the short day-of-week field and type 1 the long form 1011.
        if( dowType == 0 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1010 ) );
        } else if( dowType == 1 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1011 ) );
        }
        if( dowEnclosure == 1 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, ")" ) );
        } else if( dowEnclosure == 2 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, ">" ) );
        } else if( dowEnclosure == 3 ) {
            fields.add( new OdDateTimeParser.DateTimeField( 1020, "]" ) );
        }
    }

    /**
     * Year types other than 0 and 1 add nothing, so the separators around the year are still
     * written without it.
     */
    private void writeYear( List<OdDateTimeParser.DateTimeField> fields, DateValueFormat format ) {
        int yearType = format.getYearType();
        if( yearType == 0 ) {
            // 2 digit year
            fields.add( new OdDateTimeParser.DateTimeField( 1016 ) );
        } else if( yearType == 1 ) {
            // 4 digit year
            fields.add( new OdDateTimeParser.DateTimeField( 1017 ) );
        }
    }

    /**
     * writeField turns idents 1012 to 1015 into number:month with style long for 1013, textual
     * true for 1014, and both attributes for 1015; unknown month types add nothing.
     */
    private void writeMonth( List<OdDateTimeParser.DateTimeField> fields, DateValueFormat format ) {
        int monthType = format.getMonthType();
        if( monthType == 0 ) {
            // 1 or 2 digit month
            fields.add( new OdDateTimeParser.DateTimeField( 1012 ) );
        } else if( monthType == 1 ) {
            // 2 digit month
            fields.add( new OdDateTimeParser.DateTimeField( 1013 ) );
        } else if( monthType == 2 ) {
            // short textual month
            fields.add( new OdDateTimeParser.DateTimeField( 1014 ) );
        } else if( monthType == 3 ) {
            // long textual month
            fields.add( new OdDateTimeParser.DateTimeField( 1015 ) );
        }
    }

    /**
     * Day type 0 maps to ident 1008, a plain number:day, and type 1 to ident 1009, number:day with
     * style long; other types add nothing.
     */
    private void writeDay( List<OdDateTimeParser.DateTimeField> fields, DateValueFormat format ) {
        int dayType = format.getDayType();
        if( dayType == 0 ) {
            // 1 or 2 digit day
            fields.add( new OdDateTimeParser.DateTimeField( 1008 ) );
        } else if( dayType == 1 ) {
            // 2 digit day
            fields.add( new OdDateTimeParser.DateTimeField( 1009 ) );
        }
    }

    /**
     * Write the fields to the xml document.
     *
     * @param document The ODS document.
     * @param fields   List of fields.
     * @throws ReportException If writing fails.
     */
    protected void writeField( OdsDocument document, List<OdDateTimeParser.DateTimeField> fields ) throws ReportException {
        // Plain variants are written with writeEmptyElement, while long or textual variants open
        // the element, add their attributes and close it. The switch has no default, so any ident
        // not listed here writes nothing.
        for( OdDateTimeParser.DateTimeField field : fields ) {
            int ident = field.getIdent();
            // The text is used only for ident 1020, where it becomes the separator content.
            final String text = field.getText();
            switch( ident ) {
                case 1001: {
                    document.writeEmptyElement( "number:hours" );
                    break;
                }
                case 1002: {
                    document.writeStartElement( "number:hours" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1003: {
                    document.writeEmptyElement( "number:minutes" );
                    break;
                }
                case 1004: {
                    document.writeStartElement( "number:minutes" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1005: {
                    document.writeEmptyElement( "number:seconds" );
                    break;
                }
                case 1006: {
                    document.writeStartElement( "number:seconds" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1007: {
                    document.writeEmptyElement( "number:am-pm" );
                    break;
                }
                case 1008: {
                    document.writeEmptyElement( "number:day" );
                    break;
                }
                case 1009: {
                    document.writeStartElement( "number:day" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1010: {
                    document.writeEmptyElement( "number:day-of-week" );
                    break;
                }
                case 1011: {
                    document.writeStartElement( "number:day-of-week" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1012: {
                    document.writeEmptyElement( "number:month" );
                    break;
                }
                case 1013: {
                    document.writeStartElement( "number:month" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1014: {
                    document.writeStartElement( "number:month" );
                    document.writeAttribute( "number:textual", "true" );
                    document.writeEndElement();
                    break;
                }
                case 1015: {
                    document.writeStartElement( "number:month" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeAttribute( "number:textual", "true" );
                    document.writeEndElement();
                    break;
                }
                case 1016: {
                    document.writeEmptyElement( "number:year" );
                    break;
                }
                case 1017: {
                    document.writeStartElement( "number:year" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                // Idents 1018 and 1019 write number:era elements, in short and long style.
                case 1018: {
                    document.writeEmptyElement( "number:era" );
                    break;
                }
                case 1019: {
                    document.writeStartElement( "number:era" );
                    document.writeAttribute( "number:style", "long" );
                    document.writeEndElement();
                    break;
                }
                case 1020: {
                    final String separator = text;
                    writeSeparator( document, separator );
                    break;
                }
            }
        }
    }

    /**
     * Writes a literal text fragment as a number:text element whose character content is the
     * separator; it is protected, so subclasses can change how literal text is written.
     */
    protected void writeSeparator( OdsDocument document, String separator ) throws ReportException {
        document.writeStartElement( "number:text" );
        document.writeCharacters( separator );
        document.writeEndElement();
    }
}
