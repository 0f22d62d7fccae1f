/*
 * Paints a push button frame: it fills the bounds with the border's back color when one is set,
 * then draws a frame on all four sides when a line color is set.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FieldDefinition;

import java.awt.Rectangle;

/**
 * Paint a the border of a push button. 
 * 
 */
public class BorderPainter implements Painter
{

    @Override
    public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field, FontContext fontCtx )
    {
        int back = border.getBackColor();
        if( back != -1 )
        {
            canvas.getGraphics().fillBackground( 0, 0, bounds.width, bounds.height, border.getBackColor() );
        }
        int lineCol = 0;
        if( border.getLineColor() != -1 )
        {
            lineCol = border.getLineColor();
        }
        // lineCol is only used here, under the same test that assigned it, so its 0 default never
        // reaches the border.
        if( border.getLineColor() != -1 )
        {
            // Only the line width and the line color come from the passed border.
            CellBorder newBorder = new CellBorder( 1, 1, 1, 1, border.getLineWidth(), lineCol, -1, 0, 0, 0, 0 );

            canvas.getGraphics().drawBorder( 0, 0, bounds.width, bounds.height, newBorder, null, null, false );
        }

    }

    @Override
    public void setChecked( boolean checked )
    {
        // just here to fulfill the interface - NOP

    }

}
