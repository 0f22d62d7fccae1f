/*
 * Paints a widget's background and border from the given BorderStyle, then resets font, alpha,
 * character spacing, text offset, bold and text state on the canvas's current layer. TextField2
 * uses it as the painter of its normal appearance. setState has no effect.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.PdfContext;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.model.ContentStream;

import java.awt.Rectangle;

/**
 * Simple painter to reset all graphic state values
 */
public class GraphicsStatePainter implements Painter
{
    @Override
    public void setState( boolean state )
    {
        // Nothing more to set here
    }

    @Override
    public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                       TextAttributes textStyle )
    {
        // draw background
        if( border.getBackColor() != -1 )
        {
            // -1 means no background color, so nothing is filled.
            context.getCanvas().fillRect( 0, 0, boundary.width, boundary.height, border.getBackColor() );
        }
        // draw border
        if( border.getBorderColor() != -1 )
        {
            // Unlike BackgroundPainter, this passes the given border style to drawBox unchanged.
            context.getCanvas().drawBox( 0, 0, boundary.width, boundary.height, border, null, null, false );
        }

        // The resets act on the current layer only after the background and border have been drawn
        // into it.
        ContentStream out = context.getCanvas().getCurrentLayer();
        out.resetFont();
        out.resetAlpha();
        out.resetCharSpacing();
        out.resetTextOffset();
        out.resetBold();
        out.resetTextState();
    }
}
