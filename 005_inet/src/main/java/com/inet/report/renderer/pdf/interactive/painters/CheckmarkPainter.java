package com.inet.report.renderer.pdf.interactive.painters;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.TextElement;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.PdfCanvas;
import com.inet.report.renderer.pdf.interactive.FieldDefinition;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

/**
 * Paint a a checkmark for a checkbox.
 * 
 */
public class CheckmarkPainter implements Painter
{

    private boolean checked;

    @Override
    public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field,
                                FontContext font )
    {
        // paint border
        canvas.getGraphics().drawBorder( 0, 0, bounds.width, bounds.height, border, null, null, false );
        // paint grey background
        CellBorder innerBorder = new CellBorder( 1, 1, 1, 1, 20, 0, 0xBFBFBF, 0, 0, 0, 0 );
        // The box is a fixed 320 twips (16pt) regardless of the bounds.
        canvas.getGraphics().drawBorder( 0, 0, 320, 320, innerBorder, null, null, false );
        // paint a check
        if( checked )
        {
            int style = 0;
            // In the ZapfDingbats font, the character 4 is drawn as a check mark.
            String check = "4"; // ZapfDingbats 4 == Check

            // calculate font
            int fontSize = 12;
            Font javaFont = new Font( "ZapfDingbats", style, fontSize );
            FontLayout fl = new JavaFontLayout( javaFont, "ZapfDingbats", fontSize * 20 );

            // calculate the vertical offset. This is the part that is not filled and then divided by 2. So the font will
            // be centered. The last 20 twips correct the vertical offset.
            int y = ((320 - fl.getAscent()) / 2) + fl.getAscent() - 2 * 10;

            // calculate the horizontal offset. Box width minus font width minus 80 twips, divided by 2.
            int width =
                (int)javaFont.getStringBounds( check, new FontRenderContext( null, true, true ) ).getWidth() * 20;
            int x = (320 - width - 80) / 2;

            FontContext fontContext = new FontContext( fl, 0x000000, style );

            TextElement painter = new TextElement( check, fontContext );
            try
            {
                canvas.drawText( painter, x, y, 0 );
            }
            catch( ReportException re )
            {
                BaseUtils.printStackTrace( re );
            }
        }
    }

    @Override
    public void setChecked( boolean checked )
    {
        this.checked = checked;

    }

}
