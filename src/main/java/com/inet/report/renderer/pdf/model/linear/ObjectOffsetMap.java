package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.renderer.pdf.model.PDFObject;

import java.util.Collection;
import java.util.LinkedList;

/**
 * (c) Table of the offset of every indirect object. <br>
 * 
 * The document is linearized according the algorithm described in Annex F.3 of the Pdf specification.
 * 
 * 
 */
public class ObjectOffsetMap
{
    /**
     * The position and size of a single object in the output
     */
    private static class Entry
    {
        PDFObject object;

        private int offset;

        private int length;

        private int chunkIndex;

        private int chunkOffset;

        /**
         * @param object the object
         * @param offset the offset in bytes
         * @param length the length in bytes
         * @param chunkIndex the index of the output data chunk
         * @param chunkOffset the offset of the output data chunk
         */
        private Entry( PDFObject object, int offset, int length, int chunkIndex, int chunkOffset )
        {
            super();
            this.object = object;
            this.offset = offset;
            this.length = length;
            this.chunkIndex = chunkIndex;
            this.chunkOffset = chunkOffset;
        }
    }

    /** The offset map */
    private IntObjectMap<Entry> map = new IntObjectMap<Entry>();

    /** list of all xref-tables */
    private Collection<XRefTableLinear> xrefTables = new LinkedList<XRefTableLinear>();

    /**
     * Put a object identified by its id with offset (and size) to the map
     * 
     * @param object the object itself
     * @param offset the offset in bytes
     * @param length the length of the object
     */
    public void put( PDFObject object, int offset, int length, int chunkIndex, int chunkOffset )
    {
        int objId = object.getObjectIDInt();
        map.put( objId, new Entry( object, offset, length, chunkIndex, chunkOffset ) );
    }

    /**
     * Add a xref-table to be corrected
     * 
     * @param xRefTableLinear the xrefTable
     */
    public void add( XRefTableLinear xRefTableLinear )
    {
        xrefTables.add( xRefTableLinear );
    }

    /**
     * Update the length of the stored object
     * 
     * @param object the object identified by its id
     * @param newLength the new length in bytes
     */
    public void updateLength( PDFObject object, int newLength )
    {
        // The entry is removed first so that the loop below shifts only the other objects.
        Entry entry = map.remove( object.getObjectIDInt() );
        if( entry == null )
            throw new IllegalArgumentException();

        // The growth can be negative; for example, a length going from 120 to 100 gives -20.
        int offsetBonus = newLength - entry.length;

        for( int k : map.getKeys() )
        {
            Entry entry2 = map.get( k );
            if( entry2 != null )
            {
                // Objects at or after the changed object move by the length difference.
                if( entry2.offset >= entry.offset )
                    entry2.offset += offsetBonus;

                // Only objects in later output chunks get their chunk offset moved, because the
                // chunk offset is relative to the chunk start.
                if( entry2.chunkIndex > entry.chunkIndex )
                {
                    entry2.chunkOffset += offsetBonus;
                    entry2.object.setOutputDataChunkOffset( entry2.chunkIndex, entry2.chunkOffset );
                }

            }
        }
        // The positions of xref tables after the object move too, so their /Prev and startxref
        // values stay right.
        for( XRefTableLinear xRefTable : xrefTables )
        {
            if( xRefTable.getPosition() >= entry.offset )
            {
                xRefTable.setPosition( xRefTable.getPosition() + offsetBonus );
            }
        }

        // The entry goes back at its old offset with only its length changed.
        put( object, entry.offset, newLength, entry.chunkIndex, entry.chunkOffset );
    }

    /**
     * Get the offset of an object.
     * 
     * @param id the object identified by its id
     * @return the offset in bytes
     */
    public int getOffset( int id )
    {
        if( map.containsKey( id ) )
        {
            return map.get( id ).offset;
        }
        else
        {
            throw new IllegalArgumentException( "Not in offset table: ID=" + id );
        }
    }

    /**
     * Get the offset of an object.
     * 
     * @param object object identified by its id
     * @return the offset in bytes
     */
    public int getOffset( PDFObject object )
    {
        return getOffset( object.getObjectIDInt() );
    }

    /**
     * Get the length of an object.
     * 
     * @param object object identified by its id
     * @return the length in bytes
     */
    public int getLength( PDFObject object )
    {
        if( map.containsKey( object.getObjectIDInt() ) )
        {
            return map.get( object.getObjectIDInt() ).length;
        }
        else
        {
            throw new IllegalArgumentException( "Not in offset table: [" + object.getObjectIDInt() + "] " + object );
        }
    }
}
