/*
 * Groups a set of DAV resources by tag name and keeps one TagChip per name. TagSelectionPanel
 * shows these chips and later turns their removed marks back into a tag list per resource. Chips
 * start in ascending name order, and names added through addOrReplaceChip either go at the end or
 * replace the chip of the same name in place.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.report.repository.davclient.DavResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A TagIndex implements an easy to handle access to tags for resources. It implements access to a list of chips that can be
 * used to display the tag.
 */
public class TagIndex {

    /**
     * Shared with callers through getChips, so additions made here show up there too.
     */
    private List chips = new ArrayList();
    private List resources = new ArrayList();

    /**
     * Creates a new TagIndex that scans the resources for tags.
     */
    public TagIndex(List resources, boolean editable) {
        this.resources = resources;

        TreeMap chips = new TreeMap();
        Map tags = buildTagMap(resources);

        for (Iterator tagIter = tags.keySet().iterator(); tagIter.hasNext();) {
            String tagName = (String) tagIter.next();
            // Each chip gets the resources that carry its tag plus the total resource count, so a
            // tag on 2 of 3 resources reads "2/3".
            this.chips.add(new TagChip(tagName, (List) tags.get(tagName), resources.size(), editable));
        }
    }

    /**
     * Tags that are empty after trimming are skipped, but the others are kept untrimmed, so
     * "report" and " report" become separate keys. Resources without a tag list add nothing.
     */
    private Map buildTagMap(List resources) {
        Map tags = new TreeMap();

        for (Iterator resourceIter = resources.iterator(); resourceIter.hasNext();) {
            DavResource res = (DavResource) resourceIter.next();
            List resTags = res.getTags();

            if (resTags == null) {
                // no tags set
                continue;
            }

            for (Iterator tagIter = resTags.iterator(); tagIter.hasNext();) {
                String tag = (String) tagIter.next();

                if (tag.trim().length() > 0) {
                    if (!tags.containsKey(tag)) {
                        List value = new ArrayList();
                        value.add(res);
                        tags.put(tag, value);
                    } else {
                        List value = (List) tags.get(tag);
                        value.add(res);
                        tags.put(tag, value);
                    }
                }
            }
        }

        return tags;
    }

    /**
     * Registers a new chip with the index. If a chip with the same tag name was already registered the chip will be
     * replaced.
     *
     * @return true if the chip was added as a new chip
     */
    public boolean addOrReplaceChip(TagChip newChip) {
        // Matching is by tag name, and the replaced chip's removed mark and resources are dropped
        // along with it.
        int index = indexOfChip(chips, newChip.toString());
        if (index == -1) {
            chips.add(newChip);
            return true;
        } else {
            chips.set(index, newChip);
        }
        return false;
    }

    public List getChips() {
        return chips;
    }

    /**
     * Compares by toString, which is the tag name, and returns -1 when no chip matches.
     */
    private int indexOfChip(List list, String name) {
        int index = -1;

        for (int i = 0; i < list.size(); i++) {
            TagChip tag = (TagChip) list.get(i);
            if (tag.toString().equals(name)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Maps each resource to the names of its non-removed chips. A removed chip still gives each of
     * its resources an entry, so a resource whose tags were all removed maps to an empty list
     * instead of being missing.
     */
    public TreeMap getResourceTagMap() {
        TreeMap resourceTagMap = new TreeMap();

        for (Iterator chipIter = chips.iterator(); chipIter.hasNext();) {
            TagChip chip = (TagChip) chipIter.next();

            if (!chip.isRemoved()) {
                for (Iterator resourceIter = chip.getResources().iterator(); resourceIter.hasNext();) {
                    DavResource res = (DavResource) resourceIter.next();
                    if (!resourceTagMap.containsKey(res)) {
                        List tagList = new ArrayList();
                        tagList.add(chip.toString());
                        resourceTagMap.put(res, tagList);
                    } else {
                        List tagList = (List) resourceTagMap.get(res);
                        tagList.add(chip.toString());
                        resourceTagMap.put(res, tagList);
                    }
                }
                continue;
            }

            for (Iterator resourceIter = chip.getResources().iterator(); resourceIter.hasNext();) {
                DavResource res = (DavResource) resourceIter.next();
                if (!resourceTagMap.containsKey(res)) {
                    List tagList = new ArrayList();
                    tagList.remove(chip.toString());
                    resourceTagMap.put(res, tagList);
                } else {
                    List tagList = (List) resourceTagMap.get(res);
                    tagList.remove(chip.toString());
                    resourceTagMap.put(res, tagList);
                }
            }

        }
        return resourceTagMap;
    }

}
