/*
 * Paints a radio button as a fixed-size gray circle with a black outline, and adds a black dot
 * when setChecked(true) was called; the given bounds do not affect the drawing.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Rectangle;

/**
 * A painter for radio buttons
 *
 */
public class RadioPainter implements Painter
{

    private boolean checked;

    /**
     * @inheritDoc
     */
    @Override
    public void setChecked( boolean checked )
    {
        this.checked = checked;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void paint( FontOptions fcc, Rectangle r, Adornment adornment, FormField formField, TextStyle style )
    {
        //paint outer circle
        fcc.getGraphics().fillOval( 0, 0, 240, 240, 0xbfbfbf );
        fcc.getGraphics().drawOval( 0, 0, 240, 240, 0, 1.0d );
        //paint inner circle
        if( checked )
        {
            // The dot is centered: 70 + 100 / 2 = 120, half of the 240 circle.
            fcc.getGraphics().fillOval( 70, 70, 100, 100, 0 );
        }
    }

}
