package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BooleanFormatSpec;
import com.inet.report.renderer.doc.ValueFormatter;

/**
 * Bool value display operation
 */
class DisplayValueOperation extends DisplayValueLayout {

    private final Boolean value;

    private final BooleanFormatSpec target;

    /**
     * Create a new operation
     *
     * @param value  the Boolean value
     * @param display the display value
     * @param target the format
     * @param style  the text style
     * @param width  the element width
     */
    public DisplayValueOperation( Boolean value, String display, BooleanFormatSpec target, TextAttributes style,
                                  int width ) {
        super( display, style, width );
        this.value = value;
        this.target = target;
    }

    /**
     * Both the raw Boolean and its display text are passed on, together with the format spec,
     * style and width captured at construction.
     */
    @Override
    void applyToDocument( ValueFormatter graphics ) throws ReportException {
        graphics.formatBoolean( value, getDisplay(), target, getStyle(), getWidthValue() );
    }

}
