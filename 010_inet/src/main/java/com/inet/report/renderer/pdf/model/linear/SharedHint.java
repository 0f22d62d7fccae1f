/*
 * Builds the shared object hint table from an OffsetTable: a length list holding the first page
 * object, each first-page private and shared object, then each object of the shared collection,
 * and a map from each listed object to its list position. PageSection.assignIndices reads the map
 * through indexOf, and write emits the header, the length column and one zero bit per entry. Each
 * listed object must already be registered, or lengthOf throws IllegalArgumentException.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntList;
import com.inet.report.renderer.pdf.model.PdfObject;
import com.inet.report.renderer.pdf.writers.BitOutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared objects hint table.
 *
 */
public class SharedHint {

    private IntList lengths;

    private Map<PdfObject, Integer> indexByObject = new HashMap<>();

    private int minOffset;

    private int deltaBits;

    private int firstSharedObject;

    private int firstSharedOffset;

    private int nonSharedCount;

    /**
     * @param offsets offset table
     * @param firstHalf page 1
     * @param shared shared objects
     */
    public SharedHint( OffsetTable offsets, PageSection firstHalf, Collection<PdfObject> shared ) {
        lengths = new IntList();
        // Position 0 holds the page object's length and gets no map entry here.
        lengths.addElement( offsets.lengthOf( firstHalf.getPage() ) );
        for( PdfObject object : firstHalf.getPrivateObjects() ) {
            // The map value is taken before appending, so it matches the new length's position; an
            // object met twice keeps its later position.
            indexByObject.put( object, lengths.size() );
            lengths.addElement( offsets.lengthOf( object ) );
        }
        for( PdfObject object : firstHalf.getSharedObjects() ) {
            indexByObject.put( object, lengths.size() );
            lengths.addElement( offsets.lengthOf( object ) );
        }
        // Counts the page object plus the first page's objects, e.g. 1 + 3 private + 2 shared = 6.
        nonSharedCount = lengths.size();
        if( shared.isEmpty() ) {
            firstSharedObject = 0;
        } else {
            // First object in the collection's iteration order; with none, both header values stay
            // 0.
            firstSharedObject = shared.iterator().next().getObjectNumber();
            firstSharedOffset = offsets.getOffsetById( firstSharedObject );
        }
        for( PdfObject object : shared ) {
            indexByObject.put( object, lengths.size() );
            lengths.addElement( offsets.lengthOf( object ) );
        }
        // minOffset ends as the smallest length, not a file offset.
        minOffset = Integer.MAX_VALUE;
        int maxLength = 0;
        for( int i = 0; i < lengths.size(); i++ ) {
            int length = lengths.elementAt( i );
            if( length < minOffset ) {
                minOffset = length;
            }
            if( length > maxLength ) {
                maxLength = length;
            }
        }
        // Lengths 120 to 300 give log2(180) + 1 = 8.49, rounded to 8 bits.
        deltaBits = (int)Math.round( Math.log( maxLength - minOffset ) / Math.log( 2 ) + 1 );
    }

    /**
     * Get the assigned id for <code>object</code>.
     * 
     * @param object the referenced object
     * @return the index
     */
    public int indexOf( PdfObject object ) {
        // An object missing from the map yields null, and unboxing it throws NullPointerException
        // rather than returning -1.
        return indexByObject.get( object );
    }

    /**
     * Write the shared objects hint table.
     * 
     * @param stream the output to write to
     * @throws IOException If an I/O error occurs.
     */
    public void write( BitOutputStream stream ) throws IOException {
        writeHeader( stream );

        for( int i = 0; i < lengths.size(); i++ ) {
            int length = lengths.elementAt( i );
            stream.writeBits( deltaBits, length - minOffset );
        }
        stream.flush();

        for( int i = 0; i < lengths.size(); i++ ) {
            stream.writeBit( false );
        }
        stream.flush();
    }

    /**
     * @param stream the output to write to
     * @throws IOException If an I/O error occurs.
     */
    private void writeHeader( BitOutputStream stream ) throws IOException {
        stream.write32( firstSharedObject );
        stream.write32( firstSharedOffset );

        stream.write32( nonSharedCount );
        stream.write32( lengths.size() );

        stream.write16( 0 );

        stream.write32( minOffset );
        stream.write16( deltaBits );
    }
}
