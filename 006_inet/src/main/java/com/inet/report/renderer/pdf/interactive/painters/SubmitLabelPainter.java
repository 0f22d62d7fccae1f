/*
 * Paints a submit button: background and border from the adornment, then a label centered in the
 * bounds. The font is shrunk when the padded label would not fit.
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

/**
 * A painter for submit buttons
 *
 */
public class SubmitLabelPainter implements Painter
{

    @Override
    public void paint( FontOptions fcc, Rectangle r, Adornment adornment, FormField formField, TextStyle style )
    {
        String[] values = formField.getValues();
        // The label comes from values[1]; a missing, null or blank entry falls back to SUBMIT.
        String label = values.length > 1 ? values[1] : null;
        if( label == null || label.trim().length() == 0 )
        {
            label = "SUBMIT";
        }

        //draw background
        int bg = adornment.getBackColor();
        if( bg != -1 )
        {
            fcc.getGraphics().fillRect( 0, 0, r.width, r.height, bg );
        }
        //draw border
        if( adornment.getBorderColor() != -1 )
        {
            fcc.getGraphics().drawBorder( 0, 0, r.width, r.height, adornment, null, null, false );
        }

        AbstractFontLayout layout = style.getLayout();
        // 40 units of padding are added to both width and line height before fitting.
        int width = layout.stringWidth( label ) + 40;
        int lineHeight = layout.getAscent() + layout.getDescent() + 40;

        //check if fontsize need adjustment
        if( width > r.width || lineHeight > r.height )
        {
            // The smaller fit ratio times the point size gives the new size, e.g. width 2500 in
            // 2000 and height 320 in 400 give min(0.8, 1.25) = 0.8, so a 10 pt font becomes 8 pt.
            float scale = Math.min( ( (float)r.width ) / width, ( (float)r.height ) / lineHeight );
            scale *= layout.getPointSize();
            Font awtFont = layout.toAwtFont().deriveFont( scale );
            // The layout size is the truncated point size times 20, so 8.6 gives 160; width and
            // line height are then measured again with the new layout.
            layout = new AwtFontLayout( awtFont, layout.getName(), ( (int)scale ) * 20 );
            width = layout.stringWidth( label ) + 40;
            lineHeight = layout.getAscent() + layout.getDescent() + 40;
            style = new TextStyle( layout, style.getColor(), layout.getStyle() );
        }
        //center the text within the available area
        int widthOffset = ( r.width - width ) / 2;
        // Adding the ascent turns the centered top edge of the line into a baseline position.
        int heightOffset = ( r.height - lineHeight ) / 2 + layout.getAscent();
        // Clamping keeps a label that is still too wide starting at the left edge instead of
        // before it.
        widthOffset = widthOffset < 0 ? 0 : widthOffset;
        //draw the label
        TextChunk chunk = new TextChunk( label, style );
        try
        {
            fcc.drawText( chunk, widthOffset, heightOffset, 0 );
        }
        catch( ReportException e )
        {
            BaseUtils.printStackTrace( e );
        }

    }

    @Override
    public void setChecked( boolean checked )
    {
        //ignore, no check state for these buttons
    }

}
