package com.inet.search.command;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search command contains the AND segments
 * <li>SearchExpression
 * <li>Boosting expressions
 * <li>Filters
 */
@InternalApi
public class SearchCommand implements Cloneable
{

  @Nonnull
  private Locale locale;

  @Nonnull
  private AndSearchExpression rootExpression;

  /**
   * Null until the first boosting expression is added; getters return null rather than an empty
   * list.
   */
  private List<SearchExpression> boostingExpressions;

  private List<SearchExpression> visibleBoostingExpressions;

  @Nonnull
  private Map<String, Integer> priorities;

  private List<Predicate<?>> filters;

  /**
   * Default cap of 500000 results; a search may apply its own limit instead.
   */
  private int resultLimit = 500000;

  private SearchID searchId;

  /**
   * Create a search command with one condition.
   *
   * @param leftOperand the column name
   * @param searchTermOperator the operator
   * @param rightOperand the value
   */
  public SearchCommand( @Nullable String leftOperand,
                        @Nonnull SearchTermOperator searchTermOperator,
                        @Nonnull Object rightOperand )
  {
    this( new SearchCondition( leftOperand, searchTermOperator, rightOperand ) );
  }

  /**
   * Create a search command with one condition.
   *
   * @param locale the locale in which the search command formatted
   * @param leftOperand the column name
   * @param searchTermOperator the operator
   * @param rightOperand the value
   */
  public SearchCommand( @Nonnull Locale locale,
                        @Nullable String leftOperand,
                        @Nonnull SearchTermOperator searchTermOperator,
                        @Nonnull Object rightOperand )
  {
    this( locale, new SearchCondition( leftOperand, searchTermOperator, rightOperand ) );
  }

  /**
   * Create a SearchCommand based on the given {@link SearchExpression} elements.
   *
   * @param searchExpressions elements to search for.
   */
  public SearchCommand( @Nonnull SearchExpression... searchExpressions )
  {
    // Locale is taken from the current thread, so commands built on worker threads may carry a
    // different locale than the request.
    this( ClientLocale.getThreadLocale(), searchExpressions );
  }

  /**
   * Create a SearchCommand based on the given {@link SearchExpression} elements.
   *
   * @param locale the locale in which the search command formatted
   * @param searchExpressions elements to search for.
   */
  public SearchCommand( @Nonnull Locale locale, @Nonnull SearchExpression... searchExpressions )
  {
    // Empty priority map from Collections.emptyMap is immutable; callers must not try to add
    // priorities to it.
    this( locale, new AndSearchExpression(), Collections.emptyMap() );
    for( SearchExpression expr : searchExpressions )
    {
      this.rootExpression.add( expr );
    }
  }

  /**
   * Create a search command to order the result list by the topics.
   *
   * @param searchExpression the expression to insert into this command
   * @param priorities a map of column names to the priority. Lower values means, the column are more Important then
   *          columns with higher values.
   */
  public SearchCommand( @Nonnull SearchExpression searchExpression, @Nonnull Map<String, Integer> priorities )
  {
    this( ClientLocale.getThreadLocale(), searchExpression, priorities );
  }

  /**
   * Create a search command to order the result list by the topics.
   *
   * @param locale the locale in which the search command formatted
   * @param searchExpression the expression to insert into this command
   * @param priorities a map of column names to the priority. Lower values means, the column are more Important then
   *          columns with higher values.
   */
  public SearchCommand( @Nonnull Locale locale, @Nonnull SearchExpression searchExpression,
                        @Nonnull Map<String, Integer> priorities )
  {
    // An And expression passed in becomes the root itself and is not copied, so later changes to
    // either are shared.
    if( searchExpression instanceof AndSearchExpression )
    {
      this.rootExpression = (AndSearchExpression)searchExpression;
    }
    else
    {
      this.rootExpression = new AndSearchExpression();
      this.rootExpression.add( searchExpression );
    }
    // Priority map is kept by reference and is not copied by clone.
    this.priorities = priorities;
    this.locale = Objects.requireNonNull( locale );
  }

  /**
   * Add a Filter which can remove easilly ids from the result.
   *
   * @param filter the filter
   */
  public void addFilter( Predicate<?> filter )
  {
    if( filters == null )
    {
      filters = new ArrayList<Predicate<?>>();
    }
    filters.add( filter );
  }

