package com.inet.report.renderer.pdf.model;

import com.inet.report.util.MemoryStream;

/**
 * Creates a Hyperlink within the Page.
 */
public class PDFHyperlink extends PDFAnnotation {

    /**
     * Creates a new Hyperlink for the given PDFContext and Action
     *
     * @param context
     *            the associated PDF context
     * @param uri
     *            the action for the link when clicked
     * @param x1
     *            left
     * @param y1
     *            bottom
     * @param x2
     *            right
     * @param y2
     *            top
     */
    public PDFHyperlink( PDFContext context, String uri, double x1, double y1, double x2, double y2 ) {
        super( context, Type.INDIRECT, x1, y1, x2, y2 );
        this.url = uri;
    }

    @Override
    protected void writeInternal0( MemoryStream out ) {
        super.writeInternal0( out );
        // escape the characters with special meaning inside a PDF literal string
        String escapedUrl = url == null ? null : url.replace( "\\", "\\\\" ).replace( "(", "\\(" ).replace( ")", "\\)" );
        // A null url is written as the literal text "null".
        out.writeASCII( "/Subtype /Link\n" + "/BS<</Type/Border /W 0>>\n" + "/A <<\n" + "  /Type /Action\n" + "  /S /URI\n" + "  /URI (" + escapedUrl + ")>>\n" );
        // The StructParent entry is written only after setStructParentIndex has been called, which
        // ties the link into the structure tree.
        if( structParentIndex != NOT_DEFINED ) {
            out.writeASCII( "/StructParent " );
            out.writeIntAsString( structParentIndex );
            out.write( '\n' );
        }
    }

    /**
     * Sets the index for mapping links to an artifact.
     *
     * @param structParentIndex
     *            the structParentIndex to set
     * @see PDFStructTree
     */
    public void setStructParentIndex( int structParentIndex ) {
        this.structParentIndex = structParentIndex;
    }

    private String url;

    private static final int NOT_DEFINED = -1;

    private int structParentIndex = NOT_DEFINED;

}
