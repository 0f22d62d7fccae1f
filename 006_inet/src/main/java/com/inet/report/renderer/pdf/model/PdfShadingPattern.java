/*
 * Writes a shading pattern (type 2) dictionary. It pairs a shading object, such as an axial or
 * radial shading, with a matrix that maps pattern space into the default coordinate space. The
 * matrix is copied at construction, so later changes to the caller's AffineTransform do not affect
 * the output.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;

public class PdfShadingPattern extends PdfObject {
    
    private AffineTransform matrix;
    private PdfAnnotationKind shading;

    /**
     * @param document the document
     * @param matrix the pattern matrix, it is copied
     * @param set the shading
     */
    public PdfShadingPattern( PdfDocument document, AffineTransform matrix, PdfAnnotationKind set ) {
        super( document, PdfAnnotationKind.Mode.INDIRECT );
        this.shading = set;
        this.matrix = new AffineTransform( matrix );
    }

    @Override
    protected void writeDictionary( MemoryStream out ) {
        out.writeASCII( "/Type /Pattern\n" );
        out.writeASCII( "/PatternType 2\n" );

        out.writeASCII( "/Matrix [" );
        // The six values follow AffineTransform's a b c d e f order: scaleX, shearY, shearX,
        // scaleY, translateX, translateY. For example, a pure translation by (10,20) yields 1 0 0
        // 1 10 20.
        out.writeDoubleAsString( matrix.getScaleX(), 6 );
        out.write( ' ' );
        out.writeDoubleAsString( matrix.getShearY(), 6 );
        out.write( ' ' );
        out.writeDoubleAsString( matrix.getShearX(), 6 );
        out.write( ' ' );
        out.writeDoubleAsString( matrix.getScaleY(), 6 );
        out.write( ' ' );
        out.writeDoubleAsString( matrix.getTranslateX(), 6 );
        out.write( ' ' );
        out.writeDoubleAsString( matrix.getTranslateY(), 6 );
        out.writeASCII( "]\n" );

        out.writeASCII( "/Shading \n" );
        // The shading writes itself as the value of /Shading, on the line after the key.
        shading.writeValue( out );
        out.write( '\n' );

    }

}
