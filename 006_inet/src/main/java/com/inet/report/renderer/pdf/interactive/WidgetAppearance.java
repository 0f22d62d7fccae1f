/*
 * Writes a widget annotation dictionary that adds a /MK block of border and background colors to
 * the base annotation entries. Each color is written as a one-element array, which PDF reads as a
 * gray level, so the defaults give a black border and a white background. The font is only stored
 * and handed back through getFont.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * A widget annotation with border and background colors.
 *
 */
public class WidgetAppearance extends PdfAnnotation
{

    private TextStyle font;

    /**
     * Gray level 1.0, white.
     */
    private float backgroundColor = 1.0f;

    /**
     * Gray level 0.0, black.
     */
    private float borderColor = 0.0f;

    private boolean useColors = true;

    public WidgetAppearance( PdfDocument document, double x, double y, double width, double height, Adornment adornment,
            TextStyle font, int flags )
    {
        super( document, PdfAnnotationKind.Type.DIRECT, x, y, width, height );
        this.font = font;
        this.setFlags( 0x84 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeDictionary( MemoryStream os )
    {
        super.writeDictionary( os );
        if( useColors )
        {
            os.writeASCII( "/Subtype/Widget/MK<</BC[" );
            os.writeDoubleAsString( borderColor, 1, true );
            os.writeASCII( "]/BG[" );
            os.writeDoubleAsString( backgroundColor, 1, true );
            os.writeASCII( "]>>\n" );
        }
        else
        {
            // Without colors, an empty /MK dictionary is still written so that the entry is
            // present.
            os.writeASCII( "/Subtype/Widget/MK<<>>" );
            os.writeASCII( "\n" );
        }
    }

    public TextStyle getFont()
    {
        return font;
    }

}
