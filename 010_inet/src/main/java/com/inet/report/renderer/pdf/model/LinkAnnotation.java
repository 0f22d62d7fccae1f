package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Class for representing a link annotation in a pdf document.
 */
public class LinkAnnotation extends Annotation
{
    private String url;

    /**
     * A value of -1 means no structure parent was assigned, and the entry is then omitted.
     */
    private int structParent = -1;

    /**
     * @param document the document the annotation is in
     * @param url the url to retrieve when the area is activated
     * @param left see {@link Annotation#Annotation(PdfDocument, PdfObject.ObjectKind, double, double, double, double)}
     * @param bottom see
     *            {@link Annotation#Annotation(PdfDocument, PdfObject.ObjectKind, double, double, double, double)}
     * @param right see
     *            {@link Annotation#Annotation(PdfDocument, PdfObject.ObjectKind, double, double, double, double)}
     * @param top see {@link Annotation#Annotation(PdfDocument, PdfObject.ObjectKind, double, double, double, double)}
     */
    public LinkAnnotation( PdfDocument document, String url, double left, double bottom, double right, double top )
    {
        super( document, ObjectKind.INDIRECT, left, bottom, right, top );
        this.url = url;
    }

    @Override
    protected void writeContent( MemoryStream out3 )
    {
        super.writeContent( out3 );
        // A border width of 0 keeps the link area invisible. The URI action opens the url when the
        // area is activated.
        out3.writeASCII( "/Subtype /Link\n/BS<</Type/Border /W 0>>\n/A <<\n  /Type /Action\n  /S /URI\n  /URI ("
            + toASCII( url ) + ")>>\n" );
        // The /StructParent entry is written only after setStructParent has been called with a
        // value other than -1.
        if( structParent != -1 )
        {
            out3.writeASCII( "/StructParent " );
            out3.writeIntAsString( structParent );
            out3.write( '\n' );
        }
    }

    /**
     * Reduces every character to a single byte and escapes parentheses and backslashes for a PDF string.
     *
     * @param url the url to convert
     * @return the escaped string
     */
    private String toASCII( String url )
    {
        StringBuilder builder = new StringBuilder();
        // Each character keeps only its low byte, because the result is written as a
        // one-byte-per-character PDF literal string.
        for( char c : url.toCharArray() )
        {
            byte b = (byte)c;
            switch( b )
            {
                // Unbalanced parentheses or backslashes would end or corrupt the literal string,
                // so they get a backslash prefix. For example, "a(b" becomes "a\(b".
                case '(':
                case ')':
                case '\\':
                    builder.append( '\\' );
                    break;
                default:
                    break;
            }
            builder.append( (char)b );
        }
        return builder.toString();
    }

    /**
     * @param structParent The structParent to set.
     */
    public void setStructParent( int structParent )
    {
        this.structParent = structParent;
    }
}
