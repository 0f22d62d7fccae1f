package com.inet.report.renderer.doc;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;

import java.util.Date;

/**
 * A layout that can write number, date/time and boolean values.
 */
public interface NumberDateBooleanWriter {

    /**
     * Writes a number value.
     *
     * @throws ReportException if an exception occurs
     */
    void writeNumber( Number value, String fieldText, NumberFormatSettings format, FontContext fontContext,
                      int xRelPosition ) throws ReportException;

    /**
     * Writes a date value.
     *
     * @throws ReportException if an exception occurs
     */
    void writeDate( Date value, String fieldText, DateFormatSettings format, FontContext fontContext,
                    int xRelPosition ) throws ReportException;

    /**
     * Writes a date value with a time format.
     *
     * @throws ReportException if an exception occurs
     */
    void writeFormattedDate( Date value, String fieldText, TimeFormatSettings format,
                             FontContext fontContext, int xRelPosition ) throws ReportException;

    /**
     * Writes a date value with a date and a time format.
     *
     * @throws ReportException if an exception occurs
     */
    void writeDateWithTime( Date value, String fieldText, DateTimeFormatSettings format, DateFormatSettings dateFormat,
                            TimeFormatSettings timeFormat, FontContext fontContext, int xRelPosition )
        throws ReportException;

    /**
     * Writes a boolean value.
     *
     * @throws ReportException if an exception occurs
     */
    void writeBoolean( Boolean value, String fieldText, BooleanFormatSettings format, FontContext fontContext, int xRelPosition )
        throws ReportException;

}
