/*
 * Declares the callbacks through which a renderer receives typed values (number, date, time,
 * date-time, boolean). Each call also gets the raw format string, a settings or formatter object,
 * the font and a row index, and each may throw ReportException.
 */
package com.inet.report.renderer.doc;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.ReportException;

import java.sql.Date;
import java.sql.Time;

/**
 * Write typed values
 *
 */
public interface ValueSink
{

    void writeNumber( Number num, String formatString, NumberFormatter formatter, StyledFontKey key, int row )
        throws ReportException;

    void writeDate( Date date, String formatString, DateFormatSettings formatter, StyledFontKey key, int row )
        throws ReportException;

    void writeTime( Time time, String formatString, TimeFormatSettings formatter, StyledFontKey key, int row )
        throws ReportException;

    /**
     * Date-time values get a DateFormatSettings and a TimeFormatSettings besides the combined
     * formatter. They take java.util.Date rather than the java.sql types used by writeDate and
     * writeTime.
     */
    void writeDateTime( java.util.Date date, String formatString, DateTimeFormat2 formatter, DateFormatSettings dt, TimeFormatSettings tf,
            StyledFontKey key, int row )
                throws ReportException;

    void writeBoolean( Boolean val, String formatString, BooleanFormat formatter, StyledFontKey key, int row )
        throws ReportException;

}
