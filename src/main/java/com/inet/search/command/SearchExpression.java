package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * @see SearchCommand
 */
@InternalApi
public interface SearchExpression
{

  /**
   * Supported search expression types
   */
  enum Type
  {
      /** condition expression */
      Condition,
      /** or expression */
      Or,
      /** and expression */
      And,
      /** PrefixOperator expression */
      Pre,
      /** phrase expression */
      Phrase,
      /** subtract expression */
      Subtract;
  };

  /**
   * Get the type of this command part like Condition, And- or Or-Compositor, phrase or Prefix
   *
   * @return the type
   */
  SearchExpression.Type getType();

  /**
   * Get if this expression is empty.
   *
   * @return is this expression empty
   */
  boolean isEmpty();

  /**
   * Humand readable representation of this operator expression.
   *
   * @param phraseBuilder the StringBuilder to which the expression was added
   * @param searchEngine the search engine for which the expression was created
   * @param toGenericLocale use the generic tags if true otherwise the display name of the tag
   * @throws UnsupportedOperationException if a expression has no string representation
   */
  default void toPhrase( @Nonnull StringBuilder phraseBuilder, @Nonnull IndexSearchEngine<?> searchEngine,
                         boolean toGenericLocale ) throws UnsupportedOperationException
  {
    // Expressions without a phrase form inherit this and throw, naming their class.
    throw new UnsupportedOperationException( getClass().getName() );
  }
}
