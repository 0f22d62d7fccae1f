package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;

/**
 * Holds the list formats in creation order and lazily opens the RTF list table and list override
 * table groups.
 */
class RtfListStorage {
    private MemoryStream listTableStream;
    private MemoryStream listOverrideStream;
    /*
     * List of RTF definitions
     */
    private ArrayList<RtfBulletFormat> bulletFormats = new ArrayList<RtfBulletFormat>();

    /**
     * Creates a bullet format and returns it.
     *
     * @param listId
     * @param xpos
     * @param fontTable
     * @return new bullet format
     */
    RtfBulletFormat createBulletFormat(int listId, int xpos, FontTable fontTable) {
        // List ids must be handed out as 1, 2, 3... in creation order, so id n sits at index n-1.
        // On a mismatch the format has already been added before the exception is thrown.
        RtfBulletFormat b = new RtfBulletFormat(listId, xpos, fontTable);
        bulletFormats.add(b);
        if (b.getListId() != bulletFormats.size()) {
            throw new RuntimeException(
                    "RTFBulletFormat.lsId!=listStorage.size():" + b.getListId() + "<>" + bulletFormats.size());
        }
        return b;
    }

    /**
     * Access to all bulletFormats
     * 
     * @return the list of bullet formats
     */
    ArrayList<RtfBulletFormat> getBulletFormats() {
        return bulletFormats;
    }

    /**
     * Access to specified bulletFormat
     * 
     * @return the bullet format or null if the index is out of range
     */
    RtfBulletFormat getBulletFormat(int i) {
        // The index is 0-based, so list id n is found at n-1.
        if (i >= 0 && i < bulletFormats.size()) {
            return bulletFormats.get(i);
        }
        return null;
    }

    /**
     * Find-only version for RTF list support. Finds an existing real (not
     * overriding) bullet format for the given x position.
     * 
     * @param x
     *            Unindented x position
     * @return the bullet format (null, if no matching bullet format exists)
     */
    protected RtfBulletFormat findBulletFormatByX(int x) {

        // Returns the first non-override match in creation order.
        for (int i = 0; i < bulletFormats.size(); i++) {
            RtfBulletFormat aList = getBulletFormat(i);
            if (aList != null && !aList.isOverrideFlag()) {
                if (aList.getXPosition() == x) {
                    return aList;
                }
            }
        }
        return null;
    }

    MemoryStream getListTableStream() {
        // Created on first use with the opening group only; the closing brace is not written here.
        if (listTableStream == null) {
            listTableStream = new MemoryStream();
            listTableStream.write(BaseUtils.getBytes("{\\*\\listtable"));
        }
        return listTableStream;
    }

    MemoryStream peekListTableStream() {
        // Returns null while no list table was requested, so callers can check without creating
        // one.
        return listTableStream;
    }

    MemoryStream getListOverrideStream() {
        if (listOverrideStream == null) {
            listOverrideStream = new MemoryStream();
            listOverrideStream.write(BaseUtils.getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideStream;
    }

    boolean isListOverrideTableEmpty() {
        // True only until the stream is first requested, regardless of what was written to it.
        return listOverrideStream == null;
    }
}
