/*
 * Paints a check box appearance: the field border, a fixed 320 by 320 box with a gray background
 * and, when setChecked(true) was called before paint, a ZapfDingbats glyph placed inside that box.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.AwtFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.FontOptions;
import com.inet.report.renderer.pdf.interactive.FormField;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

/**
 * A check painter
 *
 */
public class CheckPainter implements Painter
{

    /**
     * Painter state that must be set before paint; it is not read from the field.
     */
    private boolean checked;

    @Override
    public void paint( FontOptions fcc, Rectangle r, Adornment adornment, FormField chb, TextStyle style )
    {
        fcc.getGraphics().drawBorder( 0, 0, r.width, r.height, adornment, null, null, false );
        //draw a background rect with a small border
        Adornment adornment2 = new Adornment( 1, 1, 1, 1, 20, 0, 0xbfbfbf, 0, 0, 0, 0 );
        fcc.getGraphics().drawBorder( 0, 0, 320, 320, adornment2, null, null, false );

        if( checked )
        {
            String text = "4";
            Font font = new Font( "ZapfDingbats", Font.PLAIN, 12 );
            // The layout size is the font size times 20, 12 * 20 = 240, on the same scale as the
            // 320 box.
            AbstractFontLayout layout = new AwtFontLayout( font, "ZapfDingbats", font.getSize() * 20 );

            int ascent = layout.getAscent();
            // Baseline for the glyph, e.g. ascent 200 gives 200 + (320 - 200) / 2 - 20 = 240.
            int textHeight = ascent + ( 320 - ascent ) / 2 - 20;
            // The cast applies before the multiply, so the width is cut to whole units first: 8.9
            // becomes 8 * 20 = 160, and the next line then gives (320 - 160 - 80) / 2 = 40.
            int textWidth = (int)font.getStringBounds( text, new FontRenderContext( null, true, true ) ).getWidth() * 20;
            int xOffset = ( 320 - textWidth - 80 ) / 2;
            //use black color for text
            TextStyle textStyle = new TextStyle( layout, 0, Font.PLAIN );

            TextChunk chunk = new TextChunk( text, textStyle );
            try
            {
                fcc.drawText( chunk, xOffset, textHeight, 0 );
            }
            catch( ReportException e )
            {
                // A drawing failure is only logged, and the box stays painted without a glyph.
                BaseUtils.printStackTrace( e );
            }
        }
    }

    @Override
    public void setChecked( boolean checked )
    {
        this.checked = checked;
    }

}
