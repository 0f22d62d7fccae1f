/*
 * Builds the shared object hint table by giving each object a consecutive index and recording its
 * length from the offset table. The first page's objects come first, then the whole shared
 * collection. LinearPage.computeSharedIndices looks up those indices, and write packs the lengths
 * as deltas from the smallest, followed by one cleared signature bit per entry. The offset table
 * must already hold every object passed in, because getLength and getOffsetById throw on unknown
 * ids.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.lib.list.IntList;
import com.inet.report.renderer.pdf.model.IndirectStreamObject;
import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared object hints record with header.
 */
public class SharedObjectHints {

    private int                                    minLength;
    private int                                    bits;

    private int                                    firstSharedId;
    private int                                    firstSharedOffset;
    private int                                    sharedStartIndex;
    private IntList                                lengths   = new IntList();
    private Map<IndirectStreamObject, Integer> indexByObject = new HashMap<>();

    /**
     * @param offsets Offset table already containing all shared objects and at least one full page
     * @param page    The first page
     * @param shared  Collection of all shared objects
     */
    public SharedObjectHints(OffsetTable offsets, LinearPage page, Collection<IndirectStreamObject> shared) {
        // Index 0 is the first page's page tree object itself, so the first private object gets
        // index 1.
        lengths.addElement(offsets.getLength(page.getPageTree()));
        for (IndirectStreamObject obj : page.getPrivateObjects()) {
            indexByObject.put(obj, lengths.size());
            lengths.addElement(offsets.getLength(obj));
        }
        for (IndirectStreamObject obj : page.getSharedObjects()) {
            indexByObject.put(obj, lengths.size());
            lengths.addElement(offsets.getLength(obj));
        }
        // Entries from here on belong to the shared collection; e.g. a page tree plus 3 private
        // and 2 shared page objects puts this start at 6.
        sharedStartIndex = lengths.size();
        if (shared.isEmpty()) {
            firstSharedId = 0;
        } else {
            // The first element of the shared collection in iteration order supplies the header's
            // id and offset; with no shared objects both stay 0.
            firstSharedId = shared.iterator().next().getObjectNumber();
            firstSharedOffset = offsets.getOffsetById(firstSharedId);
        }
        for (IndirectStreamObject obj : shared) {
            // An object that also belongs to the first page ends up with this later index, because
            // put replaces the earlier mapping.
            indexByObject.put(obj, lengths.size());
            lengths.addElement(offsets.getLength(obj));
        }

        minLength = Integer.MAX_VALUE;
        int maxLength = 0;

        for (int i = 0; i < lengths.size(); i++) {
            int length = lengths.elementAt(i);
            if (length < minLength) {
                minLength = length;
            }
            if (length > maxLength) {
                maxLength = length;
            }
        }

        bits = (int) Math.round(Math.log(maxLength - minLength) / Math.log(2) + 1);
    }

    public int getIndex(IndirectStreamObject obj) {
        return indexByObject.get(obj);
    }

    public void write(BitWriter out) throws IOException {
        writeHeader(out);
        for (int i = 0; i < lengths.size(); i++) {
            int length = lengths.elementAt(i);
            out.writeBits(bits, length - minLength);
        }
        out.flush();
        for (int i = 0; i < lengths.size(); i++) {
            out.writeBit(false); // Omit signature
        }
        out.flush();
    }

    private void writeHeader(BitWriter out) throws IOException {
        out.writeInt(firstSharedId);
        out.writeInt(firstSharedOffset);
        out.writeInt(sharedStartIndex);
        out.writeInt(lengths.size());
        out.writeShort(0);
        out.writeInt(minLength);
        out.writeShort(bits);
    }
}
