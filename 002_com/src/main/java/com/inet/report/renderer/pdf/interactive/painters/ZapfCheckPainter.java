/*
 * Paints a check box appearance. It draws the given border over the whole boundary and a fixed 320
 * by 320 box at the origin with its own style. When the last setState call passed true, it also
 * draws the ZapfDingbats character "4" at 12 pt, positioned inside that box. The checked flag
 * persists between paint calls, so one instance always draws the state set last.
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
import java.awt.font.FontRenderContext;

/**
 * This painter paints a check box and, if checked, a check mark of the ZapfDingbats font.
 */
public class ZapfCheckPainter implements Painter
{
    /**
     * false until setState is called.
     */
    private boolean checked;

    @Override
    public void setState( boolean state )
    {
        this.checked = state;
    }

    @Override
    public void paint( PdfContext context, Rectangle boundary, BorderStyle border, FormField field,
                       TextAttributes textStyle )
    {
        // The outer border uses the given style; no background fill is drawn for the boundary.
        context.getCanvas().drawBox( 0, 0, boundary.width, boundary.height, border, null, null, false );
        BorderStyle boxStyle =
            new BorderStyle( 1, 1, 1, 1, 20, 0, 12566463, false, 0, 0, 0 );

        // paint the box with a gray background
        int boxWidth = 320;
        int boxHeight = 320;
        context.getCanvas().drawBox( 0, 0, boxWidth, boxHeight, boxStyle, null, null, false );

        if( checked )
        {
            // a hook in the zapf dingbats font
            String hook = "4";
            int fontSize = 12;
            Font font = new Font( "ZapfDingbats", Font.PLAIN, fontSize );

            // The size passed is 20 times the point size, matching the factor of 20 applied to the
            // glyph width below.
            ReportFont reportFont = new AwtReportFont( font, "ZapfDingbats", 20 * fontSize );
            // With an ascent of 200, this gives 200 + (320 - 200) / 2 - 20 = 240.
            int yPosition = reportFont.getAscent() + ( boxHeight - reportFont.getAscent() ) / 2
                - 20;
            // AWT measures the glyph in points and the result is truncated. A width of 9 gives x =
            // (320 - 180 - 80) / 2 = 30.
            float width = (int)font.getStringBounds( hook, new FontRenderContext( null, true, true ) ).getWidth();
            int xPosition =
                ( ( boxWidth - ( (int)width * 20 ) - 80 ) / 2 );
            textStyle = new TextAttributes( reportFont, 0, Font.PLAIN );
            TextElement element = new TextElement( hook, textStyle );

            try
            {
                // Drawing errors are printed and swallowed, leaving the box without its mark.
                context.drawText( element, xPosition, yPosition, 0 );
            }
            catch( ReportException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
    }

}
