package com.inet.search;

import com.inet.annotations.InternalApi;

import java.util.List;

@InternalApi
public class SearchResult<ID>
{

    /**
     * The list is stored as given, without a copy.
     */
    private List<SearchResultEntry<ID>> entries;

    /**
     * True if the entries were cut off at a limit.
     */
    private boolean partialResult;

    /**
     *
     * @param entries entries
     * @param isPartialResult is the result maybe cutted off?
     */
    public SearchResult( List<SearchResultEntry<ID>> entries, boolean isPartialResult )
    {
        super();
        this.entries = entries;
        this.partialResult = isPartialResult;
    }

    public List<SearchResultEntry<ID>> getEntries()
    {
        return entries;
    }

    /**
     * Did the result reach configured limit?
     * 
     * @return is partial cause limit reached is true
     */
    public boolean isPartialResult()
    {
        return partialResult;
    }

}
