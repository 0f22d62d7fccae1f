package com.inet.report;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Formatter of Dates based on a format pattern.
 */
public final class PatternDateFormat extends DateFormat {

    private static final FieldPosition FIELD_POSITION = new FieldPosition( 0 );

    private final int order;
    private final int yearStyle;
    private final int monthStyle;
    private final int dayStyle;
    private final int weekdayStyle;
    private final String prefix;
    private final String firstSeparator;
    private final String secondSeparator;
    private final String suffix;
    private final String weekdaySeparator;
    private final int weekdayPosition;
    private final int weekdayBracket;
    private final Locale locale;
    private final char padChar;
    final Calendar calendar = new GregorianCalendar();

    /**
     * Creates a new instance of {@link PatternDateFormat}.
     * 
     * @param order the order indicator.
     * @param yearStyle the year indicator.
     * @param monthStyle the month indicator.
     * @param dayStyle the day indicator.
     * @param weekdayStyle the weekday indicator.
     * @param prefix the string that should be used as prefix.
     * @param firstSeparator the string that should be used as the first separator.
     * @param secondSeparator the string that should be used as the second separator.
     * @param suffix the string that should be used as suffix.
     * @param weekdaySeparator the string that should be used as separator between weekday and date.
     * @param weekdayPosition the position of the weekday.
     * @param weekdayBracket the bracket type used around the weekday string.
     * @param locale the {@link Locale} to use.
     * @param padChar the date is padded with this character.
     */
    public PatternDateFormat( final int order, final int yearStyle, final int monthStyle, final int dayStyle,
            final int weekdayStyle, final String prefix, final String firstSeparator, final String secondSeparator,
            final String suffix, final String weekdaySeparator, final int weekdayPosition, final int weekdayBracket,
            final Locale locale, final char padChar ) {
        this.order = order;
        this.yearStyle = yearStyle;
        this.monthStyle = monthStyle;
        this.dayStyle = dayStyle;
        this.weekdayStyle = weekdayStyle;
        this.prefix = prefix;
        this.firstSeparator = firstSeparator;
        this.secondSeparator = secondSeparator;
        this.suffix = suffix;
        this.weekdaySeparator = weekdaySeparator;
        this.weekdayPosition = weekdayPosition;
        this.weekdayBracket = weekdayBracket;
        this.locale = locale;
        this.padChar = padChar;
    }

    /**
     * Add the year part to the given {@link StringBuffer}.
     *
     * @param cal the date to be formatted into a date string.
     * @param buffer the destination <code>StringBuffer</code>.
     * @return the given {@link StringBuffer}.
     */
    private StringBuffer writeYear( final Calendar cal, final StringBuffer buffer ) {
        switch( yearStyle ) {
            case 0:
                ReportViewerSupport.appendPadded( buffer, cal.get( Calendar.YEAR ), 2, padChar );
                break;
            case 1:
                ReportViewerSupport.appendPadded( buffer, cal.get( Calendar.YEAR ), 4, padChar );
                break;
            default:
                break;
        }
        return buffer;
    }

    /**
     * Add the month part to the given {@link StringBuffer}.
     * 
     * @param cal the date to be formatted into a date string.
     * @param buffer the destination <code>StringBuffer</code>.
     * @return the given {@link StringBuffer}.
     */
    private StringBuffer writeMonth( final Calendar cal, final StringBuffer buffer ) {
        switch( monthStyle ) {
            case 0:
                ReportViewerSupport.appendPadded( buffer, cal.get( Calendar.MONTH ) + 1, 0, padChar );
                break;
            case 1:
                ReportViewerSupport.appendPadded( buffer, cal.get( Calendar.MONTH ) + 1, 2, padChar );
                break;
            case 2:
                new SimpleDateFormat( "MMM", locale ).format( cal.getTime(), buffer, FIELD_POSITION );
                break;
            case 3:
                new SimpleDateFormat( "MMMM", locale ).format( cal.getTime(), buffer, FIELD_POSITION );
                break;
            default:
                break;
        }
        return buffer;
    }

    /**
     * Add the day part to the given {@link StringBuffer}.
     *
     * @param cal the date to be formatted into a date string.
     * @param buffer the destination <code>StringBuffer</code>.
     * @return the given {@link StringBuffer}.
     */
    private StringBuffer writeDay( final Calendar cal, final StringBuffer buffer ) {
        switch( dayStyle ) {
            case 0:
                ReportViewerSupport.appendPadded( buffer, cal.get( Calendar.DATE ), 0, padChar );
                break;
            case 1:
                ReportViewerSupport.appendPadded( buffer, cal.get( Calendar.DATE ), 2, padChar );
                break;
            default:
                break;
        }
        return buffer;
    }

