/*
 * Painter for a submit button. It fills and borders the field, then draws a label centered in the
 * box, shrinking the font when the padded label would not fit. The label is the field's second
 * value, and SUBMIT is used when that value is missing or blank.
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

/**
 * Paints the centered label of a submit button.
 */
public class SubmitLabelPainter implements Painter
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void setState( boolean isCheckMode )
    {

    }

    @Override
    public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font )
    {
        String[] values = formField.getValues();
        // Only index 1 is read as the label; index 0 is skipped.
        String label = values.length > 1 ? values[1] : null;
        if( label == null || label.trim().length() == 0 )
        {
            label = "SUBMIT";
        }
        int backColor = style.getBackColor();

        float maxW = boundingBox.width;
        float maxH = boundingBox.height;

        // paint the background
        if( backColor != -1 )
        {
            page.getGraphics().fillBackground( 0, 0, (int)maxW, (int)maxH, backColor );
        }

        // paint the border
        if( style.getBorderStyle() != -1 )
        {
            page.getGraphics().drawBorder( 0, 0, (int)maxW, (int)maxH, style, null, null, false );
        }

        int strokeWidth = 20;
        LayoutFont layoutFont = font.getFont();
        // Width and height each include 20 units of padding on both sides.
        int w = layoutFont.stringWidth( label ) + 2 * strokeWidth;
        int h = layoutFont.getAscent() + layoutFont.getDescent() + 2 * strokeWidth;
        if( w > maxW || h > maxH )
        {
            // adjust font size to fit the bounds
            float newFontSize = Math.min( maxW / w, maxH / h ) * layoutFont.getPointSize();
            Font deriveFont = layoutFont.createAwtFont();
            deriveFont = deriveFont.deriveFont( (float)newFontSize );
            // The size is passed times 20, the label is measured again, and the StyledFontKey is
            // rebuilt so that drawText uses the smaller font.
            layoutFont = new AwtFontLayout( deriveFont, layoutFont.getName(), (int)newFontSize * 20 );

            // update style
            w = layoutFont.stringWidth( label ) + 2 * strokeWidth;
            h = layoutFont.getAscent() + layoutFont.getDescent() + 2 * strokeWidth;
            font = new StyledFontKey( layoutFont, font.getColor(), layoutFont.getStyle() );
        }
        // calculate position for centered output
        int x = (int)( ( maxW - w ) / 2 );
        // y is the baseline: the top of the centered block plus the ascent.
        int y = (int)( ( maxH - h ) / 2 ) + layoutFont.getAscent();
        // Only x is clamped at 0, so a label wider than the box starts at the left edge.
        if( x < 0 )
        {
            x = 0;
        }

        // render the string
        TextChunk mainElem = new TextChunk( label, font );

        try
        {
            page.drawText( mainElem, x, y, 0 );
        }
        catch( ReportException err )
        {
            BaseUtils.printStackTrace( err );
        }
    }

}
