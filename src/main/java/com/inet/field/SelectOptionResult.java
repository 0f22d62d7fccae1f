package com.inet.field;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Data class to return SelectOptions for {@link SelectValueField}'s and their generated client side variants.
 */
@JsonData
public class SelectOptionResult
{
    /**
     * Holds the number of all matching options, which may be larger than the size of the options
     * list.
     */
    private int totalCount;

    private List<SelectOption> options;

    /**
     * Create a new instance
     * @param totalCount the number off possible options for this result
     * @param options a selected list
     */
    public SelectOptionResult( int totalCount, List<SelectOption> options )
    {
        this.totalCount = totalCount;
        // The list is stored as given, so it may be a sublist view of a larger list.
        this.options = options;
    }

    /**
     * The number off possible options
     * @return the number
     */
    public int getTotalCount()
    {
        return totalCount;
    }

    /**
     * A result options list for possible options
     * @return the options list
     */
    public List<SelectOption> getOptions()
    {
        return options;
    }
}
