package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FieldDefinition;

import java.awt.Rectangle;

/**
 * Painter interface for field widgets do get the field value painted.
 * 
 */
public interface Painter
{

    /**
     * Paint the field into normal appearance stream.
     * @param canvas canvas to paint on
     * @param bounds area to paint
     * @param border border to draw around
     * @param field the field definition object
     * @param font FontContext
     */
    public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field, FontContext font );

    /**
     * Set the checked state.
     * @param checked bool
     */
    public void setChecked( boolean checked );
}
