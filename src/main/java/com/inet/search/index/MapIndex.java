package com.inet.search.index;

import com.inet.search.command.SearchCondition;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Index of the display values of a tag with map data. It finds the map keys whose display value matches a search
 * term, so a search for a display text can be turned into a search for the stored keys.
 */
interface MapIndex
{

    /**
     * Add the map keys whose display value matches the token under the operator of the condition to the result.
     *
     * @param <K> the key type of the result
     * @param token the search term
     * @param condition the condition with the operator
     * @param result receives the matching map keys
     * @param tag the tag of the map data
     * @param orgValue the search value as entered, or null
     */
    <K> void collectMatches( @Nonnull Object token, @Nonnull SearchCondition condition,
                             @Nonnull SearchResultHolder<K, ?> result, @Nonnull String tag,
                             @Nullable String orgValue );
}
