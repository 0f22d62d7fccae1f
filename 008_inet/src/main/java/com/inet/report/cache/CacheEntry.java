package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 *  A cache entry. Its page data is held softly; when the page data of a finished entry
 *  is garbage collected, the entry is removed from the cache.
 */
final class CacheEntry {

   /**
    * Registered on the shared queue, so the poller learns when an entry's page list has been
    * collected.
    */
   private static class PageDataReference extends SoftReference {
      final CacheEntry entry;

      public PageDataReference( CacheEntry entry, CachedPageList list ) {
         super( list, referenceQueue );
         this.entry = entry;
      }
   }

   private static class RefPoller extends Thread {
      RefPoller() {
         super( "CacheEntryReferencePoller" );
      }

      @Override
      public void run() {
         try {
            while( true ) {
               if( isInterrupted() ) {
                  throw new InterruptedException();
               }
               // Blocks until a page list is collected. remove() also throws InterruptedException
               // when the thread is interrupted while waiting, which ends the loop.
               PageDataReference xRef = (PageDataReference)referenceQueue.remove();
               // Only finished entries (state 2) are dropped from the cache. removeIfCurrent is
               // given the collected entry itself.
               if( xRef.entry.getStatus() == 2 ) {
                  if( BaseUtils.isDebugEnabled() ) {
                     BaseUtils.logDebug( "[CacheEntryReferencePoller] remove CacheEntry from Memory." );
                  }
                  Cache.getCache().removeIfCurrent( xRef.entry );
               }
            }
         } catch( InterruptedException e ) {
            // if interrupted -> terminate
         }
      }
   }

   private static final ReferenceQueue referenceQueue = new ReferenceQueue();

   private static RefPoller poller;

   int reportId = -1;
   private Engine engine;
   /**
    * state (getStatus/setStatus) is the finish state, with 2 meaning finished. status is the
    * separate schedule value written to the SCHEDULE column.
    */
   private int state = 1;

   private ReportCacheKey key;
   
   private long lastAccess = System.currentTimeMillis();

   boolean locked;

   private SoftReference/*<CachedPageList>*/ pageData;
   int pageCount;
   int forwardPages;
   boolean finished;
   int backwardPages;
   int status = 0;
   boolean dirty;
   
   CacheEntry( ReportCacheKey key ) {
      this.key = key;
      if( key.isRequestScheduleInProcessReport() )
         status = 2;
      // The poller starts lazily with the first entry and is restarted if it has died.
      if( poller == null || !poller.isAlive() ) {
         poller = new RefPoller();
         poller.start();
      }
   }

   static void stopPoller() {
      RefPoller p = poller;
      if( p != null ) {
         p.interrupt();
      }
      // After a stop, the next constructed entry starts a new poller.
      poller = null;
   }
   
   Engine getEngine() {
      return engine;
   }
   ReportCacheKey getKey() {
      return key;
   }

   CachedPageList getPageData() {
      return pageData == null ? null : (CachedPageList)pageData.get();
   }

   boolean isExpired( long timeout ) {
      // A timeout or lastAccess of 0 or less never expires. With lastAccess 1000 and timeout 500,
      // the entry expires once the clock passes 1500.
      return( timeout > 0 && lastAccess > 0 && System.currentTimeMillis() > lastAccess + timeout );
   }

   void setEngine( Engine engine ) {
        this.engine = engine;
    }

   void setPageData( CachedPageList pageData ) {
      this.pageData = new PageDataReference( this, pageData );
   }

   long touch() {
      return lastAccess = System.currentTimeMillis();
   }
   
   /**
    * Set the last access time.
    * @param timestamp in ms
    */
   void setLastAccess( long timestamp ) {
      this.lastAccess = timestamp;
   }
   
   /**
    * @return last access time in ms
    */
   long getLastAccess() {
      return lastAccess;
   }

   boolean isStored() {
      return status == 2 || status == 1;
   }

   void setKey( ReportCacheKey newKey ) {
      key = newKey;
   }

   void setStatus( int newStatus ) {
      // A finished entry drops its engine.
      if( newStatus == 2 ) {
         engine = null;
      }
      this.state = newStatus;
   }

   int getStatus() {
      return state;
   }

   /**
    * Check if the given page is stored in this entry
    * @param pageNumber the page nr to check. 0 checks whether the report is finished
    * @return true if the page exists
    */
   public boolean hasPage( int pageNumber ) {
      // Page 3 exists if forwardPages >= 3, page -2 if backwardPages >= 2, and page 0 once state
      // is 2.
      if( pageNumber > 0 ) {
         return pageNumber <= forwardPages;
      } else if( pageNumber == 0 ) {
         return state == 2;
      }
      return -pageNumber <= backwardPages;
   }
}
