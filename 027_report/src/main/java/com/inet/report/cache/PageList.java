package com.inet.report.cache;

import com.inet.report.list.ByteArrayList;

/**
 * Page index i holds page i. Slot 0 is reserved for the header or final page.
 */
final class PageList
{
  private final ByteArrayList pages;
  private final CacheEntry cacheEntry;

  PageList(CacheEntry cacheEntry)
  {
    this.pages = new ByteArrayList();
    this.cacheEntry = cacheEntry;
  }

  /**
   * A page is added to this entry.
   * 
   * @param page
   *          the page data.
   */
  final synchronized void addPage(byte[] page)
  {
    pages.add( page);
    int pageNumber = pages.size() - 1;
    // Placeholder pages (EMPTY_BYTES) and page 0 do not wake waiting requests. State 3 also
    // suppresses notification.
    if ((page != Cache.EMPTY_BYTES) && (pageNumber != 0)
        && (cacheEntry != null) && (cacheEntry.getState() != 3))
    {
      CacheRequest request = Cache.pendingRequests.findRequest(cacheEntry
          .getKey(), pageNumber);
      if (request != null)
      {
        request.pageAvailable();
      }
    }
  }

  /**
   * A certain page is updated. If page zero is updated the state of the entry is set to 2.
   * 
   * @param page
   *          the page data.
   */
  final synchronized void setPage(byte[] page, int pageNumber)
  {
    pages.set(page, pageNumber);

    // Setting page 0 always marks the entry finished (state 2). This line runs before the null
    // check that follows it.
    if (pageNumber == 0)
    {
      cacheEntry.setState(2);
    }

    if ((cacheEntry != null) && (cacheEntry.getState() != 3))
    {
      CacheRequest req = Cache.pendingRequests.findRequest(cacheEntry
          .getKey(), pageNumber);
      if (req != null)
      {
        req.pageAvailable();
      }
    }
  }

  final void clear()
  {
    pages.clear();
  }

  final int size()
  {
    return pages.size();
  }

  final byte[] getPage(int pageNumber)
  {
    return pages.get(pageNumber);
  }
}
