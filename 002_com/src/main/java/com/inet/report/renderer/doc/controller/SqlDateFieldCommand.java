/*
 * Holds a java.sql.Date with its display text and one date format spec. When applied, it passes
 * them with the inherited style and width to the value formatter's formatSqlDate. Unlike
 * DateFieldCommand, it uses no time spec and no date-time format.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.ValueFormatter;

import java.sql.Date;

/**
 * Passes a SQL date value together with its format to the value formatter.
 */

class SqlDateFieldCommand extends DisplayValueLayout
{
    private final DateFormatSpec formatter;

    private final Date value;

    public SqlDateFieldCommand( final Date value, final String display, final DateFormatSpec formatter, final TextAttributes style,
            final int widthValue )
    {
        super( display, style, widthValue );
        this.value = value;
        this.formatter = formatter;
    }

    @Override
    void applyToValue( ValueFormatter valueFormatter ) throws ReportException
    {
        // The display text, style and width come from the superclass, set by the super call.
        valueFormatter.formatSqlDate( value, getDisplay(), formatter, getStyle(), getWidthValue() );
    }
}
