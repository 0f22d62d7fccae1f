package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;

/**
 * Creates a highlight annotation in a pdf document.
 */
public class HighlightAnnotation extends PdfAnnotation {

    private String title;
    private String contents;
    private Color color;
    private Rectangle2D[] rectangles;

    /**
     * Creates a new {@link HighlightAnnotation}.
     *
     * @param doc the pdf document to which this object will belong to
     * @param rectangles The rectangles that define the highlight locations
     */
    public HighlightAnnotation( PdfDocument doc, Rectangle2D... rectangles ) {
        super( doc, IndirectKind.INDIRECT );
        this.rectangles = rectangles;
        // At least one rectangle is required. The annotation bounds are the union of the bounds of
        // all rectangles.
        Rectangle2D box = rectangles[0].getBounds2D();
        for( int i = 1; i < rectangles.length; i++ ) {
            box = rectangles[i].getBounds2D().createUnion( box );
        }
        setBounds( box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY() );
    }

    @Override
    protected void writeBody( MemoryStream buf ) {
        super.writeBody( buf );
        buf.writeASCII( "/Subtype /Highlight\n" );

        buf.writeASCII( "/Contents " );
        // Contents is always written, so setText has to be called before this object is written.
        // The title is optional.
        writeHexText( buf, contents );

        if( title != null ) {
            buf.writeASCII( "/T " );
            writeHexText( buf, title );
        }

        buf.writeASCII( "/QuadPoints [ " );
        // Each rectangle gives four corners in the order upper-left, upper-right, lower-left,
        // lower-right, with three decimals each.
        for( Rectangle2D rectangle : rectangles ) {
            double minX = rectangle.getMinX();
            double minY = rectangle.getMinY();
            double maxX = rectangle.getMaxX();
            double maxY = rectangle.getMaxY();
            buf.writeDoubleAsString( minX, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( maxY, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( maxX, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( maxY, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( minX, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( minY, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( maxX, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( minY, 3, true );
            buf.write( ' ' );
        }
        buf.writeASCII( "]\n" );

        // Without a color the /C key is left out.
        if( color != null ) {
            buf.writeASCII( "/C [" );
            buf.writeDoubleAsString( color.getRed() / 255f, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( color.getGreen() / 255f, 3, true );
            buf.write( ' ' );
            buf.writeDoubleAsString( color.getBlue() / 255f, 3, true );
            buf.writeASCII( "]\n" );
        }
    }

    /**
     * Sets the text that will be associated with this highlight. Directly setting the title is not supported.
     *
     * @param text the text that is associated with this highlight
     */
    public void setText( String text ) {
        this.contents = text;
    }

    /**
     * Sets the color in which this highlight will be.
     *
     * @param color the color in which this highlight will be
     */
    public void setColor( Color color ) {
        this.color = color;
    }

    /**
     * UTF-16 in Java puts a big-endian byte order mark first, which marks the hex string as
     * Unicode text. For example, "Hi" is written as <FEFF00480069>.
     */
    private static void writeHexText( MemoryStream buf, String contents ) {
        try {
            byte[] bytes = contents.getBytes( "UTF-16" );
            buf.writeByte( '<' );
            buf.writeBytesAsHexString( bytes );
            buf.writeByte( '>' );
        } catch( UnsupportedEncodingException e ) {
            // Every Java runtime supports UTF-16, so this is not expected to happen.
            throw new RuntimeException( e );
        }
    }
}
