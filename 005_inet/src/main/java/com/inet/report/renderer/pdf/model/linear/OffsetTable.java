package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntObjectMap;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Looks up offset of objects in the file by their id.
 */
public class OffsetTable {

    private static class Entry {

        IndirectStreamObject object;
        private int          offset;
        private int          length;
        private int          ownerId;
        private int          ownerOffset;

        private Entry(IndirectStreamObject object, int offset, int length, int ownerId, int ownerOffset) {
            this.object = object;
            this.offset = offset;
            this.length = length;
            this.ownerId = ownerId;
            this.ownerOffset = ownerOffset;
        }
    }

    private IntObjectMap<Entry> entries = new IntObjectMap<OffsetTable.Entry>();
    private Collection<XrefTable> xrefs = new LinkedList<>();

    public void addEntry(IndirectStreamObject object, int offset, int length, int ownerId, int ownerOffset) {
        int id = object.getObjectNumber();
        entries.put(id, new Entry(object, offset, length, ownerId, ownerOffset));
    }

    public void addXref(XrefTable xref) {
        xrefs.add(xref);
    }

    /**
     * Change the length of an indirect object that is already in the table and shift all records at or behind its offset.
     * Additionally notify all objects with a higher owner id about the changed owner offset.
     * 
     * @param object    Object with ID to change
     * @param newOffset New length of the object
     */
    public void moveObject(IndirectStreamObject object, int newOffset) {
        Entry e = entries.remove(object.getObjectNumber());
        if (e == null) {
            throw new IllegalArgumentException();
        }
        int ofs = newOffset - e.length;
        for (int k : entries.getKeys()) {
            Entry other = entries.get(k);
            if (other == null) {
                continue;
            }
            if (other.offset >= e.offset) {
                other.offset += ofs;
            }
            if (other.ownerId > e.ownerId) {
                other.ownerOffset += ofs;
                other.object.onDimensions(other.ownerId, other.ownerOffset);
            }
        }
        for (XrefTable xref : xrefs) {
            if (xref.getOffset() >= e.offset) {
                xref.setOffset(xref.getOffset() + ofs);
            }
        }
        addEntry(object, e.offset, newOffset, e.ownerId, e.ownerOffset);
    }

    public int getOffsetById(int id) {
        if (!entries.containsKey(id)) {
            throw new IllegalArgumentException("Not in offset table: ID=" + id);
        }
        return entries.get(id).offset;
    }

    public int getOffset(IndirectStreamObject obj) {
        return getOffsetById(obj.getObjectNumber());
    }

    public int getLength(IndirectStreamObject obj) {
        if (!entries.containsKey(obj.getObjectNumber())) {
            throw new IllegalArgumentException("Not in offset table: [" + obj.getObjectNumber() + "] " + obj);
        }
        return entries.get(obj.getObjectNumber()).length;
    }
}
