package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.PdfContext;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Rectangle;

/**
 * This painter can be used to paint a round toggle box on the current canvas
 */
public class ToggleBoxPainter implements Painter
{
    private boolean checked;

    @Override
    public void setState( boolean state )
    {
        checked = state;
    }

    @Override
    public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                       TextAttributes textStyle )
    {
        // paint a gray circle with a border
        context.getCanvas().fillEllipse( 0, 0, 240, 240,
                                         12566463 );
        context.getCanvas().drawEllipseBorder( 0, 0, 240, 240,
                                               0, 1.0 );

        // if it is checked, paint the dot
        if( checked )
        {
            // The dot is centred in the circle: 70 plus a radius of 50 gives 120, half of 240.
            context.getCanvas().fillEllipse( 70, 70,
                                             100, 100,
                                             0x0 );
        }
    }
}
