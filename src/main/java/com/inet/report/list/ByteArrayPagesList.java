/*
 * Stores report output as byte arrays in one growable array. Slot 0 holds the group tree and slots
 * 1 to count-1 hold the pages, and a separate growable array holds font data. Pages are appended
 * with addPage, then read or replaced by 1-based page number, and getPageCount reports count minus
 * one. Externalization writes count and then every slot from 0, so the group tree is stored
 * together with the pages. The page-limit flag and stop come from BasePagesList.
 */
package com.inet.report.list;

import com.inet.lib.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * holds for every page the byte array data
 */
public class ByteArrayPagesList extends BasePagesList implements Externalizable, PagesList {

    // index 0 holds the group tree, the pages follow from index 1 on
    private byte[][] data = new byte[10][];

    /**
     * contains count of pages + 1
     */
    private int count = 1; // pages start with 1

    /**
     * Font payloads, allocated with 10 slots on the first addFontData call.
     */
    private byte[][] fontDatas;

    /**
     * Number of used slots in fontDatas, which is also the next font id to be assigned.
     */
    private int fontCount;

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData(int page) {
        // Page 0 is rejected because slot 0 holds the group tree; with count 3, for example, only
        // pages 1 and 2 are valid.
        if (page >= count || page <= 0) {
            throw new ArrayIndexOutOfBoundsException("PageData: " + page + " >= " + count);
        }
        return data[page];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree() {
        return data[0];
    }

    /**
     * Shrinking below count lowers count first, so that arraycopy copies only slots that fit into
     * the new array.
     */
    private void setCapacity(int capacity) {
        if (capacity < count) {
            count = capacity;
        }
        if (capacity != data.length) {
            byte[][] dataTmp = new byte[capacity][];
            System.arraycopy(data, 0, dataTmp, 0, count);
            data = dataTmp;
        }
    }

    private void setCapacityMin(int minCapacity) {
        // ObjectList.computeMinCapacity picks the new length with a capacity increment of 0, and
        // the array is reallocated only when that length differs from the current one.
        int c = ObjectList.computeMinCapacity(minCapacity, data.length, 0);

        if (c != data.length) {
            setCapacity(c);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage(byte[] pageData) {
        if (pageData == null) {
            throw new NullPointerException("page is null in addPage");
        }

        // Growth is requested only when the next free slot lies past the end of the array.
        if (count >= data.length) {
            setCapacityMin(count + 1);
        }
        data[count++] = pageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() {
        // Subtracts the group tree slot, so a fresh list with count 1 reports 0 pages.
        return count - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Nulls every slot, including the group tree, before count is reset to 1.
        Arrays.fill(data, null);
        setCapacityMin(1);
        count = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // count includes slot 0, so a list with 2 pages writes 3, followed by the group tree and
        // both pages.
        out.writeInt(count);

        for (int i = 0; i < count; i++) {
            out.writeObject(data[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();

        // The existing array is reused when it is already large enough; otherwise a new one with
        // exactly count slots is allocated.
        if (data.length < count) {
            data = new byte[count][];
        }

        for (int i = 0; i < count; i++) {
            data[i] = (byte[])in.readObject();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData(byte[] pageData, int page) {
        if (page >= count || page <= 0) {
            throw new ArrayIndexOutOfBoundsException("setPageData: " + page + " >= " + count);
        }

        if (pageData == null) {
            throw new NullPointerException("page is null in setPageData");
        }

        data[page] = pageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree(byte[] cacheData) {
        if (cacheData == null) {
            throw new NullPointerException("cache data is null");
        }

        data[0] = cacheData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setErrorData(byte[] cacheData) {
        // Sets count to 2, so afterwards the list reports exactly one page, this data, while the
        // group tree in slot 0 is kept.
        data[1] = cacheData;
        count = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFontData(byte[] pageData) {
        if (pageData == null) {
            throw new NullPointerException("font is null in addFontData");
        }

        if (fontDatas == null) {
            fontDatas = new byte[10][];
        }
        // The font array grows by a fixed 10 slots, so adding an eleventh font turns a 10-slot
        // array into a 20-slot one.
        if (fontCount >= fontDatas.length) {
            byte[][] dataTmp = new byte[fontCount + 10][];
            System.arraycopy(fontDatas, 0, dataTmp, 0, fontCount);
            fontDatas = dataTmp;
        }
        fontDatas[fontCount++] = pageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData(byte[] pageData, int id) {
        // Font ids are 0-based, unlike page numbers.
        if (id >= fontCount || id < 0) {
            throw new ArrayIndexOutOfBoundsException("setFontData: " + id + " >= " + fontCount);
        }

        if (pageData == null) {
            throw new NullPointerException("font is null in setFontData");
        }

        fontDatas[id] = pageData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData(int id) {
        if (id >= fontCount || id < 0) {
            throw new ArrayIndexOutOfBoundsException("FontData: " + id + " >= " + fontCount);
        }

        return fontDatas[id];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount() {
        return fontCount;
    }
}
