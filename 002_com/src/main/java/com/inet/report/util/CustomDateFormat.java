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
 * Format a date using the defined order and separators. It does not use any pattern.
 * Instead it gets the desired output format by configuration.
 */
public class CustomDateFormat extends DateFormat {

    /**
     * A single FieldPosition is shared by every instance. It is only passed as an unused output
     * argument to SimpleDateFormat.
     */
    private static final FieldPosition fieldPosition = new FieldPosition(0);

    /**
     * The order of the date elements.
     */
    private final int dateOrder;

    /**
     * Defines, how the year is represented in the formated string.
     */
    private final int yearType;

    /**
     * Defines, how the month is represented in the formated string.
     */
    private final int monthType;

    /**
     * Defines, how the day is represented in the formated string.
     */
    private final int dayType;

    /**
     * Defines, how the day of week is represented in the formated string.
     */
    private final int dayOfWeekType;

    /**
     * The leading separator string, which is displayed before the date.
     */
    private final String datePrefixSeparator;

    /**
     * The first separator string between elements of the date.
     */
    private final String dateFirstSeparator;

    /**
     * The second separator string between elements of the date.
     */
    private final String dateSecondSeparator;

    /**
     * The last separator string, which is displayed behind the date.
     */
    private final String dateSuffixSeparator;

    /**
     * The separator between date and dayOfWeek.
     */
    private final String dayOfWeekSeparator;

    /**
     * The position of the day of week: 0 before the date, 1 behind the date.
     */
    private final int dayOfWeekPosition;

    /**
     * Defines which characters are used to enclose the weekday string.
     */
    private final int dayOfWeekEnclosure;

    /**
     * The locale to format with
     */
    private final Locale locale;

    /**
     * The padding char to use for digits
     */
    private final char paddingChar;

    /**
     * Create a format for dates
     *
     * @param dateOrder the order of year, month and day.
     * @param yearType year with 2 or 4 digits.
     * @param monthType month as number or name.
     * @param dayType day with 1 or 2 digits.
     * @param dayOfWeekType day of week as short or long name.
     * @param datePrefixSeparator The separator before the first date element.
     * @param dateFirstSeparator The separator between first and second date
     *        element.
     * @param dateSecondSeparator The separator between second and third date
     *        element.
     * @param dateSuffixSeparator The separator after the third date element.
     * @param dayOfWeekSeparator The separator before or after the day ob week.
     * @param dayOfWeekPosition The position of day of week
     * @param dayOfWeekEnclosure The bracket type around day of week.
     * @param locale The locale to format with
     * @param paddingChar the padding char
     */
    public CustomDateFormat(int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, String datePrefixSeparator, String dateFirstSeparator,
            String dateSecondSeparator, String dateSuffixSeparator, String dayOfWeekSeparator, int dayOfWeekPosition, int dayOfWeekEnclosure,
            Locale locale, char paddingChar) {
        super();
        // The calendar field is inherited from DateFormat and is mutated on every format call, so
        // one instance must not be shared across threads.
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
        this.dayOfWeekPosition = dayOfWeekPosition;
        this.dayOfWeekEnclosure = dayOfWeekEnclosure;
        this.locale = locale;
        this.paddingChar = paddingChar;
    }

    /**
     * Create a format for dates from the given settings.
     *
     * @param settings the settings with order, types and separators
     * @param locale The locale to format with
     * @param paddingChar the padding char
     */
    public CustomDateFormat(DateFormatSettings settings, Locale locale, char paddingChar) {
        super();
        calendar = new GregorianCalendar();
        this.dateOrder = settings.getDateOrder();
        this.yearType = settings.getYearType();
        this.monthType = settings.getMonthType();
        this.dayType = settings.getDayType();
        this.dayOfWeekType = settings.getDayOfWeekType();
        this.datePrefixSeparator = settings.getDatePrefixSeparator();
        this.dateFirstSeparator = settings.getDateFirstSeparator();
        this.dateSecondSeparator = settings.getDateSecondSeparator();
        this.dateSuffixSeparator = settings.getDateSuffixSeparator();
        this.dayOfWeekSeparator = settings.getDayOfWeekSeparator();
        this.dayOfWeekPosition = settings.getDayOfWeekPosition();
        this.dayOfWeekEnclosure = settings.getDayOfWeekEnclosure();
        this.locale = locale;
        this.paddingChar = paddingChar;
    }

