package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportLogger;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A cache entry for one report key.
 * <p>
 */
final class CacheEntry {

  /**
   * queue of the page data references cleared by the garbage collector.
   */
  final static ReferenceQueue referenceQueue = new ReferenceQueue();

  /**
   * the thread polling the reference queue
   */
  private final static Thread pollerThread = new Thread( "CacheEntryReferencePoller" ) {

    public final void run() {
      try {
        while( true ) {
          if( isInterrupted() ) {
            throw new InterruptedException();
          }
          PageDataReference pageDataReference = (PageDataReference)referenceQueue.remove();
          if( pageDataReference.entry.getState() == 2 ) {
            if( ReportLogger.isDetailEnabled() ) {
              ReportLogger.logDebug( "[CacheEntryReferencePoller] remove CacheEntry from Memory." );
            }
            Cache.removeIfCurrent( pageDataReference.entry );
          }
        }
      } catch( InterruptedException ex ) {
        return;
      }
    }
  };
  static {
    pollerThread.start();
  }

  /**
   * stop the pollerThred.
   */
  static void stopPoller() {
    pollerThread.interrupt();
  }

  /** in order to access a report page we have to load the report in a viewer. */
  private com.inet.report.Engine	engine;

  /** the state of the cached data. */
  private int state = 1;

  /** the key values for a cache identification. */
  private ReportCacheKey key;

  /**
   * timestamp of the last access or modify time.
   * time is used to find the last recently used (LRU) cache item.
   */
  private long timestamp = System.currentTimeMillis();

  /**
   * marker that all data are available.
   */
  boolean completed = false;

  /**
   * the number of stored pages.
   */
  int pageCount = 0;

  /**
   * the number of accessible pages.
   */
  int totalPageCount = -1;

  /**
   * the page size, -1 if not set.
   */
  int pageSize = -1;

  /**
   * information over the status of the report page.
   */
  int reportStatus = 0;

  /**
   * the latest page to be processed.
   */
  int lastPage = -1;

  private SoftReference dataReference;

  /**
   * the stale element indicating that we aleady once built an instance
   */
  boolean stale = false;

  /**
   * create a new cache entry
   *
   * @param cacheKey
   */
  CacheEntry( ReportCacheKey cacheKey ) {
    this.key = cacheKey;
    if( key.isRequestScheduleInProcessReport() ) {
      // schedule in process report
      reportStatus = 2;
    }
  }

  /**
   * return the engine for updating the report pages.
   *
   * @return the engine
   */
  final Engine getEngine() {
    return this.engine;
  }

  /**
   * return the cache key
   *
   * @return the cache key
   */
  final ReportCacheKey getKey() {
    return this.key;
  }

  /**
   * return the page data
   *
   * @return the page data
   */
  final PageList getPageData() {
    if( dataReference == null ) {
      return null;
    }
    return (PageList)dataReference.get();
  }

  /**
   * is this entry expired
   *
   * @param timeout the timeout in milliseconds
   */
  final boolean isExpired( long timeout ) {
    if( ( timeout > 0 ) && ( this.timestamp > 0 ) ) {
      // if the current time minus the timeout after the last access than
      // the entry is expired.
      if( System.currentTimeMillis() > ( this.timestamp + timeout ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * set the report engine to this report entry.
   *
   * @param engine the engine
   */
  final void setEngine( Engine engine ) {
    this.engine = engine;
  }

  /**
   * set the page data
   *
   * @param pageData the page data
   */
  final void setPageData( PageList pageData ) {
    this.dataReference = new PageDataReference( this, pageData );
  }

  /**
   * update the time stamp information of the current report entry.
   * This timestamp eliminates the LRU elements.
   *
   * @return the new timestamp
   */
  final long updateTimestamp() {
    this.timestamp = System.currentTimeMillis();
    return this.timestamp;
  }

  /**
   * set the timestamp of the cache
   *
   * @param timestamp the new timestamp
   */
  final void setTimestamp( long timestamp ) {
    this.timestamp = timestamp;
  }

  /**
   * return the timestamp of the cache
   *
   * @return the timestamp
   */
  final long getTimestamp() {
    return this.timestamp;
  }

  /**
   * indicates whether the cache entry can be provided to the Viewer
   *
   * @return true for report status 1 or 2
   */
  final boolean isLoaded() {
    if( reportStatus == 2 || reportStatus == 1 ) {
      return true;
    }
    return false;
  }

  /**
   * set a new report key to the cache
   *
   * @param key the new key
   */
  final void setKey(ReportCacheKey key) {
    this.key = key;
  }

  /**
   * forward the cache state
   *
   * @param state
   */
  final void setState( int state ) {
    if( state == 2 ) {
      engine = null;
    }
    this.state = state;
  }

  /**
   * access the current state of the cached data
   *
   * @return the state
   */
  final int getState() {
    return state;
  }

  /**
   * reference to the current page Data to ensure that reference queue contain a clear.
   */
  private static final class PageDataReference extends SoftReference {

    /**
     * the CacheEntry containing the PageDataReference.
     */
    final CacheEntry entry;

    /**
     * create the take care reference.
     *
     * @param cacheEntry the cache entry
     * @param pageList the PageList object.
     */
    public PageDataReference( CacheEntry cacheEntry, Object pageList ) {
      super( pageList, CacheEntry.referenceQueue );
      this.entry = cacheEntry;
    }

  }
}
