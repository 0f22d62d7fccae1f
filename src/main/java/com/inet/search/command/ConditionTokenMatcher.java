package com.inet.search.command;

import javax.annotation.Nonnull;

/**
 * An ConditionsTokenMatcher is a configuration to add conditions on which the {@link TextSearchCommandBuilder} can
 * add a {@link SearchCondition} to a {@link SearchCommand}.
 *
 * @see TextSearchCommandBuilder
 */
public interface ConditionTokenMatcher extends TokenMatcher
{

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  default Type getType()
  {
    return Type.Condition;
  }

  /**
   * Get a expression to check this condition.
   *
   * @param value the search phrase
   * @return the SearchExpression
   */
  @Nonnull
  default SearchExpression createSearchExpression( @Nonnull String value )
  {
    // The two createSearchExpression overloads delegate to each other, so an implementation must
    // override at least one of them or any call recurses until the stack overflows.
    return createSearchExpression( value, false );
  }

  /**
   * Get a expression to check this condition.
   *
   * @param value the search phrase
   * @param quote true if the search phrase was quoted
   * @return the SearchExpression
   */
  @Nonnull
  default SearchExpression createSearchExpression( @Nonnull String value, boolean quote )
  {
    // Default for the quoted form ignores the quote flag and falls back to the unquoted overload.
    return createSearchExpression( value );
  }

  /**
   * Get if this condition takes the full search phrase into their index lookup to find the result. Normally you also
   * need to index items with this matcher and search them via their beginning.
   *
   * @return if all search parameter are used
   */
  default boolean isUsedForFreeSearch()
  {
    // Off by default, so a condition joins free search only when an implementation opts in.
    return false;
  }
}
