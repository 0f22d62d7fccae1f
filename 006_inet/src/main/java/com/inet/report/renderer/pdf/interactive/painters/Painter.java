package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Rectangle;

/**
 * The interface for all form field painters. The painters are responsible to paint the content
 * of a form field (its decoration, colors etc. and it's text)
 *
 */
public interface Painter
{

    /**
     * This method is called to paint a FormField.
     *
     *   @param r the bounds (width and height in user space)
     */
    public void paint( FontOptions fcc, Rectangle r, Adornment adornment, FormField formField, TextStyle style );

    /**
     * Painters that have no checked state ignore this call.
     */
    public void setChecked( boolean checked );
}
