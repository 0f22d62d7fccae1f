package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.shared.utils.MemoryStream;

/**
 * The base class for all (form field) widget annotations
 */
public class WidgetAnnotation extends Annotation
{

    /**
     * These are gray levels from 0 to 1, so the widget gets a black border color (/BC) and a white
     * background (/BG).
     */
    private float onColor = 1; //white

    private float offColor = 0; //black

    private boolean useColors = true;

    private FontContext fontContext;

    /**
     * Create Annotation object for the form field widget.
     * @param document owner of this model object
     * @param x left
     * @param y top
     * @param w width
     * @param h height
     * @param border CellBorder from button to paint (not used)
     * @param font the font context of the field
     * @param field not used
     */
    public WidgetAnnotation( PdfDocument document, double x, double y, double w, double h, CellBorder border,
                             FontContext font, int field )
    {
        // The annotation is written as a direct object, not as an indirect one.
        super( document, IndirectStreamObject.IndirectKind.DIRECT, x, y, w, h );
        fontContext = font;
        // set print and locked flags
        setFlags( 4 | 128 );
    }

    /**
     * Method hook for subclasses to add additional information to annotation dict.
     */
    @Override
    public void writeEntries( MemoryStream stream )
    {
        super.writeEntries( stream );

        if( useColors )
        {
            stream.writeASCII( "/Subtype/Widget/MK<</BC[" );
            stream.writeDoubleAsString( offColor, 1, true );
            stream.writeASCII( "]/BG[" );
            stream.writeDoubleAsString( onColor, 1, true );

            stream.writeASCII( "]>>\n" );
        }
        else
        {
            stream.writeASCII( "/Subtype/Widget/MK<<>>" );
            stream.writeASCII( "\n" );
        }

    }

    /**
     * @return the fontContext
     */
    public FontContext getFontContext()
    {
        return fontContext;
    }

}
