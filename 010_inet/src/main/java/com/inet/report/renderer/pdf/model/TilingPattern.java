/*
 * Builds a tiling pattern of type 1 whose single tile draws one image. The constructor writes the
 * tile's drawing into the inherited content stream: it saves state, scales the image to the tile
 * size, draws it, and restores. writeExtraDict adds the pattern entries to that stream's
 * dictionary: the bounding box, the steps, an optional matrix, and resources that name the image.
 * Tile width and height equal the steps, so tiles sit edge to edge with no gap.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * Pattern with a tiling pattern (PatternType 1).
 */

public class TilingPattern extends ContentStream {
    private ImageObject xObject;

    private AffineTransform matrix;

    private double xStep;

    private double yStep;

    private double width;

    private double height;

    public TilingPattern( PdfDocument document, ImageObject xObject, double xStep, double yStep, AffineTransform matrix ) {
        super( document, ObjectKind.INDIRECT );
        this.xObject = xObject;
        this.xStep = xStep;
        this.yStep = yStep;
        this.width = xStep;
        this.height = yStep;
        // The matrix is kept by reference, not copied, so changes made to it before writing show
        // up in the pattern.
        this.matrix = matrix;

        saveState();
        // scale the image to the size of one tile
        concatMatrix( width, 0, 0, height, 0, 0 );
        // The image is drawn by its key, and writeExtraDict registers it under that same name in
        // the pattern's resources.
        drawXObject( xObject.getKey() );
        restoreState();
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ContentStream#writeExtraDict(com.inet.shared.utils.MemoryStream)
     */
    @Override
    protected void writeExtraDict( MemoryStream stream ) {

        stream.writeASCII( "/Type /Pattern\n" );
        stream.writeASCII( "/PatternType 1\n" );
        // PaintType 1 makes tiles carry their own colors, and TilingType 1 keeps the spacing
        // constant.
        stream.writeASCII( "/PaintType 1\n" );
        stream.writeASCII( "/TilingType 1\n" );
        stream.write( '\n' );

        //  /BBox [0 0 21 20.1] 
        stream.writeASCII( "/BBox [" );
        stream.writeDoubleAsString( 0, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( 0, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( width, 6 );
        stream.write( ' ' );
        stream.writeDoubleAsString( height, 6 );
        stream.writeASCII( "]\n" );
        //  /XStep 21 
        stream.writeASCII( "/XStep " );
        stream.writeDoubleAsString( xStep, 6 );
        stream.write( '\n' );
        //  /YStep 20.1

        stream.writeASCII( "/YStep " );
        stream.writeDoubleAsString( yStep, 6 );
        stream.write( '\n' );

        // Without a matrix no entry is written, so the PDF default identity matrix applies.
        if( matrix != null ) {
            stream.writeASCII( "/Matrix [" );
            stream.writeDoubleAsString( matrix.getScaleX(), 8, false );
            stream.write( ' ' );
            stream.writeDoubleAsString( matrix.getShearY(), 8, false );
            stream.write( ' ' );
            stream.writeDoubleAsString( matrix.getShearX(), 8, false );
            stream.write( ' ' );
            stream.writeDoubleAsString( matrix.getScaleY(), 8, false );
            stream.write( ' ' );
            stream.writeDoubleAsString( matrix.getTranslateX(), 8, false );
            stream.write( ' ' );
            stream.writeDoubleAsString( matrix.getTranslateY(), 8, false );
            stream.writeASCII( "]\n" );
        }

        // The image key serves as the resource name here and in the drawing command, so the two
        // must match.
        stream.writeASCII( "/Resources << /XObject << /" + xObject.getKey() + " " );
        xObject.writeObject( stream );
        stream.writeASCII( "  >> >>\n" );
    }
}
