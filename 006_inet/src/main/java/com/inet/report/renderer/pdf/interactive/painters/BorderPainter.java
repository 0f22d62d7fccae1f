/*
 * Paints only the background fill and the border of a form field's box within the given bounds,
 * leaving any text to other painters; it ignores the check state.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Rectangle;

/**
 * A painter that only paints the border and background of it's associated
 * form field.
 *
 */
public class BorderPainter implements Painter
{

    @Override
    public void paint( FontOptions fcc, Rectangle r, Adornment adornment, FormField formField, TextStyle style )
    {

        //paint background
        int cb = adornment.getBackColor();
        // -1 marks that there is no background color, so nothing is filled.
        if( cb != -1 )
        {
            fcc.getGraphics().fillRect( 0, 0, ( (int)r.width ), ( (int)r.height ), adornment.getBackColor() );
        }
        //paint border
        cb = adornment.getBorderColor() != -1 ? adornment.getBorderColor() : 0;
        // The border is drawn through a new adornment built from the field's line width and border
        // color, not with the field's own adornment.
        if( adornment.getBorderColor() != -1 )
        {
            Adornment adornment2 =
                    new Adornment( 1, 1, 1, 1, adornment.getLineWidth(), cb, -1, 0, 0, 0, 0 );

            fcc.getGraphics().drawBorder( 0, 0, r.width, r.height, adornment2,
                    null, null, false );
        }
    }

    @Override
    public void setChecked( boolean checked )
    {
        //ignore
    }

}
