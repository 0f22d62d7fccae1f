package com.inet.search;

import com.inet.annotations.InternalApi;
import com.inet.search.command.TokenMatcher;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * A filter to limit and controll suggested values
 *
 * @param <ID> type of ids, used in the engine
 */
@InternalApi
public class SuggestedValuesFilter<ID>
{
    /**
     * @return maximum number of returned values. Default is 13.
     */
    public int getMaxValues()
    {
        // Subclasses override these methods to change the defaults.
        return 13;
    }

    /**
     * Limits the tags that should be considered for searching. Default is <code>null</code>.
     * 
     * @return searchTags, the tags as {@link SearchTag SearchTags}
     */
    @Nullable
    public Collection<SearchTag> getSearchTags()
    {
        // Null means no limit on tags.
        return null;
    }

    /**
     * The token matchers that allow or prevent a suggested value. Default is <code>null</code>.
     * 
     * @return A collection of tokenMatchers or null
     */
    @Nullable
    public Collection<TokenMatcher> getTokenMatchers()
    {
        return null;
    }

    /**
     * Only IDs that matches this predicate will be returned.
     * 
     * @return a predicate, never null
     */
    public Predicate<ID> getCondition()
    {
        // The default accepts every id.
        return id -> true;
    }
}