    /**
     * Append the year to the string buffer.
     *
     * @param calendar calendar to read year from
     * @param sb string buffer to append to.
     * @return The string buffer.
     */
    private StringBuffer formatYear(Calendar calendar, StringBuffer sb) {
        switch (yearType) {
            case 0:
                // With width 2, the exact result depends on FormatFactory.appendDigits. The value
                // passed is the full calendar year.
                FormatFactory.appendDigits(sb, calendar.get(Calendar.YEAR), 2, paddingChar);
                break;
            case 1:
                FormatFactory.appendDigits(sb, calendar.get(Calendar.YEAR), 4, paddingChar);
                break;
            default:
        }
        return sb;
    }

    /**
     * Append the month to the string buffer.
     *
     * @param calendar calendar to read year from
     * @param sb string buffer to append to.
     * @return The string buffer.
     */
    private StringBuffer formatMonth(Calendar calendar, StringBuffer sb) {
        switch (monthType) {
            case 0:
                // Calendar.MONTH is zero-based, so 1 is added. For example January is stored as 0
                // and printed as 1.
                FormatFactory.appendDigits(sb, calendar.get(Calendar.MONTH) + 1, 0, paddingChar);
                break;
            case 1:
                FormatFactory.appendDigits(sb, calendar.get(Calendar.MONTH) + 1, 2, paddingChar);
                break;
            case 2:
                // A new SimpleDateFormat is created on each call. It appends the localized short
                // (MMM) or full (MMMM) month name directly into sb.
                new SimpleDateFormat("MMM", locale).format(calendar.getTime(), sb, fieldPosition);
                break;
            case 3:
                new SimpleDateFormat("MMMM", locale).format(calendar.getTime(), sb, fieldPosition);
                break;
            default:
        }
        return sb;
    }

    /**
     * Append the day to the string buffer.
     *
     * @param calendar calendar to read year from
     * @param sb string buffer to append to.
     * @return The string buffer.
     */
    private StringBuffer formatDay(Calendar calendar, StringBuffer sb) {
        switch (dayType) {
            case 0:
                FormatFactory.appendDigits(sb, calendar.get(Calendar.DAY_OF_MONTH), 0, paddingChar);
                break;
            case 1:
                FormatFactory.appendDigits(sb, calendar.get(Calendar.DAY_OF_MONTH), 2, paddingChar);
                break;
            default:
        }
        return sb;
    }

    /**
     * Append the day of week to the string buffer.
     *
     * @param calendar calendar to read year from
     * @param sb string buffer to append to.
     * @param addPrefix A flag, if true a separator will append as prefix.
     * @return The string buffer.
     */
    private StringBuffer formatDayOfWeek(Calendar calendar, StringBuffer sb, boolean addPrefix) {
        // A dayOfWeekType above 1 means no weekday. The whole block is skipped, including the
        // separator and the enclosure.
        if (dayOfWeekType > 1) {
            return sb;
        }
        // The separator sits on the side that faces the date. With a prefix it goes before the
        // weekday when the weekday follows the date, otherwise after the weekday when it comes
        // first.
        if (addPrefix) {
            sb.append(dayOfWeekSeparator);
        }
        switch (dayOfWeekEnclosure) {
            case 1:
                sb.append('(');
                break;
            case 2:
                sb.append('<');
                break;
            case 3:
            // Enclosure values 3 and 4 both produce square brackets. Any other value produces no
            // brackets.
            case 4:
                sb.append('[');
                break;
            default:
        }
        switch (dayOfWeekType) {
            case 0:
                new SimpleDateFormat("EE", locale).format(calendar.getTime(), sb, fieldPosition);
                break;
            case 1:
                new SimpleDateFormat("EEEE", locale).format(calendar.getTime(), sb, fieldPosition);
                break;
            default:
        }
        switch (dayOfWeekEnclosure) {
            case 1:
                sb.append(')');
                break;
            case 2:
                sb.append('>');
                break;
            case 3:
            case 4:
                sb.append(']');
                break;
            default:
        }
        if (!addPrefix) {
            sb.append(dayOfWeekSeparator);
        }
        return sb;
    }

