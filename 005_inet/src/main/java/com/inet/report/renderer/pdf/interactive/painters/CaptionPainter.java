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

/**
 * Paint a caption for a push button.
 * 
 */
public class CaptionPainter implements Painter
{

    @Override
    public void paint( PdfCanvas canvas, Rectangle bounds, CellBorder border, FieldDefinition field,
                                FontContext fontCtx )
    {
        String value = null;
        String[] valList = field.getValues();
        // Element 0 is treated as the label, and element 1, if present, as the caption. A blank
        // caption falls back to SUBMIT.
        if( valList.length > 1 )
        {
            value = valList[1];
        }
        if( value == null || value.trim().length() == 0 )
        {
            value = "SUBMIT";
        }

        int back = border.getBackColor();
        if( back != -1 )
        {
            canvas.getGraphics().fillBackground( 0, 0, bounds.width, bounds.height, back );
        }
        if( border.getLineColor() != -1 )
        {
            canvas.getGraphics().drawBorder( 0, 0, bounds.width, bounds.height, border, null, null, false );
        }
        FontLayout fl = fontCtx.getFontLayout();
        // add 2pt to text height and width to get a safe margin for the text
        int textWidth = fl.stringWidth( value ) + 40;
        // The sizes are in twips, so 40 adds 2pt. For example, text 1000 twips wide needs at least
        // 1040.
        int textHeight = fl.getAscent() + fl.getDescent() + 40;
        if( textWidth > bounds.width || textHeight > bounds.height )
        {
            // caption is to big -> we need to find the biggest font that fits in the desired rect

            // find the text convert factor that is minimum between both compute factors
            float convertFactor = Math.min( bounds.width / (float)textWidth, bounds.height / (float)textHeight );

            // use the factor to compute a new font size
            float fsize = fl.getSizePoints() * convertFactor;
            Font javaFont = fl.getJavaFont().deriveFont( fsize );

            // create new FontLayout an recalculate the textWidth/height/
            fl = new JavaFontLayout( javaFont, fl.getName(), (int)fsize * 20 );
            textWidth = fl.stringWidth( value ) + 40;
            textHeight = fl.getAscent() + fl.getDescent() + 40;

            // create new FontContext with the new font.
            int color = fontCtx.getColor();
            int style = fl.getStyle();
            fontCtx = new FontContext( fl, color, style );
        }

        int x = (bounds.width - textWidth) / 2;
        int y = (bounds.height - textHeight) / 2 + fl.getAscent();

        // Only x is clamped. y may still exceed the box if the rescaled text remains too tall.
        if( x < 0 )
        {
            x = 0;
        }

        TextElement painter = new TextElement( value, fontCtx );
        try
        {
            canvas.drawText( painter, x, y, 0 );
        }
        catch( ReportException re )
        {
            BaseUtils.printStackTrace( re );
        }
    }

    @Override
    public void setChecked( boolean checked )
    {
        // just here to fulfill the interface - NOP
    }
}
