package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.model.PdfContentWriter;

import java.awt.Rectangle;

/**
 * A painter for a text form field. It renders the background color and
 * border of a pdf text field.
 *
 */
public class FormFieldPainter implements Painter
{
    @Override
    public void paint( FontOptions fcc, Rectangle r, Adornment adornment, FormField formField, TextStyle style )
    {
        //paint background
        int cb = adornment.getBackColor();
        if( cb != -1 )
        {
            fcc.getGraphics().fillRect( 0, 0, r.width, r.height, adornment.getBackColor() );
        }
        //paint border
        if( adornment.getBorderColor() != -1 )
        {
            fcc.getGraphics().drawBorder( 0, 0, r.width, r.height, adornment, null, null, false );
        }

        // The order matters: the state and marked content opened while drawing are closed before
        // the text block that follows is begun, and it is left open for the caller.
        PdfContentWriter writer = fcc.getGraphics().getContentWriter();
        writer.writeRestoreState();
        writer.writeEndPath();
        writer.writeEndMarkedContent();
        writer.writeBeginMarkedContent();
        writer.writeBeginMarkedContentDict();
        writer.writeBeginText();
    }

    @Override
    public void setChecked( boolean checked )
    {
        //ignore, we have no check-states for these fields.
    }

}
