package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class handling the exclusive writing of the xref table. This includes a
 * wrapper for both the xref table in the file (xrefTable) and all xref entry
 * objects stored in the trailer.
 */
public class XrefTable {

    /**
     * The string buffer that capsulates all xref entries.
     */
    private MemoryStream xrefBuffer = new MemoryStream();

    /**
     * The next position written to.
     */
    private int index;

    /**
     * A list of references in the content trailer. Will be set to null when
     * <code>finish</code> has been called.
     */
    private List<ContentEntry> entries;
    private PdfDocument document;

    /**
     * Creates a new empty xref table.
     * @param document the document this table belongs to
     */
    public XrefTable(PdfDocument document)
    {
        this.document = document;
        // The first object starts right after the file header, so the offsets begin at its length.
        this.index = PdfConstants.HEADER.length
                     + PdfConstants.HEADER_MARKER.length; // the length of the file header
        this.entries = new ArrayList<ContentEntry>( 20 );
    }

    /**
     * Writes the current xref byte offset and advances the index.
     *
     * @param offset the number of bytes of the object written at the current index.
     */
    public void writeEntry( int offset )
    {
        // Records where the current object starts, then moves past its bytes; calls must come in
        // object order.
        this.xrefBuffer.write( FontUtils.getBytes( PdfConstants.XREF_OFFSET_FORMAT.get().format( this.index ) ) );
        this.xrefBuffer.write( PdfConstants.XREF_ENTRY_END );
        this.index += offset;
    }

    /**
     * Registers a content entry. Its offset is written to the xref buffer
     * by <code>finish</code>.
     *
     * @param length length of written data
     * @param order the (explicit) order in this reference must be written.
     */
    public void addContentEntry( int length, int order )
    {
        if( this.entries == null )
        {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }

        ContentEntry entry = new ContentEntry();
        entry.length = length;
        entry.order = order;
        this.entries.add( entry );
    }

    /**
     * Writes the xref table to the given byte buffer.
     *
     * @param stream the buffer the xref table is written to.
     */
    public void writeXref( MemoryStream stream )
    {
        stream.write( PdfConstants.XREF_START );
        stream.writeIntAsString( this.document.getObjectTable().getObjectCounter().get() + 1 );
        stream.write( PdfConstants.XREF_HEADER_END );
        this.xrefBuffer.writeTo( stream );
        // Can only be written once; a second call fails because the buffer is null.
        this.xrefBuffer = null;
    }

    /**
     * Assigns the right positions to all content entries and writes the
     * correct references to the content object xref buffer. Then finishes
     * writing this xref buffer. Nothing more can be added.
     */
    public void finish()
    {
        if( this.entries == null )
        {
            throw new IllegalStateException( "The Content-objects have alreday been written!" );
        }

        for( ContentEntry entry : this.entries )
        {
            // Positions are given in the order the entries were added, which must match the order
            // their data is written.
            entry.position = this.index;
            this.index += entry.length;
        }

        // Sorting only changes the order of the xref lines; the byte positions were fixed above.
        Collections.sort( this.entries, new Comparator<ContentEntry>() {

            public int compare( ContentEntry a1, ContentEntry a2 )
            {
                // Subtraction is fine as long as order values stay small.
                return a1.order - a2.order;
            }

        } );
        for( ContentEntry entry : this.entries )
        {
            this.xrefBuffer.write( FontUtils.getBytes( PdfConstants.XREF_OFFSET_FORMAT.get().format( entry.position ) ) );
            this.xrefBuffer.write( PdfConstants.XREF_ENTRY_END );
        }

        // Setting entries to null makes any further add or finish fail.
        this.entries = null;
    }

    /**
     * Returns the current index. Should be equal to the end of the file.
     *
     * @return the next byte to write to. The total amount of already written
     * bytes.
     */
    public int getIndex()
    {
        return this.index;
    }

    /**
     * A struct-like class for saving the entries of xref for the content
     * object.
     */
    private class ContentEntry {
        /**
         * The explicitly given order.
         */
        private int order;

        /**
         * The explicitly given length of the entry's data.
         */
        private int length;

        /**
         * The position of this entry in the stream.
         */
        private int position;
    }
}
