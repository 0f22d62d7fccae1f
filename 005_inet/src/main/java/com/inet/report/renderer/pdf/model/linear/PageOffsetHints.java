/*
 * Packs the page offset hint table for a list of linear pages. The constructor scans all pages
 * once for the smallest and largest offset, length, shared-index count and shared index, and
 * derives a bit width for each range. write then emits a fixed header followed by per-page
 * columns, each bit-packed with its own width and flushed to a byte boundary. Pages must already
 * carry their offsets, lengths and shared indices when the constructor runs, since the widths are
 * not recomputed later.
 */
package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.writers.BitWriter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Page offset hint table.
 */
public class PageOffsetHints {

    private List<LinearPage> pages      = new LinkedList<>();
    private int              offsetBits;
    private int              lengthBits;

    private int              sharedCountBits;
    private int              sharedIndexBits;
    private int              reserved;

    private int              version    = 1;

    private int              minLength;
    private int              minOffset;
    private int              firstPageOffset;

    public PageOffsetHints(List<LinearPage> pages, int firstPageOffset) {
        this.pages = pages;
        this.firstPageOffset = firstPageOffset;

        minOffset = Integer.MAX_VALUE;
        int maxOffset = 0;

        minLength = Integer.MAX_VALUE;
        int maxLength = 0;

        int maxNumberShared = 0;
        int maxSharedIndex = 0;

        for (LinearPage page : this.pages) {
            if (page.getOffset() < minOffset) {
                minOffset = page.getOffset();
            }
            if (page.getOffset() > maxOffset) {
                maxOffset = page.getOffset();
            }
            if (page.getLength() < minLength) {
                minLength = page.getLength();
            }
            if (page.getLength() > maxLength) {
                maxLength = page.getLength();
            }
            int numberShared = page.getSharedIndices().size();
            if (numberShared > maxNumberShared) {
                maxNumberShared = numberShared;
            }
            for (int index : page.getSharedIndices()) {
                if (index > maxSharedIndex) {
                    maxSharedIndex = index;
                }
            }
        }

        // Width is log2 of the range plus one, rounded; this never falls below the bits the range
        // needs but can add one. For example, a range of 5 gives 3.32 and so 3 bits, and a range
        // of 6 gives 3.58 and so 4 bits.
        offsetBits = (int) Math.round(Math.log(maxOffset - minOffset) / Math.log(2) + 1);
        lengthBits = (int) Math.round(Math.log(maxLength - minLength) / Math.log(2) + 1);
        sharedCountBits = (int) Math.round(Math.log(maxNumberShared) / Math.log(2) + 1);
        sharedIndexBits = (int) Math.round(Math.log(maxSharedIndex) / Math.log(2) + 1);
    }

    public void write(BitWriter out) throws IOException {
        writeHeader(out);

        for (LinearPage page : pages) {
            // Stored relative to minOffset, so the smallest offset encodes as 0 and fits the
            // computed width.
            out.writeBits(offsetBits, page.getOffset() - minOffset);
        }
        out.flush();

        for (LinearPage page : pages) {
            out.writeBits(lengthBits, page.getLength() - minLength);
        }
        out.flush();

        for (LinearPage page : pages) {
            out.writeBits(sharedCountBits, page.getSharedIndices().size());
        }
        out.flush();

        for (LinearPage page : pages) {
            // Indices of all pages follow each other with no separator; the per-page counts
            // written just before tell a reader how many belong to each page.
            for (int sharedIndex : page.getSharedIndices()) {
                out.writeBits(sharedIndexBits, sharedIndex);
            }
        }
        out.flush();

        assert reserved == 0;

        // Each page's length delta is written a second time with the length width and is not
        // flushed here; LinearHintStream.build flushes after this call.
        for (LinearPage page : pages) {
            out.writeBits(lengthBits, page.getLength() - minLength);
        }
    }

    private void writeHeader(BitWriter out) throws IOException {
        out.writeInt(minOffset);
        out.writeInt(firstPageOffset);
        out.writeShort(offsetBits);
        out.writeInt(minLength);
        out.writeShort(lengthBits);
        // Three header fields are written as constant zeros between the length width and the
        // repeated length width.
        out.writeInt(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(lengthBits);
        out.writeShort(sharedCountBits);
        out.writeShort(sharedIndexBits);
        out.writeShort(reserved);
        out.writeShort(version);
    }
}
