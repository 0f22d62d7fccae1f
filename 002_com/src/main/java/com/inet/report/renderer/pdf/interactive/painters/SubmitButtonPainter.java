/*
 * Paints a push-button appearance. It draws the background and border from the BorderStyle, then a
 * caption centred in the boundary, shrinking the font when the caption plus padding does not fit.
 * The caption is the field's second option, or "SUBMIT" when there is none or it is blank.
 * setState has no effect.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.AwtReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.layout.ReportFont;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.pdf.PdfContext;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Font;
import java.awt.Rectangle;

/**
 * The submit button painter create a button with a text in this button
 */
public class SubmitButtonPainter implements Painter
{

    @Override
    public void setState( boolean state )
    {
        // Nothing more to do
    }

    @Override
    public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                       TextAttributes textStyle )
    {
        String[] options = field.getOptions();
        // options must not be null; with fewer than two entries, the default caption is used.
        String textToDraw = options.length > 1 ? options[1] : null;
        if( textToDraw == null || textToDraw.trim().length() == 0 )
        {
            textToDraw = "SUBMIT";
        }

        // draw background
        int backgroundColor = border.getBackColor();
        if( backgroundColor != -1 )
        {
            context.getCanvas().fillRect( 0, 0, boundary.width, boundary.height, backgroundColor );
        }
        // draw border
        if( border.getBorderColor() != -1 )
        {
            context.getCanvas().drawBox( 0, 0, boundary.width, boundary.height, border, null, null, false );
        }

        ReportFont font = textStyle.getFont();
        // 40 is added to both measures as padding around the text.
        int textWidth = font.stringWidth( textToDraw ) + 40;
        int textHeight = font.getAscent() + font.getDescent() + 40;

        // adapt the font size to the button size
        if( textWidth > boundary.width || textHeight > boundary.height )
        {
            // The tighter ratio wins. A 1000x300 boundary with a 1200x400 text measure gives
            // min(0.833, 0.75) = 0.75, so a 10 pt font becomes 7.5 pt.
            float factor = Math.min( (float)boundary.width / textWidth, (float)boundary.height / textHeight );
            float size = factor * font.getPointSize();
            Font awtfont = font.createFont().deriveFont( size );
            // The size passed here is 20 times the point size truncated to int, and both measures
            // are then taken again with the new font.
            font = new AwtReportFont( awtfont, font.getName(), 20 * (int)size );
            textWidth = font.stringWidth( textToDraw ) + 40;
            textHeight = font.getAscent() + font.getDescent() + 40;

            // Only the local text style is replaced; the caller's TextAttributes object is left as
            // it was.
            textStyle = new TextAttributes( font, textStyle.getColor(), font.getStyle() );
        }

        // Centring can give a negative x when the text is wider than the button. For example,
        // width 300 with textWidth 340 gives -20, which is then clamped to 0.
        int xPosition = ( boundary.width - textWidth ) / 2;
        int yPosition = ( boundary.height - textHeight ) / 2 + font.getAscent();
        if( xPosition < 0 )
        {
            xPosition = 0;
        }
        TextElement element = new TextElement( textToDraw, textStyle );
        try
        {
            context.drawText( element, xPosition, yPosition, 0 );
        }
        catch( ReportException e )
        {
            // Drawing errors are printed and swallowed, so the button keeps its background and
            // border without a caption.
            BaseUtils.printStackTrace( e );
        }

    }

}
