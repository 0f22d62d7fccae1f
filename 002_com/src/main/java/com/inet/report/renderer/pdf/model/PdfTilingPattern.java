package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * Pdf Pattern of PatternType 1 : PdfTilingPattern BBOX: x,y,w,h
 * 
 */
public class PdfTilingPattern extends ContentStream {

    // base image
    private ImageXObject image;

    private double x;

    private double y;

    private double width;

    private double height;

    /**
     * @param document
     * @param image
     * @param x x-Pos of the bounding box
     * @param y y-Pos of the bounding box
     * @param width
     * @param height
     * @param matrix the pattern matrix
     */
    public PdfTilingPattern( PdfDocument document, ImageXObject image, double x, double y, double width, double height,
                             AffineTransform matrix ) {
        super( document, WriteMode.INDIRECT );
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        // Save and restore around the matrix keep the concatenation from carrying past the cell
        // content.
        saveGraphicsState();

        // konkatenate matrix binary
        concatMatrix( matrix );

        // paint the image into the pattern cell
        drawXObject( image.getKey() );
        restoreGraphicsState();
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ContentStream#writeStreamDictionary(com.inet.report.util.MemoryStream)
     */
    @Override
    protected void writeStreamDictionary(MemoryStream out) {
        out.writeASCII( "/Type /Pattern\n" );
        out.writeASCII( "/PatternType 1\n" );
        out.writeASCII( "/PaintType 1\n" ); // 1: Colored tiling pattern
        out.writeASCII( "/TilingType 1\n" ); // 1: Constant spacing
        out.write( '\n' );

        // bounding box
        out.writeASCII( "/BBox [" );
        out.writeDoubleAsString(this.x, 6);
        out.write( ' ' );
        out.writeDoubleAsString(this.y, 6);
        out.write( ' ' );
        // The BBox takes corner pairs rather than a width and height. For example, x=10, y=20,
        // width=100, height=50 gives [10 20 110 70].
        out.writeDoubleAsString(this.x + this.width, 6);
        out.write( ' ' );
        out.writeDoubleAsString(this.y + this.height, 6);
        out.writeASCII( "]\n" );

        // pannel - XStep and YStep
        out.writeASCII( "/XStep " );
        // The steps equal the cell size, so the tiles abut without gaps or overlap.
        out.writeDoubleAsString(this.width, 6);
        out.write( '\n' );
        out.writeASCII( "/YStep " );
        out.writeDoubleAsString(this.height, 6);
        out.write( '\n' );

        // A pattern takes its resources from its own dictionary and not from the page, so the
        // image is embedded here under the key used in the content.
        out.writeASCII( "/Resources << /XObject << /" + image.getKey() + " " );
        image.writeTo( out );
        out.writeASCII( "  >>" + " >>\n" );
    }

}
