package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.config.font.FontBytes;
import com.inet.report.renderer.pdf.model.DocumentInfo;
import com.inet.report.renderer.pdf.model.PdfConstants;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.writers.PdfNumberWriter;
import com.inet.report.util.MemoryStream;

/**
 * Represents an xref section together with its trailer.
 */
public class XrefTable {

    /**
     * Ids start at 1 because object 0 is the free-list head written by writeXref.
     */
    private int startId = 1;

    private int nextId = 1;

    private OffsetTable offsetTable;

    private XrefTable prev;

    private int position;

    private PdfObject root;

    private byte[] fileId;

    private int startXref;

    private int sectionSize;

    private DocumentInfo info;

    private PdfObject encrypt;

    /**
     * Create a new XrefTable.
     *
     * @param offsetTable
     *            the offset table of the document.
     */
    public XrefTable( OffsetTable offsetTable ) {
        this.offsetTable = offsetTable;
    }

    /**
     * Create a new XrefTable.
     *
     * @param prev
     *            the table to stack the new table upon.
     */
    public XrefTable( XrefTable prev ) {
        this.offsetTable = prev.offsetTable;
        this.prev = prev;
        // Numbering continues at the previous table's nextId as read here. Ids that prev assigns
        // after this point would collide with ours.
        this.startId = this.nextId = prev.nextId;
    }

    /**
     * Absolute offset of the table in the PDF file.
     *
     * @return the position
     */
    public int getPosition() {
        return position;
    }

    /**
     * Set the absolute offset of the table in the PDF file.
     *
     * @param position
     *            the position
     */
    public void setPosition( int position ) {
        this.position = position;
    }

    /**
     * Set the value written after the startxref keyword.
     *
     * @param startXref
     *            the value
     */
    public void setStartXref( int startXref ) {
        this.startXref = startXref;
    }

    /**
     * Set the root object of the document.
     *
     * @param root
     *            the root
     */
    public void setRoot( PdfObject root ) {
        this.root = root;
    }

    /**
     * Set the document info of the document.
     *
     * @param info
     *            the info
     */
    public void setInfo( DocumentInfo info ) {
        this.info = info;
    }

    /**
     * Set the encryption info of the document.
     *
     * @param encrypt
     *            the encryption info
     */
    public void setEncrypt( PdfObject encrypt ) {
        this.encrypt = encrypt;
    }

    /**
     * Set the fileId of the document.
     *
     * @param id
     *            the fileId
     */
    public void setFileId( byte[] id ) {
        this.fileId = id;
    }

    /**
     * Position of the table in the PDF file plus the size of its section header.
     *
     * @return the position
     */
    public int getEndPosition() {
        // Reflects the size measured by the last writeXref. Before that call it equals
        // getPosition().
        return sectionSize + getPosition();
    }

    /**
     * Assign an object its id in the xref table.
     *
     * @param object
     *            the object
     */
    public void assignId( PdfObject object ) {
        // Ids are consecutive, and writeXref lists startId up to nextId - 1. Each assigned id must
        // be in the offset table unless the output is tiny.
        object.setObjectNumber( nextId++ );
    }

    /**
     * Write the table and its trailer to a memory stream.
     *
     * @param stream
     *            the stream
     * @param isTiny
     *            If true, all offsets are written as 0
     */
    public void writeXref( MemoryStream stream, boolean isTiny ) {
        // Only a table starting at id 1 carries the extra free entry for object 0.
        int firstEntryIdSizeDiff = startId == 1 ? 1 : 0;
        int startPos = stream.size();
        stream.writeASCII( "xref\n" );

        if( firstEntryIdSizeDiff != 0 ) {
            stream.writeASCII( "0 " );
        } else {
            stream.writeIntAsString( startId );
            stream.write( ' ' );
        }
        // With startId 1 and nextId 11 the header reads "0 11", counting entry 0. A stacked table
        // with startId 11 and nextId 16 reads "11 5".
        int size = nextId - startId + ( firstEntryIdSizeDiff != 0 ? 1 : 0 );
        stream.writeIntAsString( size );
        stream.write( '\n' );
        // Covers the "xref" line and the subsection header, so getEndPosition points at the first
        // entry line.
        sectionSize = stream.size() - startPos;
        if( firstEntryIdSizeDiff != 0 ) {
            stream.writeASCII( "0000000000 65535 f \n" );
        }

        for( int i = startId; i < nextId; i++ ) {
            // Throws for any id in the range that was never registered.
            int offset = isTiny ? 0 : offsetTable.getOffset( i );
            stream.write( FontBytes.getBytes( PdfConstants.offsetFormat.get().format( offset ) ) );
            stream.write( PdfConstants.xrefUsedEntryBytes );
        }

        stream.writeASCII( "trailer\n<<\n/Size " );
        // The first table writes /Size as its entry count. A stacked table writes /Size as nextId,
        // one past its highest id, and adds /Prev.
        if( prev == null ) {
            stream.writeIntAsString( size );
            stream.write( '\n' );
        } else {
            stream.writeIntAsString( nextId );
            stream.writeASCII( "\n/Prev " );
            // prev.position is read at write time, so the previous table must already be
            // positioned.
            PdfNumberWriter.writeInt( stream, prev.position );
            stream.write( '\n' );
        }

        if( root != null ) {
            stream.writeASCII( "/Root " );
            root.writeTo( stream );
        }

        if( info != null ) {
            stream.writeASCII( "/Info " );
            info.writeTo( stream );
        }

        if( encrypt != null ) {
            stream.writeASCII( "/Encrypt " );
            encrypt.writeTo( stream );
        }

        // The same bytes are written as both elements of the /ID array.
        if( fileId != null ) {
            stream.write( PdfConstants.idKeyBytes );
            stream.write( FontBytes.getBytes( "[<" ) );
            stream.writeBytesAsHexString( fileId );
            stream.write( FontBytes.getBytes( ">\n<" ) );
            stream.writeBytesAsHexString( fileId );
            stream.write( FontBytes.getBytes( ">] " ) );
        }

        stream.write( PdfConstants.startXrefBytes );
        // Written exactly as set; it is not derived from position.
        stream.writeIntAsString( startXref );
        stream.write( PdfConstants.eofBytes );
    }

}
