package com.inet.report.renderer.pdf.interactive;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.pdf.model.Annotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.shared.utils.MemoryStream;

/**
 * A interactive Annotation
 */
public class WidgetAnnotation extends Annotation
{

    /**
     * Gray levels from 0 (black) to 1 (white): white background and black border by default.
     */
    private float backgroundGray = 1;

    private float borderGray = 0;

    private StyledFontKey font;

    private boolean useMkColors = true;

    /**
     * Create a new instance
     * 
     * @param doc the owning document
     * @param x x position of the annotation
     * @param y y position of the annotation
     * @param w width of the annotation
     * @param h height of the annotation
     * @param style the current document style
     * @param styledFont a styled font reference
     * @param structureParent the structure parent index (not used)
     */
    public WidgetAnnotation( PdfDocument doc, double x, double y, double w, double h, DocStyle style, StyledFontKey styledFont, int structureParent )
    {
        // A direct object, so the annotation is written inline and has no object reference of its
        // own.
        super( doc, PdfObject.ObjectKind.DIRECT, x, y, w, h );
        this.font = styledFont;
        // annotation flags Print and Locked
        setFlags( 132 );
    }

    @Override
    public void writeFieldEntries( MemoryStream out )
    {
        super.writeFieldEntries( out );
        // This flag is never changed in the code shown, so the colored /MK branch is the one that
        // runs.
        if( useMkColors )
        {
            out.writeASCII( "/Subtype/Widget/MK<</BC[" );
            // Written with one decimal digit, for example 1.0 or 0.0.
            out.writeDoubleAsString( borderGray, 1, true );
            out.writeASCII( "]/BG[" );
            out.writeDoubleAsString( backgroundGray, 1, true );
            out.writeASCII( "]" );
            out.writeASCII( ">>\n" );
        }
        else
        {
            out.writeASCII( "/Subtype/Widget/MK<<>>" );
            out.writeASCII( "\n" );
        }
    }

    /**
     * Get the current font of this annotation
     * 
     * @return the styledFont
     */
    public StyledFontKey getFont()
    {
        return font;
    }

}
