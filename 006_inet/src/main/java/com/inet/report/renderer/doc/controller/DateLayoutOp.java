package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeOrderSeparator;
import com.inet.report.renderer.doc.FormattedValueRenderer;
import com.inet.report.renderer.doc.TimeFormat;

import java.util.Date;

/**
 * Date task carrying every format part: date order and separator, date format settings and time
 * format.
 */
class DateLayoutOp extends TextLayoutOp
{
    private final DateTimeOrderSeparator orderSeparator;

    private final Date            date;

    private final TimeFormat      timeFormat;

    private final DateFormatSettings formatType;

    /**
     * Creates a new instance with date.
     *
     * @param date the date this value based on
     * @param text the preformatted text
     * @param orderSeparator he orderSeparator the date was formated
     * @param formatType the formatType the orderSeparator was formated
     * @param timeFormat the timeFormat the time was formated
     * @param font the font
     * @param size the size
     */
    public DateLayoutOp( Date date, String text, DateTimeOrderSeparator orderSeparator,
                         DateFormatSettings formatType, TimeFormat timeFormat, TextStyle font, int size )
    {
        super( text, font, size );
        this.date = date;
        this.orderSeparator = orderSeparator;
        this.formatType = formatType;
        this.timeFormat = timeFormat;
    }

    @Override
    void apply( FormattedValueRenderer formatter ) throws ReportException
    {
        // This overload gets all three format values; DateOnlyLayoutOp and ValueLayoutOpWithDate
        // pass only part of them.
        formatter.render( date, getText(), orderSeparator, formatType, timeFormat, getFont(), getSize() );
    }
}
