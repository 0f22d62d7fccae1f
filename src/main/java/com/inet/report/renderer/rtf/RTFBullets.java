package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

/**
 * Collects all list formats of one document. The list table and override table buffers are created
 * on first request.
 */
public class RTFBullets {

    private ArrayList<RTFBulletFormat> listStorage = new ArrayList<RTFBulletFormat>(); //RTFBulletFormat objects
    private MemoryStream listTable;
    private MemoryStream listOverrideTable;

    RTFBullets() {
    }

    /**
     * List numbers and ids are intended to be equal. Index starts by 1.
     * @param id the list number
     * @param x the xpos of the list
     * @param font the font handler
     * @return the new list format
     */
    RTFBulletFormat createRTFBulletFormat(int id, int x, RTFFont font) {
        RTFBulletFormat format = new RTFBulletFormat(id, x, font);
        listStorage.add(format);

        // Ids must be handed out as 1, 2, 3 in creation order. Otherwise this throws, after the
        // format was already added to listStorage.
        if (format.getListNumber() != listStorage.size()) {
            throw new RuntimeException("RTFBulletFormat.lsId!=listStorage.size():" + format.getListNumber() + "<>" + listStorage.size());
        }
        return format;
    }

    ArrayList<RTFBulletFormat> getListStorage() {
        return listStorage;
    }

    /**
     * The index is 0-based, so list id n is found at n - 1. Out-of-range indexes give null.
     */
    RTFBulletFormat getRTFListFormat(int idx) {
        return idx >= 0 && idx < listStorage.size() ? listStorage.get( idx) : null;
    }

    /**
     * Returns the RTF format for a bullet list. If there is no suitable
     * RTF format, return <code>null</code>.
     *
     * @param x the xpos of the list entry
     * @return the list format or <code>null</code>
     */
    protected RTFBulletFormat getRTFBulletFormat( int x) {
        // The first unfinished list at the same x wins.
        for( int i=0; i<listStorage.size(); i++) {
            RTFBulletFormat fmt = getRTFListFormat( i);
            if( fmt != null && !fmt.isListFinished() && fmt.getListX() == x) {
                // TODO: There is no solution for equal x position and equal type at the same time. Implement if necessary.
                return fmt;
            }
        }
        return null;
    }

    /**
     * Only the opening {\*\listtable is written here. Later calls return the same stream.
     */
    MemoryStream initListTable() {
        if (listTable == null) {
            listTable = new MemoryStream();
            listTable.write(BaseUtils.getBytes("{\\*\\listtable"));
        }
        return listTable;
    }

    /**
     * Returns null until initListTable has been called.
     */
    MemoryStream getListTable() {
        return listTable;
    }

    MemoryStream getListOverrideTable() {
        if (listOverrideTable == null) {
            listOverrideTable = new MemoryStream();
            listOverrideTable.write(BaseUtils.getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideTable;
    }

    /**
     * Stays true until getListOverrideTable is first called.
     */
    boolean isListOverrideTableEmpty() {
        return listOverrideTable == null;
    }
}
