package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.TextStyle;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.FormattedValueRenderer;

import java.util.Date;

/**
 * Date task without a time format or a date order and separator.
 */
class DateOnlyLayoutOp extends TextLayoutOp
{
    private final DateFormatSettings formatType;

    private final Date            date;

    /**
     * Creates a new instance with date.
     *
     * @param date the date this value based on
     * @param text the preformatted text
     * @param formatType the formatType the orderSeparator was formated
     * @param font the Font
     * @param size the size
     */
    public DateOnlyLayoutOp( Date date, String text, DateFormatSettings formatType, TextStyle font, int size )
    {
        super( text, font, size );
        this.date = date;
        this.formatType = formatType;
    }

    @Override
    void apply( FormattedValueRenderer formatter ) throws ReportException
    {
        // Passes the raw date, its preformatted text and the date format settings.
        formatter.render( date, getText(), formatType, getFont(), getSize() );
    }
}
