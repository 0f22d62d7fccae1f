package com.inet.report.renderer.pdf.model.linear;

import com.inet.font.FontUtils;
import com.inet.report.renderer.pdf.model.DocumentInfoWriter;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.model.PdfSyntax;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * A cross-reference table with its trailer.
 */
public class XrefSection {

    /**
     * The section covers ids firstId to nextId - 1; equal values mean no ids have been assigned
     * yet.
     */
    private int firstId = 1;

    private int nextId = 1;

    private int offset;

    private int startXref;

    private int xrefLength;

    private LinearOffsetTable offsetTable;

    private PdfAnnotationKind root;
    private DocumentInfoWriter info;
    private PdfAnnotationKind encrypt;

    private byte[] id;

    private XrefSection previous;


    /**
     * @param offsetTable the offset table of the objects
     */
    public XrefSection( LinearOffsetTable offsetTable ) {
        this.offsetTable = offsetTable;
    }


    /**
     * @param previous the previous section
     */
    public XrefSection( XrefSection previous ) {
        this.offsetTable = previous.offsetTable;
        this.previous = previous;

        // Continues numbering where the previous section ended, so ids never overlap. If previous
        // used 1 to 40 (nextId 41), this one starts at 41.
        this.firstId = nextId = previous.nextId;
    }


    /**
     * @return the offset of this section from the start of the document
     */
    public int getOffset() {
        return offset;
    }


    /**
     * @param newOffset the new offset
     */
    public void setOffset( int newOffset ) {
        this.offset = newOffset;
    }


    /**
     * @param startXref the value written after startxref
     */
    public void setStartXref( int startXref ) {
        this.startXref = startXref;
    }


    /**
     * @param oldroot the root
     */
    public void setRoot( PdfAnnotationKind oldroot ) {
        this.root = oldroot;
    }


    /**
     * @param pdfDocumentInfo the PDF document info
     */
    public void setInfo( DocumentInfoWriter pdfDocumentInfo ) {
        this.info = pdfDocumentInfo;
    }


    /**
     * @param encrypt the security dictionary
     */
    public void setEncrypt( PdfAnnotationKind encrypt ) {
        this.encrypt = encrypt;
    }


    /**
     * @param id the bytes used as document IDs
     */
    public void setId( byte[] id ) {
        this.id = id;
    }


    /**
     * @return the offset where the header of this xref ends
     */
    public int getXrefEnd() {
        // Offset plus the length of the "xref" and count lines, i.e. where the first entry begins;
        // valid only after writeXref has run.
        return xrefLength + getOffset();
    }


    /**
     * Assign an ID to an object
     *
     * @param obj the object
     */
    public void assignId( PdfAnnotationKind obj ) {
        obj.setObjectNumber( nextId++ );
    }


    /**
     * Write the cross-reference table into the given <code>stream</code>.
     *
     * @param stream destination
     * @param shiftOffsets if to write zero offsets in the xref table instead of the real offsets
     */
    public void writeXref( MemoryStream stream, boolean shiftOffsets ) {
        // Only a section starting at id 1 includes the free entry for object 0 and starts its
        // subsection at 0.
        final boolean extended = ( firstId == 1 );

        final int start = stream.size();

        stream.writeASCII( "xref\n" );
        if( extended ) {
            stream.writeASCII( "0 " );
        } else {
            stream.writeIntAsString( firstId );
            stream.write( ' ' );
        }
        // Ids 1 to 40 give 41 - 1 + 1 = 41 entries, including the free entry; a later section for
        // ids 41 to 50 gives 10.
        int size = nextId - firstId + ( extended ? 1 : 0 );
        stream.writeIntAsString( size );
        stream.write( '\n' );

        // Measured before the free entry, so it covers only the header lines.
        xrefLength = stream.size() - start;

        // free entry for object 0
        if( extended ) {
            stream.writeASCII( "0000000000 65535 f \n" );
        }

        // write entries - references
        for( int id = firstId; id < nextId; id++ ) {
            // With shiftOffsets, every entry gets 0 and the offset table is not consulted, so
            // unregistered ids do not throw.
            final int offset = shiftOffsets ? 0 : offsetTable.getOffsetById( id );

            stream.write( FontUtils.getBytes( PdfSyntax.DECIMAL_FORMAT_TL.get().format( offset ) ) );
            stream.write( PdfSyntax.XREF_ENTRY );
        }

        stream.writeASCII( "trailer\n<<\n/Size " );

        if( previous == null ) {
            // A standalone section's /Size equals its own entry count; an update section writes
            // nextId instead, the total across all sections.
            stream.writeIntAsString( size );
            stream.write( '\n' );
        } else {
            // if updating, total document size (not just size of this section) is required
            stream.writeIntAsString( nextId );

            stream.writeASCII( "\n/Prev " );
            // Uses the previous section's current offset, which updateLength keeps in step for
            // registered listeners.
            PdfStringWriter.writeXrefOffset( stream, previous.offset );

            stream.write( '\n' );
        }

        // trailer root
        if( root != null ) {
            stream.writeASCII( "/Root " );
            root.writeTo( stream );
        }
        // trailer info
        if( info != null ) {
            stream.writeASCII( "/Info " );
            info.writeReference( stream );
        }
        // trailer encryption dictionary
        if( encrypt != null ) {
            stream.writeASCII( "/Encrypt " );
            encrypt.writeTo( stream );
        }

        // trailer id
        if( id != null ) {
            stream.write( PdfSyntax.ID_KEY );
            stream.write( FontUtils.getBytes( "[<" ) );
            // The same bytes fill both elements of the /ID array.
            stream.writeBytesAsHexString( id );
            stream.write( FontUtils.getBytes( ">\n<" ) );
            stream.writeBytesAsHexString( id );
            stream.write( FontUtils.getBytes( ">] " ) );
        }

        stream.write( PdfSyntax.STARTXREF_END );
        // Comes from setStartXref and is not derived from this section's offset.
        stream.writeIntAsString( startXref );
        stream.write( PdfSyntax.EOF_MARKER );
    }

}
