/*
 * Keeps a whole rendered document in memory as byte arrays. Slot 0 of pages holds the group tree,
 * and slots 1 to pageSlots-1 hold the pages in the order addPage appended them, while fonts is a
 * separate list indexed from 0. Page numbers given to getPageData and setPageData are therefore
 * 1-based and map straight to array slots, and getPageCount subtracts the tree slot. writeExternal
 * stores both arrays and readExternal reads them back, also accepting a stream that ends before
 * the font section.
 */
package com.inet.report.output;

import com.inet.report.BaseUtils;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * A document output that holds all data in memory. Slot 0 holds the group tree, the pages follow.
 */
public class MemoryDocumentOutput extends BaseDocumentOutput implements DocumentOutput, Externalizable {

    private byte[][] pages;

    private byte[][] fonts;

    /**
     * pageSlots counts used slots including slot 0, so page n lives at pages[n]; fontCount is the
     * number of used entries in fonts.
     */
    private int pageSlots, fontCount;

    /**
     * The Constructor.
     */
    public MemoryDocumentOutput() {
        pages = new byte[10][];
        // Reserves slot 0 for the group tree even before one is set.
        pageSlots = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData(int pageNumber) {
        if (pageNumber >= pageSlots) {
            throw new ArrayIndexOutOfBoundsException("PageData: " + pageNumber + " >= " + pageSlots);
        }
        // Page 0 is the tree slot and negative numbers are invalid, so only 1 to pageSlots-1 is
        // accepted; with two pages added pageSlots is 3 and valid numbers are 1 and 2.
        if (pageNumber <= 0) {
            throw new ArrayIndexOutOfBoundsException("PageData: " + pageNumber + " >= " + pageSlots);
        }
        return pages[pageNumber];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() {
        return pages[0];
    }

    /**
     * Resizes pages to exactly size entries, cutting pageSlots down first if it no longer fits,
     * and copies the used slots across.
     */
    private void shrinkPages(int size) {
        if (size < pageSlots) {
            pageSlots = size;
        }
        if (size != pages.length) {
            byte[][] copy = new byte[size][];
            System.arraycopy(pages, 0, copy, 0, pageSlots);
            pages = copy;
        }
    }

    /**
     * Doubles the length until nextSize fits, e.g. length 10 and nextSize 11 gives 20; an array
     * longer than 100000 that is more than twice nextSize is cut to nextSize*2.
     */
    private void ensurePageCapacity(int nextSize) {
        int next = pages.length;
        if (nextSize > next) {
            if (next == 0) {
                next = 1;
            }
            do {
                next = next * 2;
            } while (next < nextSize);
        } else if (next > 100000 && next > 2 * nextSize) {
            next = nextSize * 2;
        }

        if (next != pages.length) {
            shrinkPages(next);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage(byte[] data) {
        if (data == null) {
            throw new NullPointerException("page is null in addPage");
        }
        if (pageSlots >= pages.length) {
            ensurePageCapacity(pageSlots + 1);
        }
        pages[pageSlots] = data;
        pageSlots++;
        BaseUtils.debug("addPage:" + pageSlots);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() {
        return pageSlots - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        Arrays.fill(pages, null);
        // After the fill, asking for one slot leaves a small array as it is but shrinks one longer
        // than 100000 to 2 entries.
        ensurePageCapacity(1);
        pageSlots = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(pageSlots);
        for (int i = 0; i < pageSlots; i++) {
            out.writeObject(pages[i]);
        }
        out.writeInt(fontCount);
        for (int i = 0; i < fontCount; i++) {
            out.writeObject(fonts[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pageSlots = in.readInt();
        if (pages.length < pageSlots) {
            pages = new byte[pageSlots][];
        }
        for (int i = 0; i < pageSlots; i++) {
            pages[i] = (byte[])in.readObject();
        }
        // A stream that ends right after the pages raises EOFException here and is read as having
        // no fonts.
        try {
            fontCount = in.readInt();
        } catch (EOFException e) {
            // data written before the fonts were serialized
            fontCount = 0;
        }
        fonts = new byte[fontCount][];
        for (int i = 0; i < fontCount; i++) {
            fonts[i] = (byte[])in.readObject();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData(byte[] data, int pageNumber) {
        if (pageNumber >= pageSlots) {
            throw new ArrayIndexOutOfBoundsException("setPageData: " + pageNumber + " >= " + pageSlots);
        }
        if (pageNumber <= 0) {
            throw new ArrayIndexOutOfBoundsException("setPageData: " + pageNumber + " >= " + pageSlots);
        }
        if (data == null) {
            throw new NullPointerException("page is null in setPageData");
        }
        pages[pageNumber] = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree(byte[] data) {
        if (data == null) {
            throw new NullPointerException("cache data is null");
        }
        pages[0] = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorData(byte[] data) {
        // Error data replaces everything after the tree: it becomes page 1 and getPageCount then
        // returns 1.
        pages[1] = data;
        pageSlots = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFontData(byte[] data) {
        if (data == null) {
            throw new NullPointerException("font is null in addFontData");
        }

        if (fonts == null) {
            fonts = new byte[10][];
        }
        // Fonts grow by 10 slots at a time, e.g. an 11th font enlarges the array from 10 to 20.
        if (fontCount >= fonts.length) {
            byte[][] buffer = new byte[fontCount + 10][];
            System.arraycopy(fonts, 0, buffer, 0, fontCount);
            fonts = buffer;
        }
        fonts[fontCount] = data;
        fontCount++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData(byte[] data, int pageNumber) {
        // Unlike pages, font indexes start at 0, so valid values run from 0 to fontCount-1.
        if (pageNumber >= fontCount) {
            throw new ArrayIndexOutOfBoundsException("setFontData: " + pageNumber + " >= " + fontCount);
        }
        if (pageNumber < 0) {
            throw new ArrayIndexOutOfBoundsException("setFontData: " + pageNumber + " >= " + fontCount);
        }
        if (data == null) {
            throw new NullPointerException("font is null in setFontData");
        }
        fonts[pageNumber] = data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData(int pageNumber) {
        if (pageNumber >= fontCount) {
            throw new ArrayIndexOutOfBoundsException("FontData: " + pageNumber + " >= " + fontCount);
        }
        if (pageNumber < 0) {
            throw new ArrayIndexOutOfBoundsException("FontData: " + pageNumber + " >= " + fontCount);
        }
        return fonts[pageNumber];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount() {
        return fontCount;
    }

}
