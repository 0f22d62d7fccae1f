package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * A wrapper to call drawFormField from <c>com.inet.report.renderer.doc.FixedLayout</c> in a document
 * spooler.
 */
public class DrawFormField extends FixedLayoutOperation
{

    private final Adornment adornment;

    private final int formFieldType;

    private final String[] values;

    private final FontContext fontContext;

    private final int y;

    private final int x;

    private final int height;

    private final int width;

    /**
     * Not final, unlike the other fields, but it is only set in the constructor.
     */
    private String fieldName;

    /**
     * Create an operation that draws a form field of a given type.
     * 
     * @param x The left position of the rectangle
     * @param y The top position of the rectangle
     * @param width The width of the rectangle
     * @param height The height of the rectangle
     * @param adornment of the rectangle
     * @param formFieldType of the form field
     * @param values The value that is rendered
     * @param fontContext The font to use for the text
     * @param fieldName The name of this form field. Used to identify reused named form fields.
     */
    public DrawFormField( int x, int y, int width, int height, Adornment adornment, int formFieldType, String[] values,
                          FontContext fontContext, String fieldName )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.formFieldType = formFieldType;
        this.values = values;
        this.fontContext = fontContext;
        this.fieldName = fieldName;
    }

    @Override
    void draw( FixedLayout document ) throws ReportException
    {
        // All stored values go through unchanged; the field name lets the layout match reused
        // named fields.
        document.drawFormField( x, y, width, height, adornment, formFieldType, values, fontContext, fieldName );
    }

}
