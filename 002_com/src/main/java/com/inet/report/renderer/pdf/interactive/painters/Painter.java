package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.PdfContext;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Rectangle;

/**
 * This interface is used to paint the appearance of form fields
 */
public interface Painter
{
    /**
     * @param state the state of this painter
     */
    public void setState( boolean state );

    /**
     * @param context the pdf context to paint this widget field
     * @param boundary the bounds from the model
     * @param border the used border for this widget
     * @param field the field data of the widget
     * @param textStyle the text style of the widget
     */
    public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                       TextAttributes textStyle );
}
