package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FormElement;

import java.awt.Rectangle;

/**
 * Paints a check box with a filled square for the checked state.
 * This has a fixed size of 12x12 points.
 */
public class BoxPainter implements Painter
{

    private boolean checked;

    @Override
    public void setState( boolean isCheckMode )
    {
        this.checked = isCheckMode;
    }

    @Override
    public void paint( PdfCanvas page, Rectangle boundingBox, DocStyle style, FormElement formField, StyledFontKey font )
    {
        // create a simple check appearance as a filled square within a bordered box
        page.getGraphics().fillRect( 0, 0, 240, 240, 0xBFBFBF );
        page.getGraphics().drawRect( 0, 0, 240, 240, 0, 1.0 );
        if( checked )
        {
            // The mark is 100 twips square at offset 70, so it is centered: 70 + 100 + 70 = 240.
            page.getGraphics().fillRect( 70, 70, 100, 100, 0 );
        }
    }

}
