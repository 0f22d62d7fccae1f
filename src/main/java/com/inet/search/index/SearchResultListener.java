package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.search.command.SearchCommand;

import javax.annotation.Nullable;

/**
 * Listen the index for changes.
 * 
 * @param <ID> the id type, the type is the same as the index type is
 */
@InternalApi
public abstract class SearchResultListener<ID>
{

  private final SearchCommand command;

  private IndexSearchEngine<ID> searchEngine;

  /**
   * Starts dirty, so the first check() always calls onPossibleChange().
   */
  private boolean dirty = true;

  /**
   * Create an instance for the provided search command
   * 
   * @param command the command on which should lister
   */
  public SearchResultListener( SearchCommand command )
  {
    this.command = command;
  }

  /**
   * Set the {@link IndexSearchEngine}
   * 
   * @param searchEngine the engine used to create the entry
   */
  void setSearchEngine( @Nullable IndexSearchEngine<ID> searchEngine )
  {
    // An engine can be set only once; passing null unregisters, after which another engine can be
    // set.
    if( this.searchEngine != null && searchEngine != null )
      throw new IllegalStateException( "SearchResultListener already registered" );
    this.searchEngine = searchEngine;
  }

  /**
   * @return the {@link IndexSearchEngine}
   */
  protected IndexSearchEngine<ID> getSearchEngine()
  {
    return searchEngine;
  }

  /**
   * @return the command
   */
  protected SearchCommand getCommand()
  {
    return command;
  }

  /**
   * This method should be called if it is possible that a result has changed.
   */
  public void markPossibleChanged()
  {
    dirty = true;
  }

  /**
   * This method check if a changes are done since the last call.
   */
  public void check()
  {
    // The flag is cleared before the callback runs, so a markPossibleChanged() during
    // onPossibleChange() is kept for the next check(). There is no synchronization.
    if( dirty )
    {
      dirty = false;
      onPossibleChange();
    }
  }

  // is called by check if something changes
  protected abstract void onPossibleChange();

}
