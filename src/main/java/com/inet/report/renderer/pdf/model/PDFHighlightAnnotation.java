/*
 * Builds a PDF text highlight annotation that covers one or more rectangles. The constructor joins
 * all rectangles into one bounding box for the annotation rectangle. writeInternal0 then writes
 * the subtype, the note text, an optional title, one quadrilateral per rectangle and an optional
 * color. Title, text and color are set through setters and only take effect if they are set before
 * the annotation is written.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;

/**
 * Annotation for highlighting text.
 */
public class PDFHighlightAnnotation extends PDFAnnotation {

    /**
     * @param context
     * @param rectangles
     *            the highlighted areas, at least one
     */
    public PDFHighlightAnnotation( PDFContext context, Rectangle2D... rectangles ) {
        super( context, Type.INDIRECT );
        this.rectangles = rectangles;
        // At least one rectangle is required; an empty array fails here on index 0.
        Rectangle2D bounds = rectangles[0].getBounds2D();
        for( int i = 1; i < rectangles.length; i++ ) {
            // Each union widens the box, e.g. (x 0..10, y 0..5) with (x 20..25, y 2..7) gives x
            // 0..25, y 0..7.
            bounds = rectangles[i].getBounds2D().createUnion( bounds );
        }
        setRectangle( bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY() );
    }

    /*
     * (non-Javadoc)
     *
     * @see com.inet.report.renderer.pdf.model.PDFAnnotation#writeInternal0(com.inet.report.util. MemoryStream)
     */
    @Override
    protected void writeInternal0( MemoryStream out ) {
        super.writeInternal0( out );
        out.writeASCII( "/Subtype /Highlight\n" );
        out.writeASCII( "/Contents " );
        writeStringUTF( out, text );
        // Contents is written every time, while T appears only when a title was set.
        if( title != null ) {
            out.writeASCII( "/T " );
            writeStringUTF( out, title );
        }
        // Each rectangle yields eight numbers, the corners in the order top-left, top-right,
        // bottom-left, bottom-right, with maxY as top; e.g. l=10, b=20, r=50, t=30 writes 10.000
        // 30.000 50.000 30.000 10.000 20.000 50.000 20.000.
        out.writeASCII( "/QuadPoints [ " );
        for( Rectangle2D rect : rectangles ) {
            double l = rect.getMinX();
            double b = rect.getMinY();
            double r = rect.getMaxX();
            double t = rect.getMaxY();
            out.writeDoubleAsString( l, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( t, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( r, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( t, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( l, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( b, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( r, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( b, 3, true );
            out.write( ' ' );
        }
        out.writeASCII( "]\n" );
        if( color != null ) {
            out.writeASCII( "/C [" );
            // Channels are scaled from 0..255 to 0..1, so 255 becomes 1.000 and 128 becomes 0.502.
            out.writeDoubleAsString( color.getRed() / 255f, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( color.getGreen() / 255f, 3, true );
            out.write( ' ' );
            out.writeDoubleAsString( color.getBlue() / 255f, 3, true );
            out.writeASCII( "]\n" );
        }
    }

    /**
     * Set Title for the title bar of the node in reader application.
     *
     * @param title
     */
    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * Set highlight note text.
     *
     * @param text
     */
    public void setText( String text ) {
        this.text = text;
    }

    /**
     * Set color of the highlight. If null no color is written.
     *
     * @param color
     *            the highlight color
     */
    public void setColor( Color color ) {
        this.color = color;
    }

    private static void writeStringUTF( MemoryStream out, String text ) {
        try {
            // Java's UTF-16 encoder writes big-endian bytes with a leading FE FF byte-order mark,
            // which marks a Unicode PDF text string; the hex form needs no escaping of parentheses
            // or backslashes.
            byte[] data = text.getBytes( "UTF-16" );
            out.writeByte( '<' );
            out.writeBytesAsHexString( data );
            out.writeByte( '>' );
        } catch( UnsupportedEncodingException e ) {
            // Every Java platform must support UTF-16, so this branch is not reached in practice.
            throw new RuntimeException( e ); // will not happen
        }
    }

    private String title;

    private String text;

    private Color color;

    private Rectangle2D[] rectangles;
}
