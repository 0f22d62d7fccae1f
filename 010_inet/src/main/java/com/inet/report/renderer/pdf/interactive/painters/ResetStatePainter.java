/*
 * Painter for text field appearances. Like the other painters it fills and borders the field, then
 * it writes an empty text object inside saved graphics state and a marked content section.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FormElement;
import com.inet.report.renderer.pdf.model.ContentStream;

import java.awt.Rectangle;

/**
 * Paints background and border and writes an empty text block
 * inside a marked content section.
 */
public class ResetStatePainter implements Painter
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
        // paint the background
        if( style.getBackColor() != -1 )
        {
            page.getGraphics().fillBackground( 0, 0, boundingBox.width, boundingBox.height, style.getBackColor() );
        }

        // paint the border
        if( style.getBorderStyle() != -1 )
        {
            page.getGraphics().drawBorder( 0, 0, boundingBox.width, boundingBox.height, style, null, null, false );
        }

        ContentStream content = page.getGraphics().getContentStream();

        // The empty begin/end text pair sits inside a save/restore pair, which sits inside the
        // marked content section; this nesting must be kept to leave the content stream balanced.
        content.beginMarkedContent();

        content.saveState();

        content.beginText();
        content.endText();

        content.restoreState();

        content.endMarkedContent();
    }

}
