package com.inet.pdfc.generator.strict.compare;

import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.Page;

import java.io.Serializable;
import java.util.List;

/**
 * Compares two pages and creates the diff groups between them.
 */
public interface PageComparator extends Serializable {

    /**
     * Compare the given pages.
     *
     * @param p0         first page to compare
     * @param p1         second page to compare
     * @param deltaLeft  vertical offset of the first page
     * @param deltaRight vertical offset of the second page
     * @return resulting DiffGroup that contains diffs if any otherwise empty list
     */
    List<CompareDiffGroup> comparePages(Page p0, Page p1, int deltaLeft, int deltaRight);

}