    /**
     * Append the date to the string buffer.
     *
     * @param calendar calendar to read year from
     * @param sb string buffer to append to.
     * @return The string buffer.
     */
    private StringBuffer formatDate(Calendar calendar, StringBuffer sb) {
        // Position 0 puts the weekday before the prefix separator and position 1 puts it after the
        // suffix separator. Any other value leaves it out.
        if (dayOfWeekPosition == 0) {
            formatDayOfWeek(calendar, sb, false);
        }
        sb.append(datePrefixSeparator);
        switch (dateOrder) {
            case 0:
                // year, month, day
                if (yearType == 0 || yearType == 1) {
                    formatYear(calendar, sb);
                    if ((monthType >= 0 && monthType <= 3)
                        || dayType == 0 || dayType == 1) {
                        sb.append(dateFirstSeparator);
                    }
                }
                if (monthType >= 0 && monthType <= 3) {
                    formatMonth(calendar, sb);
                    if (dayType == 0 || dayType == 1) {
                        sb.append(dateSecondSeparator);
                    }
                }
                formatDay(calendar, sb);
                break;
            case 1:
                // day, month, year
                if (dayType == 0 || dayType == 1) {
                    formatDay(calendar, sb);
                    if ((monthType >= 0 && monthType <= 3)
                        || yearType == 0 || yearType == 1) {
                        sb.append(dateFirstSeparator);
                    }
                }
                if (monthType >= 0 && monthType <= 3) {
                    formatMonth(calendar, sb);
                    if (yearType == 0 || yearType == 1) {
                        sb.append(dateSecondSeparator);
                    }
                }
                formatYear(calendar, sb);
                break;
            case 2:
                // month, day, year
                if (monthType >= 0 && monthType <= 3) {
                    formatMonth(calendar, sb);
                    if (dayType == 0 || dayType == 1 || yearType == 0
                        || yearType == 1) {
                        sb.append(dateFirstSeparator);
                    }
                }
                if (dayType == 0 || dayType == 1) {
                    formatDay(calendar, sb);
                    if (yearType == 0 || yearType == 1) {
                        sb.append(dateSecondSeparator);
                    }
                }
                formatYear(calendar, sb);
                break;
            case 3:
                // month, year
                formatMonth(calendar, sb);
                sb.append(dateSecondSeparator);
                formatYear(calendar, sb);
                break;
            default:
        }
        sb.append(dateSuffixSeparator);
        if (dayOfWeekPosition == 1) {
            formatDayOfWeek(calendar, sb, true);
        }
        return sb;
    }

    /**
     * Formats a Date into a date/time string.
     *
     * @param date a Date to be formatted into a date/time string.
     * @param toAppendTo the StringBuffer where the text is to be appended
     * @param fieldPosition keeps track on the position of the field within the
     * returned string. Ignored
     * @return the string buffer passed in as toAppendTo, with formatted text
     * appended.
     */
    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        try {
            // setTime overwrites the shared calendar state. The calendar's own time zone and the
            // default zone apply.
            calendar.setTime(date);
            return formatDate(calendar, toAppendTo);
        } catch (Exception e) {
            // Errors are written into the output text as "(exception)" and are not thrown, so a
            // formatting failure still yields a string.
            return toAppendTo.append("(" + e + ")");
        }
    }

    /**
     * Parsing is not supported.
     *
     * @param source The date/time string to be parsed
     * @param pos the parse position
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    @Override
    public Date parse(String source, ParsePosition pos) {
        throw new UnsupportedOperationException();
    }
}
