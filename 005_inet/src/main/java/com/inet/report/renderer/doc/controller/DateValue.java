package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;

import java.util.Date;

/**
 * A call to {@link NumberDateBooleanWriter#writeDate(Date, String, DateFormatSettings, FontContext, int)}
 */
class DateValue extends ValueBase
{

    private final DateFormatSettings dateSettings;

    private final Date date;

    /**
     * Creates a new instance
     *
     * @param date
     * @param text
     * @param dateSettings
     * @param context 
     * @param index 
     */
    public DateValue( Date date, String text, DateFormatSettings dateSettings, FontContext context, int index )
    {
        // Text, context and index are held by the base class.
        super( text, context, index );
        this.date = date;
        this.dateSettings = dateSettings;
    }

    @Override
    void apply( NumberDateBooleanWriter exporter ) throws ReportException
    {
        // Both the raw Date and its formatted text are passed, so the writer gets the value as
        // well as its display form.
        exporter.writeDate( date, getText(), dateSettings, getContext(), getIndex() );
    }
}
