/*
 * Painter that fills a field appearance with the style's background color and borders the whole
 * box; it ignores the check state.
 */
package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FormElement;

import java.awt.Rectangle;

/**
 * Paints the background and a simple border of a field.
 */
public class BackgroundPainter implements Painter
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
            // A background color of -1 means none, so nothing is filled.
            page.getGraphics().fillBackground( 0, 0, boundingBox.width, boundingBox.height, style.getBackColor() );
        }

        // paint the border
        int lineType = style.getBorderStyle() != -1 ? style.getBorderStyle() : 0;
        if( style.getBorderStyle() != -1 )
        {
            // The border is drawn with a fresh style that copies only the field's line width and
            // border line type; a border style of -1 skips the border entirely.
            page.getGraphics().drawBorder( 0, 0, boundingBox.width, boundingBox.height, new DocStyle( 1, 1, 1, 1, style.getLineWidth(), lineType, -1, 0, 0, 0,
                    0 ), null, null, false );
        }

    }

}
