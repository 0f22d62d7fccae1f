/*
 * Packs per-page hint data into bits. The constructor scans all pages for the smallest and largest
 * object counts and lengths and for the largest shared group count and index, and derives from
 * them how many bits each field needs. write then emits a fixed-width header followed by arrays
 * holding one value per page, object counts and lengths stored as differences from their minimum.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * 7.9.6 and Annex F
 * 
 * <ul>
 * <li>Header</li>
 * <li>Page entries</li>
 * <li>Offset to the content stream</li>
 * </ul>
 * 
 */
public class PageOffsetHintTable implements HintTable
{
    /**
     * Pages in the order their entries are written; the constructor replaces this initial list
     * with the one passed in.
     */
    private List<LinearPage> entries = new LinkedList<LinearPage>();

    private int objectCountBitLen;

    private int lengthBitLen;

    private int sharedObjectsCountBitLen;

    private int sharedObjectIdxBitLen;

    private int sharedObjectFractionalBitLen;

    /**
     * Fixed at 1 and paired with zero fractional bits, so no fractional shared object data is
     * encoded.
     */
    private int sharedObjectDenominator = 1;

    private int lengthMin;

    private int objectCountMin;

    /**
     * Byte offset of the first page's page object, written unchanged into the header.
     */
    private int firstPageObjectLocation;

    /**
     * @param entries the linearized pages
     * @param page1Offset the offset of the first page object
     */
    public PageOffsetHintTable( List<LinearPage> entries, int page1Offset )
    {
        this.entries = entries;
        this.firstPageObjectLocation = page1Offset;

        // Minima start at Integer.MAX_VALUE so the first page sets them; maxima start at 0.
        objectCountMin = Integer.MAX_VALUE;
        int objectCountMax = 0;
        lengthMin = Integer.MAX_VALUE;
        int lengthMax = 0;
        int sharedObjectsCountMax = 0;
        int sharedObjectIdxMax = 0;

        for( LinearPage p : this.entries )
        {
            if( p.getObjectCount() < objectCountMin )
                objectCountMin = p.getObjectCount();

            if( p.getObjectCount() > objectCountMax )
                objectCountMax = p.getObjectCount();

            if( p.getLength() < lengthMin )
                lengthMin = p.getLength();

            if( p.getLength() > lengthMax )
                lengthMax = p.getLength();

            // Page 1 keeps an empty index list because LinearPage.computeSharedIndices returns
            // early for it, so it contributes a count of 0.
            int objectCount = p.getSharedObjectIndices().size();
            if( objectCount > sharedObjectsCountMax )
                sharedObjectsCountMax = objectCount;

            for( int idx : p.getSharedObjectIndices() )
                if( idx > sharedObjectIdxMax )
                    sharedObjectIdxMax = idx;
        }

        // Bits = round(log2(max - min) + 1): lengths from 30 to 130 give a range of 100, log2 6.64
        // + 1 = 7.64, rounded to 8 bits, enough for the largest delta 100.
        objectCountBitLen = (int)Math.round( Math.log( objectCountMax - objectCountMin ) / Math.log( 2 ) + 1 );
        lengthBitLen = (int)Math.round( Math.log( lengthMax - lengthMin ) / Math.log( 2 ) + 1 );

        // These widths use the plain maximum, since shared counts and indices are written without
        // subtracting a minimum.
        sharedObjectsCountBitLen = (int)Math.round( Math.log( sharedObjectsCountMax ) / Math.log( 2 ) + 1 );
        sharedObjectIdxBitLen = (int)Math.round( Math.log( sharedObjectIdxMax ) / Math.log( 2 ) + 1 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( BitWriter os ) throws IOException
    {
        writeHeader( os );

        for( LinearPage p : entries )
        {
            // A page with the smallest object count writes 0 here.
            os.write( objectCountBitLen, p.getObjectCount() - objectCountMin );
        }
        os.flush();

        for( LinearPage p : entries )
        {
            os.write( lengthBitLen, p.getLength() - lengthMin );
        }
        os.flush();

        for( LinearPage p : entries )
        {
            os.write( sharedObjectsCountBitLen, p.getSharedObjectIndices().size() );
        }
        os.flush();

        for( LinearPage p : entries )
        {
            // Indices of all pages are written back to back; the per-page counts in the previous
            // array tell how many belong to each page.
            for( int idx : p.getSharedObjectIndices() )
            {
                os.write( sharedObjectIdxBitLen, idx );
            }
        }
        os.flush();

        // skip fractional bits
        assert sharedObjectFractionalBitLen == 0;
        
        // content stream lengths, written as the page lengths
        for( LinearPage p: entries )
        {
            // Reuses lengthMin and lengthBitLen, matching the second copy of those two values in
            // the header.
            os.write( lengthBitLen,
                p.getLength() - lengthMin );
        }
    }

    private void writeHeader( BitWriter os ) throws IOException
    {
        // ... 5, page offset hint header ...
        os.write32( objectCountMin );
        os.write32( firstPageObjectLocation );
        os.write16( objectCountBitLen );
        os.write32( lengthMin );
        os.write16( lengthBitLen );
        // Two zero values fill the next 32-bit and 16-bit header fields.
        os.write32( 0 );
        os.write16( 0 );
        // Repeated pair that describes the content stream lengths written at the end of write.
        os.write32( lengthMin );
        os.write16( lengthBitLen );
        
        os.write16( sharedObjectsCountBitLen );
        os.write16( sharedObjectIdxBitLen );
        // Zero, matching the assert in write.
        os.write16( sharedObjectFractionalBitLen );
        os.write16( sharedObjectDenominator );
       
    }
}
