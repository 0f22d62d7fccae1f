/*
 * Wraps a shading object into a PDF pattern of type 2. It writes the pattern matrix first, then
 * the shading dictionary in place after /Shading.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * Pdf Pattern of PatternType 2 : PdfShadingPattern.
 * 
 */
public class PdfShadingPattern extends PdfStreamObject {

    private AffineTransform matrix;

    private PdfObject shading;

    /**
     * @param document
     * @param matrix
     * @param shading
     */
    public PdfShadingPattern( PdfDocument document, AffineTransform matrix, PdfObject shading ) {
        super( document, WriteMode.INDIRECT );
        this.shading = shading;
        // Copying the transform keeps later changes to the caller's instance out of the written
        // /Matrix.
        this.matrix = new AffineTransform( matrix );
    }

    /**
     * @see com.inet.report.renderer.pdf.model.PdfStreamObject#writeBody(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeBody(MemoryStream out) {
        out.writeASCII( "/Type /Pattern\n/PatternType 2\n" );
        out.writeASCII( "/Matrix [" );
        // The six values follow the PDF matrix order a b c d e f, so a pure translation by 10, 20
        // is written as 1 0 0 1 10 20.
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
        // write the shader
        out.writeASCII( "/Shading \n" );
        shading.writeTo( out );
        out.write( '\n' );

    }
}
