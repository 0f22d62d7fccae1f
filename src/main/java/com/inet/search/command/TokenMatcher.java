package com.inet.search.command;

import com.inet.search.index.SuggestedTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Interface for Filter in search command<br>
 *
 */
public interface TokenMatcher extends SuggestedTag
{

    /**
     * Define the default use in the search command.
     */
    enum Type
    {
        /**
         * The search expressions are added to the search command as condition.
         */
        Condition,
        /**
         * A search filter is added to the search command.
         */
        Filter;
    }

    /**
     * Get the type of this implementation. The type can be used to handle conditions in search command in a generic
     * way by the type.
     *
     * @return the type of this implementation
     */
    @Nonnull
    Type getType();

    /**
     * Token matchers are never offered as tag suggestions.
     */
    @Override
    default boolean isSuggestedTag()
    {
        return false;
    }

    /**
     * Create a matching iterator of any type referenced by this tag.
     *
     * @param <T> of the iterator
     * @param token on the term
     * @param optionalFilter to filter the results
     * @return the iterator
     */
    @Nonnull
    default <T> Iterator<T> createDisplayValuesIterator( String token, Predicate optionalFilter )
    {
        // By default a matcher offers no display values.
        return Collections.emptyIterator();
    }
}
