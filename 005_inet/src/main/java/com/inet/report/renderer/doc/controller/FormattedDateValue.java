package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;
import com.inet.report.renderer.doc.TimeFormatSettings;

import java.util.Date;

/**
 * A call to
 * {@link NumberDateBooleanWriter#writeFormattedDate(Date, String, TimeFormatSettings, FontContext, int)}
 */
class FormattedDateValue extends ValueBase
{

    private final TimeFormatSettings timeSettings;

    private final Date date;

    /**
     * Creates a new instance
     *
     * @param date
     * @param numberString
     * @param timeSettings
     * @param context
     * @param idx
     */
    public FormattedDateValue( Date date, String numberString, TimeFormatSettings timeSettings,
                               FontContext context, int idx )
    {
        // The formatted number string becomes the base text, so getText returns it and apply
        // passes it alongside the raw date.
        super( numberString, context, idx );
        this.date = date;
        this.timeSettings = timeSettings;
    }

    @Override
    void apply( NumberDateBooleanWriter exporter ) throws ReportException
    {
        // Both the Date and its preformatted text are handed over, together with the time settings
        // and the context and index held by the base.
        exporter.writeFormattedDate( date, getText(), timeSettings, getContext(), getIndex() );
    }
}
