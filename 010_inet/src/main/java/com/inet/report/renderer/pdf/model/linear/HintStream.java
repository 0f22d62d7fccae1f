/*
 * Builds the bit-packed page offset hint table from PageSection entries for linearized output. The
 * constructor scans each entry for the smallest and largest start offset, length, shared count and
 * shared index and derives a bit width from each spread; writeTables then emits writeHeader's
 * fixed fields followed by per-page columns, each flushed before the next starts. Offsets, lengths
 * and shared indices must be set on the entries before construction, since the widths and minimums
 * are fixed there.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.writers.BitOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Page offset table and object hint table. See {@link SharedHint}.
 *
 */
public class HintStream {

    private List<PageSection> entries = new LinkedList<>();

    private int offsetBits;

    private int lengthBits;

    private int countBits;

    private int indexBits;

    /**
     * Never assigned, so it stays 0; writeHeader emits it and writeTables asserts it.
     */
    private int unusedBits;

    private int groupSize = 1;

    private int minLength;

    private int minOffset;

    private int firstObject;

    /**
     * @param entries page offsets and lengths
     * @param firstOffset the offset of the first page object
     */
    public HintStream( List<PageSection> entries, int firstOffset ) {
        this.entries = entries;
        this.firstObject = firstOffset;

        // With no entries the minimums stay at Integer.MAX_VALUE, the spreads go negative or zero,
        // and every width ends up 0.
        minOffset = Integer.MAX_VALUE;
        int maxOffset = 0;
        minLength = Integer.MAX_VALUE;
        int maxLength = 0;
        int maxNumber = 0;
        int maxIndex = 0;
        for( PageSection entry : this.entries ) {
            if( entry.getStartOffset() < minOffset ) {
                minOffset = entry.getStartOffset();
            }
            if( entry.getStartOffset() > maxOffset ) {
                maxOffset = entry.getStartOffset();
            }
            if( entry.getLength() < minLength ) {
                minLength = entry.getLength();
            }
            if( entry.getLength() > maxLength ) {
                maxLength = entry.getLength();
            }
            int size = entry.getSharedIndices().size();
            if( size > maxNumber ) {
                maxNumber = size;
            }
            for( int index : entry.getSharedIndices() ) {
                if( index > maxIndex ) {
                    maxIndex = index;
                }
            }
        }
        // Width is round(log2(spread) + 1): a spread of 100 gives 7.64, so 8 bits; a spread of 0
        // gives negative infinity, which rounds to Long.MIN_VALUE and casts to 0.
        offsetBits = (int)Math.round( Math.log( maxOffset - minOffset ) / Math.log( 2 ) + 1 );
        lengthBits = (int)Math.round( Math.log( maxLength - minLength ) / Math.log( 2 ) + 1 );
        countBits = (int)Math.round( Math.log( maxNumber ) / Math.log( 2 ) + 1 );
        indexBits = (int)Math.round( Math.log( maxIndex ) / Math.log( 2 ) + 1 );
    }

    /**
     * Write the page offset table and the shared objects hint table.
     * 
     * @param stream the output to write to
     * @throws IOException If an I/O error occurs.
     */
    public void writeTables( BitOutputStream stream ) throws IOException {
        writeHeader( stream );

        for( PageSection entry : entries ) {
            // Stored as differences from minOffset so that the width derived from the spread
            // covers them.
            stream.writeBits( offsetBits, entry.getStartOffset() - minOffset );
        }
        stream.flush();

        for( PageSection entry : entries ) {
            stream.writeBits( lengthBits, entry.getLength() - minLength );
        }
        stream.flush();

        for( PageSection entry : entries ) {
            stream.writeBits( countBits, entry.getSharedIndices().size() );
        }
        stream.flush();

        // Indices of all pages follow one another with no separator; the count column gives how
        // many belong to each page.
        for( PageSection entry : entries ) {
            for( int index : entry.getSharedIndices() ) {
                stream.writeBits( indexBits, index );
            }
        }
        stream.flush();

        assert unusedBits == 0;

        // Repeats the length column with no flush after it; LinearStream.build flushes and takes
        // the byte size at that point as the hint length.
        for( PageSection entry : entries ) {
            stream.writeBits( lengthBits, entry.getLength() - minLength );
        }
    }

    /**
     * @param stream the output to write to
     * @throws IOException If an I/O error occurs.
     */
    private void writeHeader( BitOutputStream stream ) throws IOException {
        stream.write32( minOffset );
        stream.write32( firstObject );
        stream.write16( offsetBits );

        stream.write32( minLength );
        stream.write16( lengthBits );

        stream.write32( 0 );
        stream.write16( 0 );

        stream.write32( 0 );
        stream.write16( lengthBits );

        stream.write16( countBits );
        stream.write16( indexBits );

        stream.write16( unusedBits );
        stream.write16( groupSize );
    }
}
