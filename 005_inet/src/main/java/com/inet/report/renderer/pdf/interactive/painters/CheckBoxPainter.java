/*
 * Paints a checkbox of fixed size, ignoring the bounds: a grey square with a black outline, plus a
 * black inner square when setChecked last received true.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FieldDefinition;

import java.awt.Rectangle;

/**
 * Paint a checkbox.
 * 
 */
public class CheckBoxPainter implements Painter
{

    private boolean checked;

    @Override
    public void setChecked( boolean checked )
    {
        this.checked = checked;
    }

    @Override
    public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field,
                                FontContext font )
    {
        int size = 12 * 20;
        canvas.getGraphics().fillRect( 0, 0, size, size, 0xBFBFBF );
        canvas.getGraphics().drawRect( 0, 0, size, size, 0x0, 1.0 );
        // paint a check mark if checkbox is set
        if( checked )
        {
            // The mark spans 70 to 170 inside the 0 to 240 box, leaving 70 units on every side so
            // it sits centered.
            canvas.getGraphics().fillRect( 70, 70, 100, 100, 0x00000000 );
        }
    }

}
