package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;

/**
 * Container for the lists in the RTF document and the streams of the list table and the list override table.
 */
public class RtfListTable {

    private ArrayList<RtfBulletWriter> lists = new ArrayList<>();

    private MemoryStream listTableStream;

    private MemoryStream listOverrideStream;

    /**
     * Creates a new list table. Internal use only.
     */
    RtfListTable() {
    }

    /**
     * Adds a new list.
     *
     * @param lsId the list id. The id of the new list must be equal to the number of lists after adding it.
     * @param type the list type
     * @param fonts the font table
     * @return the new bullet writer
     * @throws RuntimeException if the id of the new list does not match the number of lists
     */
    RtfBulletWriter addList( int lsId, int type, RtfFontTable fonts) {
        RtfBulletWriter bulletWriter = new RtfBulletWriter(lsId, type, fonts);
        lists.add(bulletWriter);
        // The check runs after adding, so ids are 1-based: the first list needs id 1, the second
        // id 2. On a mismatch the list has already been added when the exception is thrown.
        if (bulletWriter.getListId() != lists.size()) {
            throw new RuntimeException("RTFBulletFormat.lsId!=listStorage.size():" + bulletWriter.getListId() + "<>" + lists.size());
        }
        return bulletWriter;
    }

    /**
     * Gets a list of all available lists.
     *
     * @return the lists
     */
    ArrayList<RtfBulletWriter> getLists() {
        return lists;
    }

    /**
     * Gets a list by its index in {@link #getLists()}.
     *
     * @param lsId the index
     * @return If found, the list. Otherwise null
     */
    RtfBulletWriter getList(int lsId) {
        // The argument is a 0-based position, while ids are 1-based: the list at position i has
        // the id i + 1. Out-of-range positions give null instead of throwing.
        if (lsId >= 0 && lsId < lists.size()) {
            return lists.get(lsId);
        } else {
            return null;
        }
    }

    /**
     * Tries to find a list with the same template id. Lists, which have overrides, will be ignored.
     *
     * @param templateId the template id
     * @return If found, the list. Otherwise null
     */
    protected RtfBulletWriter findListForTemplate( int templateId ) {
        for( int i = 0; i < lists.size(); i++ ) {
            RtfBulletWriter list = getList(i);
            // Lists with overrides are never reused for a template. Lists are searched in order,
            // so the first matching list wins.
            if (list != null && !list.hasOverrides()) {
                int id = list.indexOfTemplate(templateId);
                if (id != -1) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Gets the stream of the list table {@code "{\*\listtable"}}.
     *
     * @return the stream
     */
    MemoryStream getListTableStream() {
        if (listTableStream == null) {
            listTableStream = new MemoryStream();
            // The opening group is written once, on first access. The closing brace is not written
            // here.
            listTableStream.write(BaseUtils.getBytes("{\\*\\listtable"));
        }
        return listTableStream;
    }

    /**
     * Gets the stream of the list table {@code "{\*\listtable"}}. But only if it was allocated, with {@link #getListTableStream()}
     *
     * @return the stream or null, if not existing
     */
    MemoryStream peekListTableStream() {
        return listTableStream;
    }

    /**
     * Gets the stream of the list override table {@code "{\*\listoverridetable"}}.
     *
     * @return the stream
     */
    MemoryStream getListOverrideStream() {
        if (listOverrideStream == null) {
            listOverrideStream = new MemoryStream();
            listOverrideStream.write(BaseUtils.getBytes("{\\*\\listoverridetable"));
        }
        return listOverrideStream;

    }

    /**
     * Checks if the list table did not allocate the list override table, by never calling {@link #getListOverrideStream()}.
     *
     * @return true, if it is unallocated
     */
    boolean hasNoListOverrides() {
        // This can be true while lists exist, as long as the override stream was never requested.
        return listOverrideStream == null;
    }
}
