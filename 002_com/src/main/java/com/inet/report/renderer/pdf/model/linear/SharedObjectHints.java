package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntList;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.writers.PdfStreamWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Like other hint tables in linearized PDF, the Shared Object Hint table
 * contains information about shared objects.
 */
public class SharedObjectHints {

    /**
     * values holds object lengths in table-index order, and indexByObject maps each object to its
     * position in values.
     */
    private IntList values = new IntList();
    private Map<PdfObject, Integer> indexByObject = new HashMap<>();
    private int minValue;
    private int bits;

    private int firstObjectId;
    private int firstObjectOffset;
    private int sharedStartIndex;

    /**
     * Create a new SharedObjectHints.
     *
     * @param offsetTable
     *            the offset table of the document.
     * @param firstPage
     *            the first page of the document.
     * @param privateObjects
     *            further objects listed after the objects of the first page.
     */
    public SharedObjectHints( OffsetTable offsetTable, PageEntry firstPage, Collection<PdfObject> privateObjects ) {
        // Index 0 holds the length of the first page object itself. That object gets no entry in
        // indexByObject.
        values.addElement( offsetTable.getObjectLength( firstPage.getPage() ) );

        // The first page's private objects therefore start at index 1, followed by its shared
        // objects.
        for( PdfObject object : firstPage.getPrivateObjects() ) {
            indexByObject.put( object, values.size() );
            values.addElement( offsetTable.getObjectLength( object ) );
        }
        for( PdfObject object : firstPage.getSharedObjects() ) {
            indexByObject.put( object, values.size() );
            values.addElement( offsetTable.getObjectLength( object ) );
        }
        // Counts every first-page entry, including the page object. A page with 2 private and 3
        // shared objects gives 6.
        sharedStartIndex = values.size();
        // With no further objects, both the id and firstObjectOffset stay 0.
        if( privateObjects.isEmpty() ) {
            firstObjectId = 0;
        } else {
            // Only the first element in iteration order supplies the id and offset, so the order
            // of privateObjects matters.
            firstObjectId = privateObjects.iterator().next().getObjectNumber();
            firstObjectOffset = offsetTable.getOffset( firstObjectId );
        }
        for( PdfObject object : privateObjects ) {
            // put overwrites, so an object that also appears in the first page's lists ends up
            // with this later index.
            indexByObject.put( object, values.size() );
            values.addElement( offsetTable.getObjectLength( object ) );
        }
        minValue = Integer.MAX_VALUE;
        int maxValue = 0;
        for( int i = 0; i < values.size(); i++ ) {
            int value = values.elementAt( i );
            if( value < minValue ) {
                minValue = value;
            }
            if( value > maxValue ) {
                maxValue = value;
            }
        }
        // Same width rule as the page hint table. Lengths from 40 to 300 span 260, log2 is about
        // 8.02, and adding 1 rounds to 9 bits.
        bits = (int)Math.round( Math.log( maxValue - minValue ) / Math.log( 2 ) + 1 );
    }

    /**
     * Locate an object in this table.
     *
     * @param object
     *            the pdf object
     *
     * @return the 0-based index of the object.
     */
    public int indexOf( PdfObject object ) {
        return indexByObject.get( object );
    }

    /**
     * Write the SharedObjectHints to a stream.
     *
     * @param stream
     *            the stream
     *
     * @throws IOException
     *             if the stream cannot be written
     */
    public void write( PdfStreamWriter stream ) throws IOException {
        writeHeader( stream );
        for( int i = 0; i < values.size(); i++ ) {
            int value = values.elementAt( i );
            stream.writeBits( bits, value - minValue );
        }
        stream.flush();
        // One cleared flag bit per entry, written after all the lengths.
        for( int i = 0; i < values.size(); i++ ) {
            stream.writeBit( false );
        }
        stream.flush();
    }

    /**
     * Write the SharedObjectHints header to a stream.
     *
     * @param stream
     *            the stream
     *
     * @throws IOException
     *             if the stream cannot be written
     */
    private void writeHeader( PdfStreamWriter stream ) throws IOException {
        // Field order and the 32- or 16-bit widths form the header layout.
        stream.write32( firstObjectId );
        stream.write32( firstObjectOffset );
        stream.write32( sharedStartIndex );
        stream.write32( values.size() );
        stream.write16( 0 );
        stream.write32( minValue );
        stream.write16( bits );
    }

}