    /**
     * Add the weekday to the given {@link StringBuffer}.
     *
     * @param cal the date to be formatted into a date string.
     * @param buffer the destination <code>StringBuffer</code>.
     * @return the given {@link StringBuffer}.
     */
    private StringBuffer writeWeekday( final Calendar cal, final StringBuffer buffer, final boolean reversed ) {
        if( weekdayStyle <= 1 ) {
            if( reversed ) {
                // the weekday is behind the date, so add an separator before weekday
                buffer.append( weekdaySeparator );
            }
            switch( weekdayBracket ) {
                case 1:
                    buffer.append( '(' );
                    break;
                case 3:
                case 4:
                    buffer.append( '[' );
                    break;
                case 2:
                    buffer.append( '<' );
                    break;
            }
            switch( weekdayStyle ) {
                case 1:
                    new SimpleDateFormat( "EEEE", locale ).format( cal.getTime(), buffer, FIELD_POSITION );
                    break;
                case 0:
                    new SimpleDateFormat( "EE", locale ).format( cal.getTime(), buffer, FIELD_POSITION );
                    break;
            }
            switch( weekdayBracket ) {
                case 1:
                    buffer.append( ')' );
                    break;
                case 3:
                case 4:
                    buffer.append( ']' );
                    break;
                case 2:
                    buffer.append( '>' );
                    break;
            }
            if( !reversed ) {
                // the weekday is before the date, so add an separator after weekday
                buffer.append( weekdaySeparator );
            }
        }
        return buffer;
    }

    /**
     * Add the parts of the date to the given {@link StringBuffer} respecting the format settings.
     * 
     * @param cal the date to be formatted into a date string.
     * @param buffer the destination <code>StringBuffer</code>.
     * @return the given {@link StringBuffer}.
     */
    private StringBuffer writeParts( final Calendar cal, final StringBuffer buffer ) {
        if( weekdayPosition == 0 ) {
            writeWeekday( cal, buffer, false );
        }

        buffer.append( prefix );

        switch( order ) {
            case 0:
                // year, month, day
                if( yearStyle == 0 || yearStyle == 1 ) {
                    writeYear( cal, buffer );
                    if( ( monthStyle >= 0 && monthStyle <= 3 ) || dayStyle == 0 || dayStyle == 1 ) {
                        buffer.append( firstSeparator );
                    }
                }
                if( monthStyle >= 0 && monthStyle <= 3 ) {
                    writeMonth( cal, buffer );
                    if( dayStyle == 0 || dayStyle == 1 ) {
                        buffer.append( secondSeparator );
                    }
                }
                writeDay( cal, buffer );
                break;
            case 1:
                // day, month, year
                if( dayStyle == 0 || dayStyle == 1 ) {
                    writeDay( cal, buffer );
                    if( ( monthStyle >= 0 && monthStyle <= 3 ) || yearStyle == 0 || yearStyle == 1 ) {
                        buffer.append( firstSeparator );
                    }
                }
                if( monthStyle >= 0 && monthStyle <= 3 ) {
                    writeMonth( cal, buffer );
                    if( yearStyle == 0 || yearStyle == 1 ) {
                        buffer.append( secondSeparator );
                    }
                }
                writeYear( cal, buffer );
                break;
            case 2:
                // month, day, year
                if( monthStyle >= 0 && monthStyle <= 3 ) {
                    writeMonth( cal, buffer );
                    if( dayStyle == 0 || dayStyle == 1 || yearStyle == 0 || yearStyle == 1 ) {
                        buffer.append( firstSeparator );
                    }
                }
                if( dayStyle == 0 || dayStyle == 1 ) {
                    writeDay( cal, buffer );
                    if( yearStyle == 0 || yearStyle == 1 ) {
                        buffer.append( secondSeparator );
                    }
                }
                writeYear( cal, buffer );
                break;
            case 3:
                // month, year
                writeMonth( cal, buffer );
                buffer.append( secondSeparator );

                writeYear( cal, buffer );
                break;
            default:
                break;
        }
        buffer.append( suffix );
        if( weekdayPosition == 1 ) {
            writeWeekday( cal, buffer, true );
        }
        return buffer;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public StringBuffer format( final Date date, final StringBuffer buffer, final FieldPosition unused ) {
        try {
            calendar.setTime( date );
            return writeParts( calendar, buffer );
        } catch( Exception e ) {
            return buffer.append( "(" + e + ")" );
        }
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public Date parse( final String source, final ParsePosition pos ) {
        throw new UnsupportedOperationException();
    }
}
