/*
 * Wraps a shading in a pattern dictionary of type 2. writeContent emits the pattern type, the
 * transform as its /Matrix, and then the shading object written inline. The constructor copies the
 * transform, so later changes to the caller's AffineTransform do not alter the pattern.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * This shading pattern (PatternType 2) can be used to dye objects with a shading pattern (Axial Shading, Radial Shading).
 */
public class ShadingPattern extends DictionaryObject {

    private AffineTransform transform;
    private PdfObject shading;

    public ShadingPattern( PdfDocument document, AffineTransform transform, PdfObject shading ) {
        super( document, ObjectKind.INDIRECT );
        this.shading = shading;
        this.transform = new AffineTransform( transform );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.DictionaryObject#writeContent(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeContent( MemoryStream stream ) {
        stream.writeASCII( "/Type /Pattern\n/PatternType 2\n" );

        stream.writeASCII( "/Matrix [" );
        // The six values follow the PDF matrix order a b c d e f, which in AffineTransform terms
        // is scaleX, shearY, shearX, scaleY, translateX, translateY; a translation by 10, 20
        // writes the values 1 0 0 1 10 20.
        stream.writeDoubleAsString( transform.getScaleX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getShearY(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getShearX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getScaleY(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getTranslateX(), 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( transform.getTranslateY(), 6 );
        stream.writeASCII( "]\n" );
        stream.writeASCII( "/Shading \n" );
        shading.writeObject( stream );
        stream.write( '\n' );
    }

}
