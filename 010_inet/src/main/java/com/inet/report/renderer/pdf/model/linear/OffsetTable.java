package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.renderer.pdf.model.PdfObject;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Table for resolving from object IDs to file offsets.
 *
 */
public class OffsetTable {

    /**
     * One serialized object: where it starts, its size in bytes, and the index and value offset
     * handed to onPageSize when an earlier object changes size.
     */
    private static class OffsetEntry {

        PdfObject object;

        private int offset;

        private int length;

        private int index;

        private int valueOffset;

        /**
         * Create an entry in the offset table.
         * 
         * @param object the object
         * @param offset the offset into the file
         * @param length the size in bytes
         * @param index the index passed back to the object on resizing
         * @param valueOffset the value offset passed back to the object on resizing
         */
        private OffsetEntry( PdfObject object, int offset, int length, int index, int valueOffset ) {
            this.object = object;
            this.offset = offset;
            this.length = length;
            this.index = index;
            this.valueOffset = valueOffset;
        }
    }

    private IntObjectMap<OffsetEntry> offsetTable = new IntObjectMap<>();

    private Collection<XRefTable> positionHolders = new LinkedList<>();

    /**
     * Store the offset and length of <code>object</code> in the table.
     *
     * @param object the target object
     * @param offset the start offset of the object
     * @param length the length of the serialized object
     * @param index the index passed back to the object on resizing
     * @param valueOffset the value offset passed back to the object on resizing
     */
    public void register( PdfObject object, int offset, int length, int index, int valueOffset ) {
        int id = object.getObjectNumber();
        // Keyed by object number, so registering the same number again replaces the earlier entry.
        offsetTable.put( id, new OffsetEntry( object, offset, length, index, valueOffset ) );
    }

    /**
     * Add <code>table</code> to the list of positions updated on resizing.
     * 
     * @param table the xref table to register
     */
    public void addPositionHolder( XRefTable table ) {
        positionHolders.add( table );
    }

    /**
     * Change the length of <code>object</code>, and adjust the offsets to the following objects and xrefs.
     * 
     * @param object the referenced object
     * @param newSize the new size in bytes
     */
    public void resize( PdfObject object, int newSize ) {
        // Removed first so the loop below never shifts the resized object itself; it is registered
        // again at its old offset at the end.
        OffsetEntry entry = offsetTable.remove( object.getObjectNumber() );
        if( entry == null ) {
            throw new IllegalArgumentException();
        }
        // For example, a 100 byte entry resized to 130 gives a delta of 30, so every other object
        // and xref at or after its offset moves 30 bytes later.
        int delta = newSize - entry.length;
        for( int id : offsetTable.getKeys() ) {
            OffsetEntry e = offsetTable.get( id );
            if( e != null ) {
                if( e.offset >= entry.offset ) {
                    e.offset += delta;
                }
                // Only entries with a higher index are told of the change, with their stored value
                // offset moved by the delta.
                if( e.index > entry.index ) {
                    e.valueOffset += delta;
                    e.object.onPageSize( e.index, e.valueOffset );
                }
            }
        }
        for( XRefTable xRefTable : positionHolders ) {
            if( xRefTable.getPosition() >= entry.offset ) {
                xRefTable.setPosition( xRefTable.getPosition() + delta );
            }
        }
        register( object, entry.offset, newSize, entry.index, entry.valueOffset );
    }

    public int getOffsetById( int id ) {
        if( !offsetTable.containsKey( id ) ) {
            throw new IllegalArgumentException( "Not in offset table: ID=" + id );
        }
        return offsetTable.get( id ).offset;
    }

    public int getOffset( PdfObject object ) {
        return getOffsetById( object.getObjectNumber() );
    }

    public int lengthOf( PdfObject object ) {
        if( !offsetTable.containsKey( object.getObjectNumber() ) ) {
            throw new IllegalArgumentException( "Not in offset table: [" + object.getObjectNumber() + "] " + object );
        }
        return offsetTable.get( object.getObjectNumber() ).length;
    }

}
