/*
 * Paints a field's background and frame from its CellBorder, then calls the reset methods for fill
 * color, stroke color, line width, dash, font and clip on the content stream the graphics wrote
 * to. setChecked does nothing.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FieldDefinition;
import com.inet.report.renderer.pdf.model.ContentStream;

import java.awt.Rectangle;

/**
 * Reset state painter.
 * 
 */
public class ResetStatePainter implements com.inet.report.renderer.pdf.interactive.painters.Painter
{

    @Override
    public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border,
                                FieldDefinition field, FontContext fontCtx )
    {
        int back = border.getBackColor();
        // A value of -1 marks an unset color, so the background and the frame are each skipped
        // when their color is -1.
        if( back != -1 )
        {
            canvas.getGraphics().fillBackground( 0, 0, bounds.width, bounds.height, border.getBackColor() );
        }
        if( border.getLineColor() != -1 )
        {
            canvas.getGraphics().drawBorder( 0, 0, bounds.width, bounds.height, border, null, null, false );
        }

        // Fetched after drawing, so the resets go to the same stream that received the fill and
        // the border.
        ContentStream stream = canvas.getGraphics().getCurrentStream();
        stream.resetFillColor();
        stream.resetStrokeColor();
        stream.resetLineWidth();
        stream.resetLineDash();
        stream.resetFont();
        stream.resetClip();
    }

    @Override
    public void setChecked( boolean checked )
    {
    }
}
