/*
 * Value-layout operation that carries a number together with its display text, number format, text
 * style and width. When applied it passes all of these to ValueFormatter.formatNumber, so the
 * value target receives both the raw number and its formatted display.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.NumberFormatSpec;
import com.inet.report.renderer.doc.ValueFormatter;

class NumberValueOperation extends DisplayValueLayout {

    private final Number value;

    private final NumberFormatSpec target;

    public NumberValueOperation( Number value, String display, NumberFormatSpec target, TextAttributes style, int width ) {
        super( display, style, width );
        this.value = value;
        this.target = target;
    }

    @Override
    void applyToDocument( ValueFormatter graphics ) throws ReportException {
        graphics.formatNumber( value, getDisplay(), target, getStyle(), getWidthValue() );
    }

}
