/*
 * Writes one cross-reference section with its trailer, covering object numbers firstId through
 * nextId - 1 handed out by assignId. Offsets come from the OffsetTable shared by a table and any
 * tables built from it, and position, the table's own place in the file, is moved by
 * OffsetTable.resize once the table is registered with addPositionHolder. A table built from a
 * previous one continues its numbering and links back to it through /Prev.
 */
package com.inet.report.renderer.pdf.model.linear;

import static com.inet.report.renderer.pdf.model.PdfConstants.DecimalFormatter;
import static com.inet.report.renderer.pdf.model.PdfConstants.EofMarker;
import static com.inet.report.renderer.pdf.model.PdfConstants.IdKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.StartXref;
import static com.inet.report.renderer.pdf.model.PdfConstants.XrefInUseEntry;

import com.inet.font.FontUtils;
import com.inet.report.renderer.pdf.model.DocumentInfoObject;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

public class XRefTable {

    private int firstId = 1;

    private int nextId = 1;

    private OffsetTable offsets;

    private XRefTable previous;

    private int position;

    private PdfObject root;

    private byte[] fileId;

    private int startXref;

    private int sectionLength;

    private DocumentInfoObject info;

    private PdfObject encrypt;

    /**
     * Create an empty table for a new document.
     * 
     * @param offsets the offset table
     */
    public XRefTable( OffsetTable offsets ) {
        this.offsets = offsets;
    }

    /**
     * Create a table for an incremental update.
     * 
     * @param prev the table of the previous section or version
     */
    public XRefTable( XRefTable prev ) {
        this.offsets = prev.offsets;
        previous = prev;
        // Copies prev.nextId at this moment; ids assigned through prev afterwards are not seen
        // here.
        firstId = nextId = prev.nextId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int position ) {
        this.position = position;
    }

    public void setStartXref( int startXref ) {
        this.startXref = startXref;
    }

    public void setRoot( PdfObject root ) {
        this.root = root;
    }

    public void setInfo( DocumentInfoObject info ) {
        this.info = info;
    }

    public void setEncrypt( PdfObject encrypt ) {
        this.encrypt = encrypt;
    }

    public void setFileId( byte[] fileId ) {
        this.fileId = fileId;
    }

    public int getTrailerOffset() {
        // Position plus the size of the xref heading measured by the last write; before any write
        // sectionLength is 0 and this returns position alone.
        return sectionLength + getPosition();
    }

    /**
     * Assign the id for the following object for this section.
     * 
     * @param object the next object
     */
    public void assignId( PdfObject object ) {
        object.setObjectNumber( nextId++ );
    }

    public void write( MemoryStream out, boolean zero ) {
        // A table made from a previous one whose nextId was still 1 also counts as first.
        boolean first = firstId == 1;
        int berinnings = out.size();
        out.writeASCII( "xref\n" );
        if( first ) {
            out.writeASCII( "0 " );
        } else {
            out.writeIntAsString( firstId );
            out.write( ' ' );
        }
        // Example: firstId 1 and nextId 11 print "0 11" for free entry 0 plus objects 1 to 10;
        // firstId 11 and nextId 15 print "11 4".
        int count = nextId - firstId + (first ? 1 : 0);
        out.writeIntAsString( count );
        out.write( '\n' );
        sectionLength = out.size() - berinnings;
        if( first ) {
            out.writeASCII( "0000000000 65535 f \n" );
        }
        for( int id = firstId; id < nextId; ++id ) {
            // With zero set every offset is written as 0 without a lookup; otherwise an id missing
            // from the OffsetTable throws IllegalArgumentException.
            int offset = zero ? 0 : offsets.getOffsetById( id );
            out.write( FontUtils.getBytes( DecimalFormatter.get().format( offset ) ) );
            out.write( XrefInUseEntry );
        }

        out.writeASCII( "trailer\n<<\n/Size " );
        // Without a previous table firstId is 1, so count equals nextId and /Size matches the
        // other branch.
        if( previous == null ) {
            out.writeIntAsString( count );
            out.write( '\n' );
        } else {
            out.writeIntAsString( nextId );
            out.writeASCII( "\n/Prev " );
            PdfValueWriter.writePaddedInt( out, previous.position );
            out.write( '\n' );
        }
        if( root != null ) {
            out.writeASCII( "/Root " );
            root.writeTo( out );
        }
        if( info != null ) {
            out.writeASCII( "/Info " );
            info.writeTo( out );
        }
        if( encrypt != null ) {
            out.writeASCII( "/Encrypt " );
            encrypt.writeTo( out );
        }
        // The same id bytes fill both elements of the /ID array.
        if( fileId != null ) {
            out.write( IdKey );
            out.write( FontUtils.getBytes( "[<" ) );
            out.writeBytesAsHexString( fileId );
            out.write( FontUtils.getBytes( ">\n<" ) );
            out.writeBytesAsHexString( fileId );
            out.write( FontUtils.getBytes( ">] " ) );
        }
        out.write( StartXref );
        out.writeIntAsString( startXref );
        out.write( EofMarker );
    }
}
