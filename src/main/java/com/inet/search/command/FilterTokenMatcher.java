package com.inet.search.command;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An FilterTokenMatcher is a configuration to add filters on which the {@link TextSearchCommandBuilder} can add
 * a {@link Predicate} to a {@link SearchCommand}.
 *
 * @see TextSearchCommandBuilder
 *
 * @param <ID> ID type of the result list.
 */
public interface FilterTokenMatcher<ID> extends TokenMatcher
{

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  default Type getType()
  {
    // Fixes the type so the builder treats this matcher as a filter and not as a condition.
    return Type.Filter;
  }

  /**
   * Get a predicate to create a additional filter.
   *
   * @param searchPhrase the search phrease
   * @return the filter predicate or null
   */
  @Nullable
  Predicate<ID> createSearchFilter( @Nonnull String searchPhrase );
}
