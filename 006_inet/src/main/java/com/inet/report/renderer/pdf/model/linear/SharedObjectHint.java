package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntList;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;
import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The "Shared Object Hint Table"
 */
public class SharedObjectHint {

    private int firstObjectId;

    private int firstObjectOffset;

    private int firstPageObjectCount;

    private IntList lengths = new IntList();

    private int bitWidth;

    /**
     * Maps each object to its position in lengths. If an object is added twice, the later position
     * overwrites the earlier one.
     */
    private Map<PdfAnnotationKind, Integer> indexById = new HashMap<PdfAnnotationKind, Integer>();

    private int minLength;


    /**
     * @param offsetTable the map of pre-calculated object offsets
     * @param firstPage the first page of the document
     * @param sharedObjects a set of shared objects among all pages
     */
    public SharedObjectHint( LinearOffsetTable offsetTable, LinearPage firstPage, Collection<PdfAnnotationKind> sharedObjects ) {

        // the first page object comes first
        lengths.addElement( offsetTable.getLength( firstPage.getSource() ) );

        // then its private objects

        for( PdfAnnotationKind obj : firstPage.getPrivateObjects() ) {
            // The index is the position before the add, so index 0 belongs to the page object
            // itself, which has no map entry.
            indexById.put( obj, lengths.size() );
            lengths.addElement( offsetTable.getLength( obj ) );
        }

        // then all its shared objects

        for( PdfAnnotationKind obj : firstPage.getSharedObjects() ) {
            indexById.put( obj, lengths.size() );
            lengths.addElement( offsetTable.getLength( obj ) );
        }

        // Includes the page object: a page object with 2 private and 1 shared object gives 4.
        firstPageObjectCount = lengths.size();

        if( sharedObjects.isEmpty() ) {
            // With no shared objects, the header names object 0 and firstObjectOffset stays 0.
            firstObjectId = 0;
        } else {
            // The collection's iteration order decides which object the header names and fixes the
            // indices assigned below.
            firstObjectId = sharedObjects.iterator().next().getObjectNumber();
            firstObjectOffset = offsetTable.getOffsetById( firstObjectId );
        }

        // then all shared objects

        for( PdfAnnotationKind obj : sharedObjects ) {
            indexById.put( obj, lengths.size() );
            lengths.addElement( offsetTable.getLength( obj ) );
        }

        /*
         * setup values for the length array
         */

        minLength = Integer.MAX_VALUE;
        int maxLength = 0;

        for( int i = 0; i < lengths.size(); i++ ) {
            int length = lengths.elementAt( i );
            if( length < minLength ) {
                minLength = length;
            }
            if( length > maxLength ) {
                maxLength = length;
            }
        }

        // Same bit width rule as the page table: a spread of 300 gives 9 bits.
        bitWidth = (int)Math.round( ( Math.log( maxLength - minLength ) / Math.log( 2 ) ) + 1 );
    }


    /**
     * @param obj the object
     * @return the index of the given object in this hint's objects
     */
    public int indexOf( PdfAnnotationKind obj ) {
        return indexById.get( obj ).intValue();
    }


    /**
     * Write the shared object hint table.
     *
     * @param writer destination
     * @throws IOException to be thrown by underlying objects
     */
    public void write( BitWriter writer ) throws IOException {
        writeHeader( writer );

        // write items

        // item 1
        for( int i = 0; i < lengths.size(); i++ ) {
            int length = lengths.elementAt( i );
            // Written in index order as differences from minLength.
            writer.writeBits( bitWidth, ( length - minLength ) );
        }
        writer.flush();

        // item 3 (write only "0 - no signature")
        for( int i = 0; i < lengths.size(); i++ ) {
            // One flag bit per object, all false.
            writer.writeBit( false );
        }
        writer.flush();

    }


    /**
     * Write the header section.
     *
     * @param writer the writer
     * @throws IOException to be thrown by underlying objects
     */
    private void writeHeader( BitWriter writer ) throws IOException {
        // item 1
        writer.writeInt( firstObjectId );
        // item 2
        writer.writeInt( firstObjectOffset );
        // item 3
        writer.writeInt( firstPageObjectCount );
        // item 4
        writer.writeInt( lengths.size() );
        // item 5
        writer.writeShort( 0 );

        // item 6
        writer.writeInt( minLength );
        // item 7
        writer.writeShort( bitWidth );
    }
}
