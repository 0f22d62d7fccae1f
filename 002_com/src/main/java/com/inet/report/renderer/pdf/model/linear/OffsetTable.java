package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.renderer.pdf.model.PdfObject;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Keeps track of the sizes and positions of the objects of a document.
 * <p>
 * Offsets can change when objects are resized. The OffsetTable updates the
 * affected entries and the registered xref tables.
 */
public class OffsetTable {

    /**
     * Data entry for an object in the offset table.
     */
    private static class OffsetEntry {
        PdfObject object;
        private int offset;
        private int length;
        private int index;
        private int indexOffset;

        private OffsetEntry( PdfObject object, int offset, int length, int index, int indexOffset ) {
            this.object = object;
            this.offset = offset;
            this.length = length;
            this.index = index;
            this.indexOffset = indexOffset;
        }
    }

    /**
     * Keyed by object number, so registering another object with the same number replaces the
     * earlier entry.
     */
    private IntObjectMap<OffsetEntry> entries = new IntObjectMap<>();
    private Collection<XrefTable> xrefTables = new LinkedList<XrefTable>();

    /**
     * Register a new object in the offset table.
     *
     * @param object
     *            the object to register.
     * @param offset
     *            the offset of the object.
     * @param length
     *            the length of the object.
     * @param index
     *            the index of the object.
     * @param indexOffset
     *            the offset of the object in the index.
     */
    public void register( PdfObject object, int offset, int length, int index, int indexOffset ) {
        int id = object.getObjectNumber();
        entries.put( id, new OffsetEntry( object, offset, length, index, indexOffset ) );
    }

    /**
     * Register an xref table that references objects in the offset table.
     *
     * @param table
     *            the xref table to register.
     */
    public void addXrefTable( XrefTable table ) {
        xrefTables.add( table );
    }

    /**
     * Resize an object.
     * <p>
     * The offsets of all objects following the resized object are adjusted, as
     * well as the positions of the registered xref tables behind it.
     *
     * @param object
     *            the object to resize.
     * @param length
     *            the new size of the object.
     */
    public void resize( PdfObject object, int length ) {
        // Removed up front so the loop below never shifts the resized object itself. It is
        // registered again at its old offset with the new length at the end. An unregistered
        // object throws IllegalArgumentException.
        OffsetEntry entry = entries.remove( object.getObjectNumber() );
        if( entry == null ) {
            throw new IllegalArgumentException();
        }

        // Growing an object from 120 to 150 bytes gives diff 30, and every entry at or after its
        // offset moves 30 bytes later. Shrinking gives a negative diff.
        int diff = length - entry.length;
        for( int key : entries.getKeys() ) {
            OffsetEntry e = entries.get( key );
            if( e == null ) {
                continue;
            }

            // At or after, so an object starting at the same offset also moves.
            if( e.offset >= entry.offset ) {
                e.offset += diff;
            }
            // Objects with a higher index are told about the shift through onSizeChanged, and
            // their stored indexOffset is moved with it.
            if( e.index > entry.index ) {
                e.indexOffset += diff;
                e.object.onSizeChanged( e.index, e.indexOffset );
            }
        }
        for( XrefTable table : xrefTables ) {
            // Only tables at or after the resized object's offset are moved.
            if( table.getPosition() >= entry.offset ) {
                table.setPosition( table.getPosition() + diff );
            }
        }

        register( object, entry.offset, length, entry.index, entry.indexOffset );
    }

    /**
     * Find the offset of an object by its id.
     *
     * @param id
     *            the id of the object
     *
     * @return the offset of the object
     */
    public int getOffset( int id ) {
        // An unknown id throws instead of returning a default offset.
        if( entries.containsKey( id ) ) {
            return entries.get( id ).offset;
        }
        throw new IllegalArgumentException( "Not in offset table: ID=" + id );
    }

    /**
     * Find the offset of an object.
     *
     * @param object
     *            the object
     *
     * @return the offset of the object
     */
    public int getObjectOffset( PdfObject object ) {
        return getOffset( object.getObjectNumber() );
    }

    /**
     * Find the length of an object.
     *
     * @param object
     *            the object
     *
     * @return the length of the object
     */
    public int getObjectLength( PdfObject object ) {
        if( entries.containsKey( object.getObjectNumber() ) ) {
            return entries.get( object.getObjectNumber() ).length;
        }
        throw new IllegalArgumentException( "Not in offset table: [" + object.getObjectNumber() + "] " + object );
    }
}
