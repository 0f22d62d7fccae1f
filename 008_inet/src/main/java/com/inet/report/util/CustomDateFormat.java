package com.inet.report.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * {@link DateFormat} that uses a custom date format.
 */
class CustomDateFormat extends DateFormat {
    /**
     * Passed to every SimpleDateFormat call below, so all instances share this one object.
     */
    private final static FieldPosition fieldPosition = new FieldPosition(0); 
    
    private final int orderStyle;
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
    private final int weekdayBrackets;
    private final Locale locale;
    private final char padChar;

    /**
     * One calendar per instance is reset by every format call, so an instance must not format
     * dates concurrently.
     */
    private final Calendar calendar = new GregorianCalendar();

    public CustomDateFormat(int orderStyle, int yearStyle, int monthStyle, int dayStyle, int weekdayStyle, int amDesignator, int pmDesignator, String prefix, String firstSeparator, String secondSeparator, String suffix, String weekdaySeparator, int weekdayPosition, int weekdayBrackets, Locale locale, char padChar) {
        this.orderStyle = orderStyle;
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
        this.weekdayBrackets = weekdayBrackets;
        this.locale = locale;
        this.padChar = padChar;
    }

    /**
     * Appends the year to the string buffer.
     * @param calendar the calendar
     * @param buffer the string buffer
     * @return the string buffer
     */
    private StringBuffer appendYear(Calendar calendar, StringBuffer buffer) {
        switch (yearStyle) {
        case 0: // 2 digit
            FormatFactory.appendPadded(buffer, calendar.get(Calendar.YEAR), 2, padChar);
            break;
        case 1: // 4 digit
            FormatFactory.appendPadded(buffer, calendar.get(Calendar.YEAR), 4, padChar);
            break;
        default:
            // no year
        }
        return buffer;
    }

    /**
     * Appends the month to the string buffer.
     * @param calendar the calendar
     * @param buffer the string buffer
     * @return the string buffer
     */
    private StringBuffer appendMonth(Calendar calendar, StringBuffer buffer) {
        switch (monthStyle) {
        case 0: // 1 digit
            // Calendar.MONTH counts from 0, so January is printed as 1.
            FormatFactory.appendPadded(buffer, calendar.get(Calendar.MONTH) + 1, 0, padChar);
            break;
        case 1: // 2 digit
            FormatFactory.appendPadded(buffer, calendar.get(Calendar.MONTH) + 1, 2, padChar);
            break;
        case 2: // Three letters
            // A new SimpleDateFormat is created on every call, which gives month names in the
            // configured locale.
            new SimpleDateFormat("MMM", locale).format(calendar.getTime(), buffer, fieldPosition);
            break;
        case 3: // Full
            new SimpleDateFormat("MMMM", locale).format(calendar.getTime(), buffer, fieldPosition);
            break;
        default:
            // no month
        }
        return buffer;
    }

    /**
     * Appends the day to the string buffer.
     * @param calendar the calendar
     * @param buffer the string buffer
     * @return the string buffer
     */
    private StringBuffer appendDay(Calendar calendar, StringBuffer buffer) {
        switch (dayStyle) {
        case 0: // 1 digit
            FormatFactory.appendPadded(buffer, calendar.get(Calendar.DAY_OF_MONTH), 0, padChar);
            break;
        case 1: // 2 digit
            FormatFactory.appendPadded(buffer, calendar.get(Calendar.DAY_OF_MONTH), 2, padChar);
            break;
        default:
            // no day
        }
        return buffer;
    }

    /**
     * Appends the weekday (if enabled) to the string buffer.
     * @param calendar the calendar
     * @param buffer the string buffer
     * @param preSeparator if 'true' and the weekday should appear, the separator is added before the weekday
     * @return the string buffer
     */
    private StringBuffer appendWeekday(Calendar calendar, StringBuffer buffer, boolean preSeparator) {
        // A style above 1 suppresses the weekday entirely, together with its brackets and
        // separator.
        if (weekdayStyle > 1) {
            return buffer;
        }
        
        if (preSeparator) {
            buffer.append(weekdaySeparator);
        }
        
        switch (weekdayBrackets) {
        case 1: // ( )
            buffer.append('(');
            break;
        case 2: // < >
            buffer.append('<');
            break;
        case 3: // [ ]
        // Bracket styles 3 and 4 both use square brackets.
        case 4: // [ ]
            buffer.append('[');
            break;
        default:
            // do nothing
        }
        
        switch (weekdayStyle) {
        case 0: // Short
            new SimpleDateFormat("EE", locale).format(calendar.getTime(), buffer, fieldPosition);
            break;
        case 1: // Full
            new SimpleDateFormat("EEEE", locale).format(calendar.getTime(), buffer, fieldPosition);
            break;
        default:
            // no weekday
        }

        switch (weekdayBrackets) {
        case 1: // ( )
            buffer.append(')');
            break;
        case 2: // < >
            buffer.append('>');
            break;
        case 3: // [ ]
        case 4: // [ ]
            buffer.append(']');
            break;
        default:
            // do nothing
        }
        
        // As a prefix the separator follows the weekday. As a suffix, with preSeparator true, it
        // precedes it.
        if (!preSeparator) {
            buffer.append(weekdaySeparator);
        }

        return buffer;
    }

