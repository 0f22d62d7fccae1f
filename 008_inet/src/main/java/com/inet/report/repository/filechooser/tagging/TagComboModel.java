/*
 * Suggestion list for the tag input. It keeps a private copy of the catalog's tags, sorted once
 * while ignoring case, and exposes as combo items only those that start with the current filter.
 */
package com.inet.report.repository.filechooser.tagging;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class TagComboModel extends DefaultComboBoxModel {

    private Vector tags = new Vector();

    public TagComboModel(TagCatalog catalog) {

        tags.addAll(catalog.getTags());
        // Tags added later are appended, so they sit after the sorted ones.
        Collections.sort(tags, new Comparator() {
            private int compareTags(String tag1, String tag2) {
                return tag1.compareToIgnoreCase(tag2);
            }

            public int compare(Object object1, Object object2) {
                return compareTags((String) object1, (String) object2);
            }
        });

        applyFilter("");
    }

    public void addTag(String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }

        applyFilter("");
    }

    public void applyFilter(String filter) {
        removeAllElements();
        for (Iterator tagIter = tags.iterator(); tagIter.hasNext();) {
            String tag = (String) tagIter.next();
            // Matching is case-sensitive, and an empty filter shows every tag.
            if (tag.startsWith(filter)) {
                insertElementAt(tag, getSize());
            }
        }
    }

}
