package com.inet.search.command;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Expression whose results are subtracted from the result.
 */
@InternalApi
public class SubtractSearchExpression implements SearchExpression
{

  private final SearchExpression right;

  /**
   * Create a subtract expression.
   *
   * @param right the expression to subtract
   */
  public SubtractSearchExpression( @Nonnull SearchExpression right )
  {
    // Null is not checked here despite the annotation and would surface only when used.
    this.right = right;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Type getType()
  {
    return Type.Subtract;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty()
  {
    // Never empty, so a subtraction is always kept even when the subtracted expression is empty.
    return false;
  }

  /**
   * Get the expression to subtract
   *
   * @return the expression
   */
  @Nonnull
  public SearchExpression getRight()
  {
    return right;
  }

}
