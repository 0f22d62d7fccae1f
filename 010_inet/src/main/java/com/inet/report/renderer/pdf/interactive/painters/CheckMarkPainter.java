/*
 * Painter for a check box. It draws the field border and a fixed gray square, and in the checked
 * state it centers a ZapfDingbats glyph in the square. setState stores the flag that paint reads,
 * so it must be called before paint.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FormElement;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

/**
 * Paints a check box with a check mark for the checked state.
 */
public class CheckMarkPainter implements Painter
{

    private boolean checked;

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font )
    {
        page.getGraphics().drawBorder( 0, 0, boundingBox.width, boundingBox.height, style, null, null, false );

        // The inner box is a fixed 320 by 320 units, whatever the size of the field's bounding
        // box.
        DocStyle boxStyle = new DocStyle( 1, 1, 1, 1, 20, 0, 0xBFBFBF, false, 0, 0, 0 );

        page.getGraphics().drawBorder( 0, 0, 320, 320, boxStyle, null, null, false );

        if( checked )
        {
            // the character 4 of ZapfDingbats is a check mark
            String label = "4";
            Font awtFont = new Font( "ZapfDingbats", Font.PLAIN, 12 );
            LayoutFont layoutFont = new AwtFontLayout( awtFont, "ZapfDingbats", 12 * 20 );

            int h = (int)layoutFont.getAscent();
            // Centers the ascent vertically and lifts it by 20; with an ascent of 200, y = 200 +
            // 60 - 20 = 240.
            int y = h + ( 320 - h ) / 2 - 20;

            FontRenderContext frc = new FontRenderContext( null, true, true );
            // calculate position for centered output

            int w = (int)awtFont.getStringBounds( label, frc ).getWidth() * 20;
            // The free width is also reduced by 80 before halving; with w = 160, x = (320 - 160 -
            // 80) / 2 = 40.
            int x = ( 320 - w - 80 ) / 2;

            StyledFontKey checkFont = new StyledFontKey( layoutFont, 0, 0 );
            // render the string
            TextChunk mainElem = new TextChunk( label, checkFont );

            try
            {
                // A failed text draw is only logged, so the box is still output without the mark.
                page.drawText( mainElem, x, y, 0 );
            }
            catch( ReportException err )
            {
                BaseUtils.printStackTrace( err );
            }
        }
    }

    @Override
    public void setState( boolean isCheckMode )
    {
        this.checked = isCheckMode;
    }

}
