package com.inet.search.index;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.search.command.SearchCondition;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * 
 * This class should only be used internally. In the future changes are not rare.
 * 
 * @param <ID> the id type, the type is the same as the index type is
 * @param <CONTAINER> The type of the internal container
 */
@InternalApi
public abstract class SearchResultHolder<ID, CONTAINER> implements Cloneable
{
  /**
   * The container which is shown already and is used to reduce the flickering.
   */
  CONTAINER container;

  /**
   * If there are any changes, then they are copied to the pending container. After all the pending container is
   * switched with the container.
   */
  CONTAINER pending;

  /**
   * This snapshot allows to get a stable iterator.
   */
  CONTAINER snapshot;

  /**
   * The current size of the container.
   */
  int size;

  /**
   * true if the result id are sorted
   */
  boolean sorted;

  /**
   * true if the container has not be changed yet.
   */
  boolean fresh;

  /**
   * The maximum result limit. This shared object is used to allow a changes at one place.
   */
  private final int[] resultLimit = new int[]{ 500000 };

  /**
   * At first pending and container are the same object, so early adds go straight into the visible
   * container until a separate pending one is created.
   */
  SearchResultHolder()
  {
    container = createContainer();
    pending = container;

    fresh = true;
  }

  /**
   * Create the container based on the result type. It is the set or a list.
   * 
   * @return the created container
   */
  abstract CONTAINER createContainer();

  /**
   * Add an entry to the container.
   * 
   * @param id the entry
   * @param includeText true if the includes terms should matched with the given text
   * @param text the text to match the include terms
   * @param excludeText a text to match the exclude terms
   * @param command last search command to match the base filter
   * @return true if the entry has add to the container.
   */
  public abstract boolean add( ID id, boolean includeText, String text, String excludeText, SearchCondition command );

  /**
   * Add an entry to the container.
   * 
   * @param id the entry or an iterator with entries
   * @param includeText true if the includes terms should matched with the given text
   * @param text the text to match the include terms
   * @param excludeText a text to match the exclude terms
   * @param command last search command to match the base filter
   * @return true if all entries has add to the container.
   */
  @SuppressWarnings("unchecked")
  boolean addEntries( @Nonnull Object id,
                      boolean includeText,
                      String text,
                      String excludeText,
                      SearchCondition command )
  {
    if( id instanceof IdIterable )
    {
      boolean added = true;
      // Every entry is added even after one fails, because the non-short-circuit and still runs
      // add(); the result is true only if all were added. An empty iterable returns true.
      for( Iterator<?> iterator = ((IdIterable)id).iterator(); iterator.hasNext(); )
      {
        Object ob = iterator.next();
        added &= add( (ID)ob, includeText, text, excludeText, command );
      }
      return added;
    }
    return add( (ID)id, includeText, text, excludeText, command );
  }

  /**
   * Add all the entries from a collection to the container.
   * 
   * @param collection the collection with all entries
   */
  @SuppressWarnings("unchecked")
  void addAll( @Nonnull Collection<?> collection )
  {
    for( Object c : collection )
    {
      add( (ID)c, false, null, null, null );
    }
  }

  /**
   * Update the number of result entries in the container and return the new size.
   * 
   * @param increase a boolean flag, true means that the number is increased, false that the number is decreased
   * @return the new size
   * @see #size
   */
  int adjustCount( boolean increase )
  {
    // The size changes by one per call and is never bounded here; keeping it in step with the
    // container is the caller's job.
    if( increase )
      return ++size;
    return --size;
  }

  /**
   * Create a copy of this holder without a pending container.
   * 
   * @return the copy
   */
  @SuppressWarnings("unchecked")
  @Nonnull
  SearchResultHolder<ID, CONTAINER> copy()
  {
    try
    {
      // clone() is shallow, so the copy shares the container and snapshot objects with this
      // holder. Clearing pending makes the copy's next ensurePending() build a fresh container
      // instead of writing into this holder's pending one.
      SearchResultHolder<ID, CONTAINER> c = (SearchResultHolder<ID, CONTAINER>)clone();
      c.pending = null;
      return c;
    }
    catch( CloneNotSupportedException e )
    {
      // throwAny rethrows, so the null return is never reached.
      ErrorCode.throwAny( e );
      return null;
    }
  }

  /**
   * Remove all entries which are not in the result holder <code>b</code>.
   * 
   * @param b the other result holder
   */
  abstract void intersectWith( @Nonnull SearchResultHolder<ID, ?> b );

  /**
   * Add all entries from the result holder <code>b</code>.
   * 
   * @param b the other result holder
   */
  abstract void unionWith( @Nonnull SearchResultHolder<ID, ?> b );

  /**
   * Mark the container as sorted or not.
   * 
   * @param sorted true if the result ID's in the container are sorted, default is false
   */
  void setSorted( boolean sorted )
  {
    this.sorted = sorted;
  }

  /**
   * Ensure that a pending container exist.
   */
  void ensurePending()
  {
    // A new pending container starts empty; whoever calls this must fill it before commitPending()
    // replaces the visible container with it.
    if( pending == null )
    {
      pending = createContainer();
    }
  }

  /**
   * Begin a step: the entries added until {@link #endStep()} are collected in the pending container.
   */
  void beginStep()
  {
    ensurePending();
  }

  /**
   * End a step: the collected entries replace the container.
   */
  void endStep()
  {
    commitPending();
  }

  /**
   * Set the pending as current container.
   */
  void commitPending()
  {
    if( pending != null )
    {
      container = pending;
      pending = null;
      fresh = false;
    }
  }

  /**
   * Filter the entries of the container with the <code>condition</code>.
   * 
   * @param condition the condition
   */
  abstract void retainIf( Predicate<ID> condition );

  /**
   * A check if the container is empty or not.
   * 
   * @return true if the container is empty, otherwise false
   */
  abstract boolean isEmpty();

  /**
   * Creates a snapshot of the current container.
   * <p>
   * After you call this method, you can not add or remove any entries.
   * 
   * @throws IllegalStateException if the snapshot already has been created
   */
  void freeze() throws IllegalStateException
  {
    // Freezing is one-shot: the pending changes are committed first, so the snapshot holds the
    // final state.
    if( snapshot != null )
      throw new IllegalStateException();
    commitPending();
    snapshot = container;
    // With a limit of 0 the snapshot is cleared, and because it is the same object as the
    // container, the container is emptied too.
    if( getResultLimit() == 0 )
      clearContainer( snapshot );
  }

  /**
   * Remove all entries from the container.
   * 
   * @param container container which should cleaned
   */
  abstract void clearContainer( @Nonnull CONTAINER container );

  /**
   * Set the maximum number of result entries which allowed for this search result holder.
   * 
   * @param limit the limit
   */
  void setResultLimit( int limit )
  {
    // The limit lives in a one-element array, so copies made by clone() share it and a change here
    // reaches every copy.
    resultLimit[0] = limit;
  }

  /**
   * Get the number of result entries for the current search request.
   * 
   * @return the maximum number of result entries
   */
  public int getResultLimit()
  {
    return resultLimit[0];
  }

}
