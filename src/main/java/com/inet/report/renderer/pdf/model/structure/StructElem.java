package com.inet.report.renderer.pdf.model.structure;

import java.nio.charset.StandardCharsets;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.util.MemoryStream;

/**
 * A structure element of the structure tree.
 */
public class StructElem extends NodeContainer {

    /**
     * Written as /Pg; the page current when the element was created.
     */
    private PDFPage page;

    private StructTreeRoot.RoleMap role;

    public StructElem( PDFContext context, NodeContainer parent, StructTreeRoot.RoleMap role, PDFPage page ) {
        super( context, parent, PDFObject.Type.INDIRECT );
        this.role = role;
        this.page = page;
    }

    @Override
    protected void writeInternal0( MemoryStream stream ) {
        stream.writeASCII( "/Type/StructElem" );
        stream.writeASCII( "/S/" );
        stream.writeASCII( role.toString() );
        stream.writeASCII( "/Pg " );
        stream.write( page.getObjectID() );
        // Only the root has no parent, and the root is not a StructElem.
        NodeContainer parent = getParent();
        if( parent != null ) {
            stream.writeASCII( "/P " );
            stream.write( parent.getObjectID() );
        }
        // The same text is written as both ActualText and Alt, escaped, inside literal
        // parentheses.
        if( getAlternateText() != null ) {
            stream.writeASCII( "/ActualText " );
            stream.write( '(' );
            stream.writeASCII( escapeText( getAlternateText() ) );
            stream.write( ')' );
            stream.write( '\n' );
            stream.writeASCII( "/Alt " );
            stream.write( '(' );
            stream.writeASCII( escapeText( getAlternateText() ) );
            stream.write( ')' );
            stream.write( '\n' );
        }
        // Writes K after the element's own keys.
        super.writeInternal0( stream );
    }

    @Override
    public void writeRef( MemoryStream stream ) {
        stream.write( getObjectID() );
    }

    /**
     * Returns the content of a PDF literal text string for the given text, using UTF-16BE with a byte order mark
     * if the text is not plain ASCII, with special and non-printable bytes written as octal escapes.
     * @param text the text
     * @return the escaped string content, ASCII only
     */
    private static String escapeText( String text ) {
        boolean ascii = true;
        for( int i = 0; i < text.length(); i++ ) {
            if( text.charAt( i ) > 126 ) {
                ascii = false;
                break;
            }
        }
        byte[] bytes = ascii ? text.getBytes( StandardCharsets.US_ASCII ) : ("\uFEFF" + text).getBytes( StandardCharsets.UTF_16BE );
        StringBuilder sb = new StringBuilder();
        for( byte b : bytes ) {
            int c = b & 0xFF;
            if( c < 32 || c > 126 || c == '(' || c == ')' || c == '\\' ) {
                sb.append( '\\' ).append( (char)('0' + (c >> 6)) ).append( (char)('0' + ((c >> 3) & 7)) ).append( (char)('0' + (c & 7)) );
            } else {
                sb.append( (char)c );
            }
        }
        return sb.toString();
    }
}
