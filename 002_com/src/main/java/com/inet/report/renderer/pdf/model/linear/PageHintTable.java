/*
 * Encodes the page hint table of a linearized PDF from a list of page entries. The constructor
 * scans each page's offset, length and shared-object indices to find the minimum offset and length
 * and the bit width each field needs. write then emits a fixed header followed by bit-packed
 * per-page arrays, in which offsets and lengths are stored as differences from those minimums. The
 * page entries must already carry their offsets, lengths and shared indices when the constructor
 * runs, since nothing is recomputed later.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.writers.PdfStreamWriter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Like other hint tables in linearized PDF, the Page Hint table contains
 * information about pages.
 */
public class PageHintTable {

    private List<PageEntry> entries = new LinkedList<PageEntry>();
    private int bitsOffset;
    private int bitsLength;
    private int bitsCount;

    private int bitsObjectIndex;
    private int reservedBits;

    private int sharedGroupCount = 1;

    private int minLength;
    private int minOffset;
    private int endOffset;

    /**
     * Create a new PageHintTable.
     *
     * @param pages
     *            the pages of the document.
     * @param endOffset
     *            the offset of the first page object.
     */
    public PageHintTable( List<PageEntry> pages, int endOffset ) {
        entries = pages;
        // LinearizedPageData passes the offset of the first page object here, and it is written as
        // the second header field.
        this.endOffset = endOffset;

        int maxOffset = 0;
        int maxLength = 0;
        int maxCount = 0;
        int maxObjectIndex = 0;

        minOffset = Integer.MAX_VALUE;
        minLength = Integer.MAX_VALUE;

        for( PageEntry page : entries ) {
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

            int count = page.getSharedPageIndices().size();
            if( count > maxCount ) {
                maxCount = count;
            }
            for( int index : page.getSharedPageIndices() ) {
                if( index > maxObjectIndex ) {
                    maxObjectIndex = index;
                }
            }
        }

        // Width is round(log2(range) + 1): offsets from 100 to 612 give log2(512) + 1 = 10 bits. A
        // range of zero takes the log of zero, which rounds to a long whose int cast is 0, so that
        // field takes no bits.
        bitsOffset = (int)Math.round( Math.log( maxOffset - minOffset ) / Math.log( 2 ) + 1 );
        bitsLength = (int)Math.round( Math.log( maxLength - minLength ) / Math.log( 2 ) + 1 );
        bitsCount = (int)Math.round( Math.log( maxCount ) / Math.log( 2 ) + 1 );
        bitsObjectIndex = (int)Math.round( Math.log( maxObjectIndex ) / Math.log( 2 ) + 1 );
    }

    /**
     * Write the table data to a stream.
     *
     * @param stream
     *            the stream
     *
     * @throws IOException
     *             if the stream cannot be written
     */
    public void write( PdfStreamWriter stream ) throws IOException {
        writeHeader( stream );
        for( PageEntry entry : entries ) {
            // Offsets are written relative to minOffset, so with 10 bits the pages at 100 and 612
            // store 0 and 512.
            stream.writeBits( bitsOffset, entry.getOffset() - minOffset );
        }
        // The writer is flushed after each per-page array, as buildData also does before it
        // measures the stream size.
        stream.flush();
        for( PageEntry entry : entries ) {
            stream.writeBits( bitsLength, entry.getLength() - minLength );
        }
        stream.flush();
        for( PageEntry entry : entries ) {
            stream.writeBits( bitsCount, entry.getSharedPageIndices().size() );
        }
        stream.flush();
        // The shared indices of all pages run back to back in page order, and the counts array
        // written just above gives how many belong to each page.
        for( PageEntry entry : entries ) {
            for( int objectIndex : entry.getSharedPageIndices() ) {
                stream.writeBits( bitsObjectIndex, objectIndex );
            }
        }
        stream.flush();
        assert reservedBits == 0;
        for( PageEntry entry : entries ) {
            stream.writeBits( bitsLength, entry.getLength() - minLength );
        }
    }

    /**
     * Write the PageHintTable header to a stream.
     *
     * @param stream
     *            the stream
     *
     * @throws IOException
     *             if the stream cannot be written
     */
    private void writeHeader( PdfStreamWriter stream ) throws IOException {
        // Header fields are written in a fixed order of 32- and 16-bit values. bitsLength appears
        // twice, both length arrays in write use that width, and sharedGroupCount closes the
        // header.
        stream.write32( minOffset );
        stream.write32( endOffset );
        stream.write16( bitsOffset );
        stream.write32( minLength );
        stream.write16( bitsLength );
        stream.write32( 0 );
        stream.write16( 0 );
        stream.write32( 0 );
        stream.write16( bitsLength );
        stream.write16( bitsCount );
        stream.write16( bitsObjectIndex );
        stream.write16( reservedBits );
        stream.write16( sharedGroupCount );
    }
}
