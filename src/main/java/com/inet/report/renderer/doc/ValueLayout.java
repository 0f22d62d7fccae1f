package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;

import java.sql.Date;
import java.sql.Time;

/**
 * This interface brings the possibility for a layout to know very exactly, what is currently
 * drawn and can anticipate the value formatting, depending on different conditions.
 *
 */
public interface ValueLayout
{
    /**
     * Writes a number value.
     *
     * @param n
     *            the decimal value
     * @param str
     *            the already formatted string
     * @param numberFormat
     *            the NumberValueFormat
     * @param context
     *            the Context (font)
     * @param x
     *            the x position
     * @throws ReportException
     *             if an error occurs
     */
    void drawNumberValue( Number n, String str, NumberValueFormat numberFormat, FontContext context, int x ) throws ReportException;

    /**
     * Writes a date value.
     *
     * @param n
     *            the date value
     * @param str
     *            the already formatted string
     * @param dateFormat
     *            the DateValueFormat
     * @param context
     *            the Context (font)
     * @param x
     *            the x position
     * @throws ReportException
     *             if an error occurs
     */
    void drawDateValue( Date n, String str, DateValueFormat dateFormat, FontContext context, int x ) throws ReportException;

    /**
     * Writes a time value.
     *
     * @param n
     *            the time value
     * @param str
     *            the already formatted string
     * @param timeFormat
     *            the TimeValueFormat
     * @param context
     *            the Context (font)
     * @param x
     *            the x position
     * @throws ReportException
     *             if an error occurs
     */
    void drawTimeValue( Time n, String str, TimeValueFormat timeFormat, FontContext context, int x ) throws ReportException;

    /**
     * Writes a date+time value.
     *
     * @param n
     *            the date+time value
     * @param str
     *            the already formatted string
     * @param dateTimeFormat
     *            the DateTimeValueFormat
     * @param dateFormat
     *            the DateValueFormat
     * @param timeFormat
     *            the TimeValueFormat
     * @param context
     *            the Context (font)
     * @param x
     *            the x position
     * @throws ReportException
     *             if an error occurs
     */
    void drawDateTimeValue( java.util.Date n, String str, DateTimeValueFormat dateTimeFormat,
        DateValueFormat dateFormat, TimeValueFormat timeFormat, FontContext context, int x ) throws ReportException;

    /**
     * Writes a boolean value.
     *
     * @param n
     *            the boolean value
     * @param str
     *            the already formatted string
     * @param boolFormat
     *            the BooleanValueFormat
     * @param context
     *            the Context (font)
     * @param x
     *            the x position
     * @throws ReportException
     *             if an error occurs
     */
    void drawBooleanValue( Boolean n, String str, BooleanValueFormat boolFormat, FontContext context, int x ) throws ReportException;
}
