package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.renderer.pdf.model.PdfAnnotationKind;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A mapping of object IDs to offsets and lengths in the output
 */
public class LinearOffsetTable {

    /**
     * a simple tuple to store a start offset (relative to the start of the document)
     * and length (in bytes) of an object; may also hold the data position of the object stream.
     */
    private static class OffsetEntry {

        /** The PDF object this entry represents */
        PdfAnnotationKind object;

        /** The offset of the object */
        private int offset;

        /** The length of the object in bytes */
        private int length;

        /** The start of the data of the object stream */
        private int dataStart;

        /** The size of the data of the object stream */
        private int dataLength;


        /**
         * @param object the PDF object
         * @param offset the object offset in the document
         * @param length the object length in bytes
         * @param dataStart the start of the data
         * @param dataLength the size of the data
         */
        private OffsetEntry( PdfAnnotationKind object, int offset, int length, int dataStart, int dataLength ) {
            this.object = object;
            this.offset = offset;
            this.length = length;
            this.dataStart = dataStart;
            this.dataLength = dataLength;
        }
    }

    /**
     * Keyed by object number, so registering a second object with the same number replaces the
     * earlier entry.
     */
    private IntObjectMap<OffsetEntry> entries = new IntObjectMap<OffsetEntry>();

    /** The xref sections whose output offsets need to be adjusted when an object in this table changes size. */
    private Collection<XrefSection> xrefListeners = new LinkedList<XrefSection>();


    /**
     * Register an object by its ID and offset. <br> Note: For this operation to work, the object's
     * <code>id</code> field has to be set before calling this method.
     *
     * @param obj the object
     * @param offset the offset in the output
     * @param length the length in the output
     * @param dataStart the start of the data
     * @param dataLength the size of the data
     */
    public void register( PdfAnnotationKind obj, int offset, int length, int dataStart, int dataLength ) {
        // The number is read only here; if it changes after registering, lookups under the new
        // number fail.
        int id = obj.getObjectNumber();
        entries.put( id, new OffsetEntry( obj, offset, length, dataStart, dataLength ) );
    }


    /**
     * Register an Xref section whose offset is adjusted when an object in this table changes size.
     *
     * @param section the Xref section
     */
    public void addXrefListener( XrefSection section ) {
        xrefListeners.add( section );
    }


    /**
     * Update the table after the length of an object changes.
     * <p>
     * Any offsets registered in this table that are not smaller than the offset of this object
     * are adjusted, as well as the data size of objects with a larger data start; and
     * the offsets of the registered xref sections (see {@link #addXrefListener(XrefSection)}), too.
     * <p>
     * The object passed in must already be registered in this table.
     *
     * @param obj the object whose length changes
     * @param newLength the new length of the object
     */
    public void updateLength( PdfAnnotationKind obj, int newLength ) {
        // Removed first so the loop below does not shift the changed object itself; it is
        // registered again at the end with the new length. Unregistered objects throw instead of
        // being ignored.
        OffsetEntry entry = entries.remove( obj.getObjectNumber() );
        if( entry == null ) {
            throw new IllegalArgumentException();
        }

        // Example: a length going from 120 to 150 gives diff 30, so every entry starting at or
        // after the object's offset moves 30 bytes later. A shrink gives a negative diff.
        int diff = newLength - entry.length;

        // update offset table
        for( int id : entries.getKeys() ) {
            OffsetEntry e = entries.get( id );
            if( e != null ) {
                // Using >= also shifts another entry that starts at the same offset as the changed
                // object.
                if( e.offset >= entry.offset ) {
                    e.offset += diff;
                }
                // Only data starting strictly after the changed object's data is resized; the
                // entry's dataLength field is updated and passed to setSize.
                if( e.dataStart > entry.dataStart ) {
                    e.dataLength += diff;
                    e.object.setSize( e.dataStart, e.dataLength );
                }
            }
        }

        // update xref offsets
        for( XrefSection update : xrefListeners ) {
            // Xref sections use the same >= rule as the entries, so the /Prev values written from
            // these offsets stay in step.
            if( update.getOffset() >= entry.offset ) {
                update.setOffset( update.getOffset() + diff );
            }
        }

        // re-register object with new length
        register( obj, entry.offset, newLength, entry.dataStart, entry.dataLength );
    }


    /**
     * Get the offset of an object by its ID
     *
     * @param id the object ID
     * @return the offset of the object
     */
    public int getOffsetById( int id ) {
        // An unknown id throws rather than yielding 0.
        if( !entries.containsKey( id ) ) {
            throw new IllegalArgumentException( "Not in offset table: ID=" + id );
        }
        return entries.get( id ).offset;
    }


    /**
     * Get the offset of an object
     *
     * @param obj the object
     * @return the offset of the object
     */
    public int getOffset( PdfAnnotationKind obj ) {
        return getOffsetById( obj.getObjectNumber() );
    }


    /**
     * Get the length of an object.
     * <p>
     * &rArr; Note that the length may change later. See {@link #updateLength(PdfAnnotationKind, int)}.
     *
     * @param obj the object
     * @return the length of the object
     */
    public int getLength( PdfAnnotationKind obj ) {
        // Same check as getOffsetById, with the object in the message.
        if( !entries.containsKey( obj.getObjectNumber() ) ) {
            throw new IllegalArgumentException( "Not in offset table: [" + obj.getObjectNumber() + "] " + obj );
        }
        return entries.get( obj.getObjectNumber() ).length;
    }

}
