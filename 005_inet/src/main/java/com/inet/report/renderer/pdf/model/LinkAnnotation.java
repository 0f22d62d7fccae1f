package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Creates a link annotation in a pdf document.
 */
public class LinkAnnotation extends PdfAnnotation {

    private String url;
    private int structParent = -1;

    /**
     * Creates a new {@link LinkAnnotation}.
     *
     * @param doc  the pdf document to which this object will belong to
     * @param url  the url to which the link opens
     * @param minX minimum x coordinate
     * @param minY minimum y coordinate
     * @param maxX maximum x coordinate
     * @param maxY maximum y coordinate
     */
    public LinkAnnotation( PdfDocument doc, String url, double minX, double minY, double maxX, double maxY ) {
        super( doc, IndirectKind.INDIRECT, minX, minY, maxX, maxY );
        this.url = url;
    }

    @Override
    protected void writeBody( MemoryStream buf ) {
        super.writeBody( buf );
        // A border width of 0 keeps the link area invisible. The URI action opens the url when the
        // area is clicked.
        buf.writeASCII(
            "/Subtype /Link\n/BS<</Type/Border /W 0>>\n/A <<\n  /Type /Action\n  /S /URI\n  /URI (" +
                escapeString( url ) + ")>>\n" );
        // A value of -1 means there is no struct parent, and the key is omitted.
        if( structParent != -1 ) {
            buf.writeASCII( "/StructParent " );
            buf.writeIntAsString( structParent );
            buf.write( '\n' );
        }
    }

    /**
     * Parentheses and backslashes get a leading backslash so the url stays a single literal
     * string. For example, a(b) becomes a\(b\).
     */
    private String escapeString( String url ) {
        StringBuilder sb = new StringBuilder();
        for( char c : url.toCharArray() ) {
            byte b = (byte)c;
            switch( b ) {
                case '(':
                case ')':
                case '\\':
                    sb.append( '\\' );
            }
            sb.append( (char)b );
        }
        return sb.toString();
    }

    /**
     * Sets the struct parent of this annotation.
     * 
     * @param structParent the struct parent
     */
    public void setStructParent( int structParent ) {
        this.structParent = structParent;
    }

}
