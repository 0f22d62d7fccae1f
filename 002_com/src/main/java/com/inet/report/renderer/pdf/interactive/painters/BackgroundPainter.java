/*
 * Paints a widget's background fill and a border over the full boundary, starting at the
 * appearance origin. The border is drawn with a new style built from the line width and color of
 * the given one. setState has no effect.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.PdfContext;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Rectangle;

/**
 * This painter paints the background color and a simple border of the widget
 */
public class BackgroundPainter implements Painter
{
    @Override
    public void setState( boolean state )
    {
        // Nothing more to set
    }

    @Override
    public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                       TextAttributes textStyle )
    {
        // -1 means no background color, and nothing is filled in that case.
        if( border.getBackColor() != -1 )
        {
            context.getCanvas().fillRect( 0, 0, boundary.width, boundary.height, border.getBackColor() );
        }
        int color = 0;
        if( border.getBorderColor() != -1 )
        {
            color = border.getBorderColor();
        }

        // With no border color, no border is drawn at all.
        if( border.getBorderColor() != -1 )
        {
            BorderStyle fixed =
                new BorderStyle( 1, 1, 1, 1, border.getLineWidth(), color, -1, 0, 0, 0, 0 );
            context.getCanvas().drawBox( 0, 0, boundary.width, boundary.height, fixed, null, null, false );
        }
    }
}
