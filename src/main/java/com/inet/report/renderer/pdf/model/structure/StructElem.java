/*
 * Writes a structure element dictionary: its role name as /S, its page as /Pg, its parent as /P
 * when there is one, optional alternate text, and then the /K children written by NodeContainer.
 * The role is written by its enum constant name, which the root's role map maps to a standard
 * structure type. References to the element are its object ID alone.
 */
package com.inet.report.renderer.pdf.model.structure;

import java.nio.charset.StandardCharsets;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

/**
 * A structure element of the structure tree.
 */
public class StructElem extends NodeContainer {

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
        NodeContainer parent = getParent();
        if( parent != null ) {
            stream.writeASCII( "/P " );
            stream.write( parent.getObjectID() );
        }
        // The same text is written as both ActualText and Alt, escaped, inside literal
        // parentheses: ASCII text as is, any other as UTF-16BE with a byte order mark.
        if( getAlternateText() != null ) {
            String alt = getAlternateText();
            // Characters below 127 count as ASCII, so DEL and above force UTF-16; e.g. "Logo"
            // stays four bytes, while "Café" becomes FE FF followed by two bytes per character.
            byte[] text = alt.chars().allMatch( c -> c < 127 ) ? alt.getBytes( StandardCharsets.US_ASCII )
                            : ("\uFEFF" + alt).getBytes( StandardCharsets.UTF_16BE );
            stream.writeASCII( "/ActualText " );
            WriteUtil.writeBytesEscapedInBraces( text, stream );
            stream.write( '\n' );
            stream.writeASCII( "/Alt " );
            WriteUtil.writeBytesEscapedInBraces( text, stream );
            stream.write( '\n' );
        }
        // Calling the parent last places /K after this element's own keys.
        super.writeInternal0( stream );
    }

    @Override
    public void writeRef( MemoryStream stream ) {
        stream.write( getObjectID() );
    }
}
