package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The page offset hint table of the primary hint stream
 */
public class HintTableWriter {

    /**
     * Replaced by the list passed to the constructor.
     */
    private List<LinearPage> pages = new LinkedList<LinearPage>();


    /* page offset hint table */

    /** minimum offset of a page object */
    private int minOffset;

    /** word size used to encode offset difference */
    private int offsetBits;

    /** minimum length of a page in bytes */
    private int minLength;

    /** word size used to encode length difference */
    private int lengthBits;

    /** word size used to encode the number of shared object references of each page */
    private int countBits;

    /** word size used to encode shared object identifiers */
    private int sharedIdBits;


    /* header */


    /** reserved number (always 0) */
    private int reserved;

    /** version (always 1) */
    private int version = 1;

    /** Offset of the first page's page object */
    private int hintOffset;


    /**
     * @param pages the wrapped pages
     * @param hintOffset the offset of the first page's page object
     */
    public HintTableWriter( List<LinearPage> pages, int hintOffset ) {
        this.pages = pages;
        this.hintOffset = hintOffset;

        // Sentinels for the search; with no pages the minimums stay at Integer.MAX_VALUE.
        minOffset = Integer.MAX_VALUE;
        int maxOffset = 0;
        minLength = Integer.MAX_VALUE;
        int maxLength = 0;
        int maxCount = 0;
        int maxSharedid = 0;
        for( LinearPage page : this.pages ) {
            if( page.getOffset() < minOffset ) {
                minOffset = page.getOffset();
            }
            if( page.getOffset() > maxOffset ) {
                maxOffset = page.getOffset();
            }
            if( page.getLength() < minLength ) {
                minLength = page.getLength();
            }
            if( page.getLength() > maxLength ) {
                maxLength = page.getLength();
            }
            int size = page.getSharedIds().size();
            if( size > maxCount ) {
                maxCount = size;
            }
            for( int i : page.getSharedIds() ) {
                if( i > maxSharedid ) {
                    maxSharedid = i;
                }
            }
        }

        // Bits for the spread between extremes: offsets 1000 to 1300 give log2(300) ≈ 8.23, plus 1
        // rounds to 9, and 9 bits hold up to 511.
        offsetBits = (int)Math.round( ( Math.log( maxOffset - minOffset ) / Math.log( 2 ) ) + 1 );
        lengthBits = (int)Math.round( ( Math.log( maxLength - minLength ) / Math.log( 2 ) ) + 1 );
        // Same rule for counts: a maximum of 3 gives log2(3) ≈ 1.58, plus 1 rounds to 3 bits.
        countBits = (int)Math.round( ( Math.log( maxCount ) / Math.log( 2 ) ) + 1 );
        sharedIdBits = (int)Math.round( ( Math.log( maxSharedid ) / Math.log( 2 ) ) + 1 );
    }


    /**
     * Write the hint table.
     *
     * @param writer destination
     * @throws IOException if thrown by the writer
     */
    public void write( BitWriter writer ) throws IOException {
        // write header table

        writeHeader( writer );

        // write page offset hint table

        // item 1
        for( LinearPage page : pages ) {
            // Each offset is written as its difference from minOffset, which is why offsetBits
            // only has to cover the spread.
            writer.writeBits( offsetBits, page.getOffset() - minOffset );
        }
        writer.flush();

        // item 2
        for( LinearPage page : pages ) {
            writer.writeBits( lengthBits, page.getLength() - minLength );
        }
        writer.flush();

        // item 3
        for( LinearPage page : pages ) {
            writer.writeBits( countBits, page.getSharedIds().size() );
        }
        writer.flush();

        // item 4
        Iterator<LinearPage> iterator = pages.iterator();
        while( iterator.hasNext() ) {
            // The ids of all pages run back to back; the counts from item 3 tell a reader where
            // each page's run ends. The first page contributes none.
            for( int id : iterator.next().getSharedIds() ) {
                writer.writeBits( sharedIdBits, id );
            }
        }
        writer.flush();

        // item 5
        assert ( reserved == 0 );

        // item 7
        for( LinearPage page : pages ) {
            // Reuses the length deltas and lengthBits, matching the bit width written for header
            // item 9.
            writer.writeBits( lengthBits, page.getLength() - minLength );
        }

    }


    /**
     * Write the header section.
     *
     * @param writer destination
     * @throws IOException if thrown by the writer
     */
    private void writeHeader( BitWriter writer ) throws IOException {
        // item 1
        writer.writeInt( minOffset );
        // item 2
        writer.writeInt( hintOffset );
        // item 3
        writer.writeShort( offsetBits );

        // item 4
        writer.writeInt( minLength );
        // item 5
        writer.writeShort( lengthBits );

        // item 6
        writer.writeInt( 0 );
        // item 7
        writer.writeShort( 0 );

        // item 8
        writer.writeInt( 0 );
        // item 9
        writer.writeShort( lengthBits );

        // item 10
        writer.writeShort( countBits );
        // item 11
        writer.writeShort( sharedIdBits );
        // item 12
        writer.writeShort( reserved );

        // item 13
        writer.writeShort( version );
    }

}
