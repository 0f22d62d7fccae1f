/*
 * Page operation that captures a field's box, border style, alignment and already formatted value
 * strings, then draws them in one drawChart call on the page renderer. The value array is stored
 * by reference, so changes the caller makes to it after construction are seen when the command is
 * applied.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Command to draw a field with its formatted values.
 */
public class FieldDrawCommand extends PageOperation
{

    private final int y;

    private final int height;

    private final int x;

    private final int width;

    private final int alignment;

    private final String[] fieldValues;

    private final BorderStyle renderState;

    private final TextAttributes layout;

    /**
     * The only non-final field, though nothing shown reassigns it after construction.
     */
    private String fieldName;

    public FieldDrawCommand(
                            int x,
                            int y,
                            int width,
                            int height,
                            BorderStyle renderState,
                            int alignment,
                            String[] formattedValues,
                            TextAttributes style,
                            String fieldName )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.renderState = renderState;
        this.alignment = alignment;
        // The array reference is kept, not copied.
        this.fieldValues = formattedValues;
        this.layout = style;
        this.fieldName = fieldName;
    }

    @Override
    void applyToPage( PageRenderer pageRenderer ) throws ReportException
    {
        // Arguments follow the constructor's order; the command adds no checks or conversions of
        // its own.
        pageRenderer.drawChart( x, y, width, height, renderState, alignment, fieldValues, layout, fieldName );
    }
}
