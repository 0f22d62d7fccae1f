/*
 * A structure element with a role, written as a StructElem dictionary that names its role, page
 * and parent, adds replacement text when text is set, and then lists its kids. The builder creates
 * one for each element it begins. The page reference is written without a null check, so every
 * element needs a page by the time it is written.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot.Role;
import com.inet.shared.utils.MemoryStream;

public class TypedStructElement extends StructElement
{
    private Role role;

    private PdfPage page;

    public TypedStructElement( PdfDocument document , StructElement parent , Role role , PdfPage page )
    {
        super( document, parent, ObjectKind.INDIRECT );
        this.role = role;
        this.page = page;
    }

    @Override
    protected void writeContent( MemoryStream stream )
    {
        stream.writeASCII( "/Type/StructElem" );
        stream.writeASCII( "/S/" );
        stream.writeASCII( role.toString() );

        stream.writeASCII( "/Pg " );
        stream.write( page.getReference() );

        StructElement parent = getParent();
        if ( parent != null )
        {
            stream.writeASCII( "/P " );
            stream.write( parent.getReference() );
        }

        // Text goes in hex strings as UTF-16BE with a byte order mark, so any character
        // keeps the string syntax intact.
        if ( getText() != null )
        {
            // The same encoded text is written both as ActualText and as Alt.
            stream.writeASCII( "/ActualText " );
            stream.writeASCII( toPdfTextString( getText() ) );
            stream.write( '\n' );
            stream.writeASCII( "/Alt " );
            stream.writeASCII( toPdfTextString( getText() ) );
            stream.write( '\n' );
        }

        super.writeContent( stream );
    }

    @Override
    public void writeTo( MemoryStream stream )
    {
        stream.write( getReference() );
    }

    private static String toPdfTextString( String text )
    {
        // FEFF is the byte order mark that marks the hex string as UTF-16BE text.
        StringBuilder sb = new StringBuilder( "<FEFF" );
        for( int i = 0; i < text.length(); i++ )
        {
            // OR-ing with 0x10000 forces five hex digits, and characters 1 to 5 keep the low four,
            // which zero-pads each char: 'A' (0x41) gives 10041, and 0041 is appended.
            sb.append( Integer.toHexString( text.charAt( i ) | 0x10000 ), 1, 5 );
        }
        return sb.append( '>' ).toString();
    }

}