  /**
   * Add an expression that should be used to score and sort the result. The result will be sorted higher if they have
   * this expression in its phrase.
   *
   * @param expression Expression in which the result must be scored the highest
   */
  public void addBoostingExpression( SearchExpression expression )
  {
    if( boostingExpressions == null )
    {
      boostingExpressions = new ArrayList<>();
    }
    boostingExpressions.add( expression );
  }

  /**
   * Package private: only code in this package adds visible boosting expressions.
   */
  void addVisibleBoostingExpression( SearchExpression expression )
  {
    if( visibleBoostingExpressions == null )
    {
      visibleBoostingExpressions = new ArrayList<>();
    }
    visibleBoostingExpressions.add( expression );
  }

  /**
   * Get the locale in which the tags are formatted.
   *
   * @return the locale
   */
  public Locale getLocale()
  {
    return locale;
  }

  /**
   * Get the {@link SearchExpression} in this commad contains.
   *
   * @return the filter expressions
   */
  @Nonnull
  public AndSearchExpression getSearchExpression()
  {
    return rootExpression;
  }

  /**
   * Returns the expression to score and sort the result.
   *
   * @return The scoring or sorting expression or {@code null}, if none for sorting is set
   */
  @Nullable
  public List<SearchExpression> getBoostingExpressions()
  {
    return boostingExpressions;
  }

  /**
   * Returns all visible expression to score and sort the result.
   *
   * @return The scoring expressions or {@code null}, if none for boosting is set
   */
  @Nullable
  public List<SearchExpression> getVisibleBoostingExpressions()
  {
    return visibleBoostingExpressions;
  }

  /**
   * Get the topics list by which it can be ordered.
   *
   * @return a map of column names to the priority. Lower values means, the column are more Important then columns with
   *         higher values.
   */
  @Nonnull
  public Map<String, Integer> getPriorities()
  {
    return priorities;
  }

  /**
   * Get all {@link Predicate} added to this command by {@link #addFilter(Predicate)}.
   *
   * @param <ID> the id type
   * @return a optional list of predicates to filter IDs from the result.
   */
  @Nullable
  public <ID> List<Predicate<ID>> getFilters()
  {
    // Unchecked cast; the caller picks the ID type and a mismatch only fails when a predicate is
    // applied.
    return (List)filters;
  }

  /**
   * Set the limit of results. A search is able to set a different limit than given in the search command.
   * The default is 500000.
   *
   * @param resultLimit the limit of results
   */
  public void setResultLimit( int resultLimit )
  {
    this.resultLimit = resultLimit;
  }

  /**
   * Get the limit of results.
   *
   * @return the limit of results
   */
  public int getResultLimit()
  {
    return resultLimit;
  }

  /**
   * Set an ID.
   *
   * @param ID the search ID (can been null to remove existing ID)
   */
  public void setID( @Nullable SearchID ID )
  {
    searchId = ID;
  }

  /**
   * Get the {@link SearchID}.
   *
   * @return search id, or null
   */
  @Nullable
  public SearchID getID()
  {
    return searchId;
  }

  @Nonnull
  @Override
  public SearchCommand clone()
  {
    try
    {
      // Shallow clone copies locale, priorities, limit and search ID by reference.
      SearchCommand search = (SearchCommand)super.clone();
      // Root expression is cloned so conditions added to the copy do not change this command.
      search.rootExpression = this.rootExpression.clone();
      if( this.boostingExpressions != null )
      {
        // New lists let the copy add expressions or filters independently, though the elements
        // themselves are shared.
        search.boostingExpressions = new ArrayList<>( this.boostingExpressions );
      }
      if( this.visibleBoostingExpressions != null )
      {
        search.visibleBoostingExpressions = new ArrayList<>( this.visibleBoostingExpressions );
      }
      if( this.filters != null )
      {
        search.filters = new ArrayList<>( this.filters );
      }
      return search;
    }
    catch( CloneNotSupportedException e )
    {
      // should never happen
      ErrorCode.throwAny( e );
      // Unreachable because throwAny rethrows, but needed for the compiler.
      return null;
    }
  }
}
