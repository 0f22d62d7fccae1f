package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * DTO to get the asynchronous values of select entries.
 */
@JsonData
public class GetAsyncValueRequestData extends AbstractPostRequestData
{

    /**
     * Defaults to "" so a request that leaves out key or filter gets an empty value instead of
     * null; GetAsyncValueMethod calls filter.isEmpty() directly.
     */
    private String key = "";

    private String filter = "";

    /**
     * The page length; there is no range check here, so a negative value makes subList throw.
     */
    private int blocksize;

    /**
     * The zero-based offset of the first entry in the page; it must not be larger than the total
     * number of values.
     */
    private int currentsize;
    
    /**
     * Left false, the typed filter text can appear as an entry the user can create, and it counts
     * in totalCount.
     */
    private boolean onlyShowResultEntries;
    
    /**
     * Only applies when a filter is set; left false, the page is sorted case-insensitively by key.
     */
    private boolean originalSorting;

    /**
     * Gets the key of the select.
     *
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Gets the filter used to retrieve the values, i.e. the user search string.
     *
     * @return the filter
     */
    public String getFilter()
    {
        return filter;
    }

    /**
     * Gets the block size of the page (i.e. number of entries).
     *
     * @return the block size
     */
    public int getBlocksize()
    {
        return blocksize;
    }

    /**
     * Gets the current size (i.e. the start position of the page).
     *
     * @return the current size
     */
    public int getCurrentsize()
    {
        return currentsize;
    }

    /**
     * Returns true if the result should contain only the entries found by the server. False if the filter text itself
     * should be added as an additional entry.
     *
     * @return true if the result should contain only the entries found by the server
     */
    public boolean isOnlyShowResultEntries()
    {
        return onlyShowResultEntries;
    }

    /**
     * Returns true if the values should keep their original order instead of being sorted.
     *
     * @return true if the values should keep their original order
     */
    public boolean isOriginalSorting()
    {
        return originalSorting;
    }
    
}
