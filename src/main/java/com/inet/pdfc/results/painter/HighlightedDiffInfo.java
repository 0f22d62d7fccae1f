package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;

/**
 * Info about highlighted diffs
 */
@InternalApi
public class HighlightedDiffInfo
{
    private Modification diff;
    private DiffGroup group;
    private boolean left;

    /**
     * Create an info for a single Modification or a DiffGroup
     * 
     * @param diff the diff
     * @param group the group in which the diff is located
     * @param left the boolean value describing if the diff is in the left document
     */
    public HighlightedDiffInfo(Modification diff, DiffGroup group, boolean left)
    {
        this.diff = diff;
        this.group = group;
        this.left = left;
    }

    /**
     * Get the diff
     * 
     * @return Modification
     */
    public Modification getDiff()
    {
        return diff;
    }

    /**
     * Get the group
     * 
     * @return DiffGroup
     */
    public DiffGroup getGroup()
    {
        return group;
    }

    /**
     * @return boolean value indicating whether the diff is in the left document result
     */
    public boolean isLeft()
    {
        return left;
    }

    /**
     * @return true if the diff affects elements in both documents
     */
    public boolean hasTwoDiffs()
    {
        // True only when the modification has affected elements on both the left and the right
        // side; an empty list on either side gives false.
        return diff.getAffectedElements( true ).size() > 0 && diff.getAffectedElements( false ).size() > 0;
    }
}