    /**
     * Appends the date to the string buffer. Order is given by parameters.
     * @param calendar the calendar
     * @param buffer the string buffer
     * @return the string buffer
     */
    private StringBuffer appendDate(Calendar calendar, StringBuffer buffer) {
        if (weekdayPosition == 0) { // as prefix
            appendWeekday(calendar, buffer, false);
        }
        buffer.append(prefix);
        // A separator is written only when another part follows it. With day and month in two
        // digits, no year and "." as separators, DMY gives "05.03" without a trailing dot.
        switch (orderStyle) {
        case 0: // YMD
            if (yearStyle == 0 || yearStyle == 1) { // 2- or 4-digit
                appendYear(calendar, buffer);
                if ((monthStyle >= 0 && monthStyle <= 3) || dayStyle == 0 || dayStyle == 1) {
                    buffer.append(firstSeparator);
                }
            }
            if (monthStyle >= 0 && monthStyle <= 3) {
                appendMonth(calendar, buffer);
                if (dayStyle == 0 || dayStyle == 1) {
                    buffer.append(secondSeparator);
                }
            }
            // Appended unconditionally, because appendDay itself writes nothing when the day is
            // switched off.
            appendDay(calendar, buffer);
            break;
        case 1: // DMY
            if (dayStyle == 0 || dayStyle == 1) {
                appendDay(calendar, buffer);
                if ((monthStyle >= 0 && monthStyle <= 3) || yearStyle == 0 || yearStyle == 1) {
                    buffer.append(firstSeparator);
                }
            }
            if (monthStyle >= 0 && monthStyle <= 3) {
                appendMonth(calendar, buffer);
                if (yearStyle == 0 || yearStyle == 1) {
                    buffer.append(secondSeparator);
                }
            }
            appendYear(calendar, buffer);
            break;
        case 2: // MDY
            if (monthStyle >= 0 && monthStyle <= 3) {
                appendMonth(calendar, buffer);
                if (dayStyle == 0 || dayStyle == 1 || yearStyle == 0 || yearStyle == 1) {
                    buffer.append(firstSeparator);
                }
            }
            if (dayStyle == 0 || dayStyle == 1) {
                appendDay(calendar, buffer);
                if (yearStyle == 0 || yearStyle == 1) {
                    buffer.append(secondSeparator);
                }
            }
            appendYear(calendar, buffer);
            break;
        case 3: // MY
            appendMonth(calendar, buffer);
            // In month-year order the separator is always written, even if month or year is
            // switched off.
            buffer.append(secondSeparator);
            appendYear(calendar, buffer);
            break;
        default:
            // do nothing
        }
        buffer.append(suffix);
        // A weekdayPosition other than 0 or 1 shows no weekday.
        if (weekdayPosition == 1) { // as suffix
            appendWeekday(calendar, buffer, true);
        }
        return buffer;
    }

    /**
     * @see java.text.DateFormat#format(Date, StringBuffer, FieldPosition)
     */
    @Override
    public StringBuffer format(Date date, StringBuffer buffer, FieldPosition pos) {
        // Errors are written into the output instead of being thrown. A null date, for instance,
        // appends "(java.lang.NullPointerException)". The FieldPosition argument is ignored.
        try {
            calendar.setTime(date);
            return appendDate(calendar, buffer);
        } catch (Exception e) {
            return buffer.append("("+e+")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * @see java.text.DateFormat#parse(String, ParsePosition)
     */
    @Override
    public Date parse(String source, ParsePosition pos) {
        // This format only formats. Every parse attempt throws.
        throw new UnsupportedOperationException();
    }
}
