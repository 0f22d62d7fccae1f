/*
 * Records one deferred call that writes a date with both date and time formatting. The constructor
 * keeps the date and three settings objects, and passes the text, font context and index to
 * ValueBase. apply later replays all of them unchanged on whichever NumberDateBooleanWriter it
 * receives.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateFormatSettings;
import com.inet.report.renderer.doc.DateTimeSettings;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;
import com.inet.report.renderer.doc.TimeFormatSettings;

import java.util.Date;

/**
 * A call to
 * {@link NumberDateBooleanWriter#writeDateWithTime(Date, String, DateTimeSettings, DateFormatSettings, TimeFormatSettings, FontContext, int)}
 */
class DateTimeValue extends ValueBase
{

    /**
     * Three settings are kept because the writer takes the combined date-time settings and the
     * separate date and time settings as distinct arguments.
     */
    private final DateTimeSettings dateTimeSettings;
    private final TimeFormatSettings timeSettings;
    private final DateFormatSettings dateSettings;
    
    private final Date date;

    /**
     * Creates a new instance
     *
     * @param date
     * @param text
     * @param dateTimeSettings
     * @param dateSettings
     * @param timeSettings
     * @param context 
     * @param index 
     */
    public DateTimeValue( Date date, String text, DateTimeSettings dateTimeSettings,
                          DateFormatSettings dateSettings, TimeFormatSettings timeSettings, FontContext context, int index )
    {
        super( text, context, index );
        this.date = date;
        this.dateTimeSettings = dateTimeSettings;
        this.dateSettings = dateSettings;
        this.timeSettings = timeSettings;
    }

    @Override
    void apply( NumberDateBooleanWriter exporter ) throws ReportException
    {
        // Text, context and index come from the ValueBase getters; the argument order must match
        // the writer's signature exactly.
        exporter.writeDateWithTime( date, getText(), dateTimeSettings, dateSettings, timeSettings, getContext(), getIndex() );
    }
}
