package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.search.index.IndexSearchEngine;

import java.util.Objects;
import java.util.Set;

/**
 * The right operand is not stored; it is computed by running the nested command on the sub engine
 * each time it is read.
 */
@InternalApi
public class JoinSearchCondition extends SearchCondition
{

  private IndexSearchEngine<?> searchEngine;

  private SearchCommand command;

  /**
   * Create a search command.
   *
   * @param leftOperand the tag on which the result must be checked. This tag must be from this engine and must result
   *          in the parent set.
   * @param subengine the search engine to search for the result set
   * @param command the search command which execution result in the parent set
   */
  public JoinSearchCondition( String leftOperand, IndexSearchEngine<?> subengine, SearchCommand command )
  {
    // The empty string only fills the slot in the parent, because getRightOperand is overridden to
    // return the joined result set.
    super( leftOperand, SearchTermOperator.IN, "" );
    this.searchEngine = Objects.requireNonNull( subengine );
    this.command = Objects.requireNonNull( command );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<?> getRightOperand()
  {
    // Runs a full search on every call, so callers that read the operand repeatedly pay for
    // repeated searches.
    return searchEngine.simpleSearch( command );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj == null )
    {
      return false;
    }
    if( obj == this )
    {
      return true;
    }
    if( obj.getClass() != getClass() )
    {
      return false;
    }
    JoinSearchCondition other = (JoinSearchCondition)obj;
    if( !super.equals( obj ) )
    {
      return false;
    }
    // Engines compare by identity, while commands compare only by their root expression, so
    // limits, filters and boosting are ignored for equality.
    return searchEngine == other.searchEngine && command.getSearchExpression().equals( other.command.getSearchExpression() );
  }

}
