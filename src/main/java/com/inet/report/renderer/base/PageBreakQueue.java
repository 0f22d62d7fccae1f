package com.inet.report.renderer.base;

/**
 * Holds the registered page event listeners and notifies them.
 *
 */
public class PageBreakQueue
{
  /**
   * The registered listener, possibly a combination of several listeners.
   */
  private PageEventListener listener;

  /**
   * Register an event listener.
   *
   * @param l the listener
   */
  public void addListener( PageEventListener l )
  {
    // The earlier listener becomes the first of the pair, so notification follows registration
    // order. Adding null changes nothing, and adding the same listener twice notifies it twice.
    this.listener = combineListeners( this.listener, l );
  }

  /**
   * Removes an event listener.
   *
   * @param l the listener
   */
  public void removeListener( PageEventListener l )
  {
    this.listener = excludeListener( this.listener, l );
  }

  /**
   * Combines two page event listeners into one.
   *
   * @param l1 first listener; may be null
   * @param l2 second listener; may be null
   * @return {@code l1} if {@code l2} is null; {@code l2} if {@code l1} is null; otherwise a ListenerPair containing both
   */
  protected static PageEventListener combineListeners( PageEventListener l1, PageEventListener l2 )
  {
    if( l1 == null )
    {
      return l2;
    }
    if( l2 == null )
    {
      return l1;
    }
    return new ListenerPair( l1, l2 );
  }

  /**
   * Removes a listener from the combined page event listener structure.
   *
   * @param orig original listener or combined listener to process
   * @param listenerToRemove listener to remove
   * @return remaining listener after removal, or null if all listeners were removed
   */
  protected static PageEventListener excludeListener( PageEventListener orig, PageEventListener listenerToRemove )
  {
    // Removal is by identity. Removing an unregistered listener returns the structure unchanged.
    if( orig == listenerToRemove || orig == null )
    {
      return null;
    }
    if( orig instanceof ListenerPair )
    {
      return ((ListenerPair)orig).withoutListener( listenerToRemove );
    }
    return orig;
  }

  /**
   * Notify all listeners about a page index.
   *
   * @param pageIndex number of the index
   */
  public void notifyListeners( int pageIndex )
  {
    if( listener != null )
    {
      listener.notifyIndex( pageIndex );
    }
  }

  /**
   * A pair of page event listeners.
   */
  private static class ListenerPair implements PageEventListener
  {
    private PageEventListener first;

    private PageEventListener second;

    private ListenerPair( PageEventListener first, PageEventListener second )
    {
      this.first = first;
      this.second = second;
    }

    /**
     * Removes the given listener from this pair.
     *
     * @param rem listener to remove
     * @return the remaining listener structure, or this pair if nothing was removed
     */
    private PageEventListener withoutListener( PageEventListener rem )
    {
      // Only one occurrence is removed; if the other side also holds rem, it stays there.
      if( rem == first )
      {
        return second;
      }
      if( rem == second )
      {
        return first;
      }
      PageEventListener f = PageBreakQueue.excludeListener( first, rem );
      PageEventListener s = PageBreakQueue.excludeListener( second, rem );
      // Returning this when nothing was removed leaves the structure identical, so callers can
      // detect no change by reference.
      if( f == first && s == second )
      {
        return this;
      }
      return PageBreakQueue.combineListeners( f, s );
    }

    @Override
    public void notifyIndex( int pageIndex )
    {
      // first is notified before second, which preserves registration order.
      first.notifyIndex( pageIndex );
      second.notifyIndex( pageIndex );
    }
  }

}
