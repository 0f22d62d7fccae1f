/*
 * In-memory Cache implementation: report pages live only in PageList objects reached through cache
 * entries, and the blocking getters wait on CacheRequest monitors until the requested page or the
 * whole report is available in RAM. getKey creates or reuses an entry and starts an engine when
 * needed; delete stops the engine and drops the entry. A daemon TimeoutThread wakes every five
 * seconds, clears one slot of its ring of recently used page lists and deletes entries whose
 * engine cache timeout has expired while their RAM status is 0. Scheduling is not supported, and
 * writeEntry does nothing.
 */
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.list.ObjectList;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

final class MemoryCache extends Cache {

    /**
     * Typed handle on the timeout thread, used by exists and getKey to add page lists to its ring.
     */
    TimeoutThread timeoutThread2;


    MemoryCache() {
        stopThreads();
    }

    /**
     * Starts a new daemon TimeoutThread only when the inherited timeoutThread field is still null;
     * otherwise no thread is created and timeoutThread2 stays unset.
     */
    private void stopThreads() {
        if (ReportViewerSupport.isVerboseEnabled()) {
            ReportViewerSupport.logTrace((Object)"[MemoryCache]init"); //$NON-NLS-1$
        }
        if( timeoutThread == null ) {
            timeoutThread2 = new TimeoutThread();
            timeoutThread = timeoutThread2;
            timeoutThread.setDaemon( true );
            timeoutThread.start();
        }
    }

    /**
     * Calls touch on the key's entry if one exists; the blocking getters and lock changes end with
     * this call after any waiting is over.
     */
    private static void releaseEntry( ReportCacheKey key ) {
        CacheEntry ce;
        if( (ce = getEntry( key )) != null ) {
            ce.touch();
        }
    }

    /**
     * Returns page bytes via fetchPage when the page is already available, otherwise after waiting
     * in one-minute slices until the request is fulfilled or rendering has finished in RAM; an
     * interrupt only restarts the wait. A missing key throws KeyNotFoundException.
     */
    public final byte[] getPageAndWait( ReportCacheKey key, int pageindex ) throws PageOutOfRangeException,
            KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        synchronized( Cache.lock ) {
            CacheEntry ce;
            if( (ce = getEntry( key )) != null ) {
                ce.getPageList();
            }
        }
        byte[] result = null;
        CacheRequest request = new CacheRequest( key, pageindex );
        if( isPageAvailable( request ) ) {
            result = fetchPage( key, pageindex );
        } else {
            while( !request.isFulfilled() && !isFinishedInRam( key ) ) {
                try {
                    synchronized( request ) {
                        request.wait( 60000 ); // max 1 minute
                    }
                } catch( InterruptedException e ) {
                    // ignore
                }
            }
            synchronized( Cache.lock ) {
                CacheEntry ce = getEntry( key );
                PageList pageStore = ce.getPageList();
                if( pageStore != null ) {
                    // An error entry holds the error page in slot 0 and the message in slot 1 (see
                    // ReportPageList.set with index -1), so a two-page list returns slot 1.
                    if( ce.error ) { // isError
                        return pageStore.size() == 2 ? pageStore.getPage( 1 ) : "error message is not available" //$NON-NLS-1$
                                .getBytes();
                    } else {
                        // Out of range only once the report is finished: with 5 pages loaded, page
                        // index 7 throws, while the same request during rendering just reads the
                        // slot.
                        if( isFinishedInRam( key ) && getLoadedPagesInRam( key ) < pageindex ) {
                            throw new PageOutOfRangeException( pageindex, getLoadedPagesInRam( key ) );
                        }
                        result = pageStore.getPage( pageindex );
                    }
                }
            }
        }
        releaseEntry( key );
        return result;
    }

    /**
     * Reads one page without registering a request: negative indexes are rejected, then it polls
     * every 100 ms while the engine is rendering and not finished, and returns the page, the error
     * text of an error entry, or null when the slot holds the EMPTY_BYTES placeholder or is not
     * filled yet.
     */
    final byte[] fetchPage( ReportCacheKey key, int pageindex ) throws PageOutOfRangeException {
        if( pageindex < 0 ) { // puede haber sido -1
            throw new PageOutOfRangeException( pageindex, getLoadedPagesInRam( key ) );
        }
        CacheEntry ce;
        synchronized( Cache.lock ) {
            ce = getEntry( key );
        }
        Engine e;
        ReportContext erd;
        if( (e = ce.getEngine()) != null && (erd = ReportViewerSupport.getEngineData( e )) != null ) {
            while( erd.isRendering() && !e.isFinish() ) {
                try {
                    Thread.sleep( 100 );
                } catch( InterruptedException iex ) {
                    ReportViewerSupport.logTrace( iex );
                }
            }
        }
        // The entry is looked up again after waiting because ReportPageList.set with index -1 can
        // replace it with a new error entry under the same key.
        synchronized( Cache.lock ) {
            ce = getEntry( key );
        }
        PageList pageStore;
        if( (pageStore = ce.getPageList()) != null ) {
            if( ce.error ) { // isError
                if( pageStore.size() == 2 ) {
                    return pageStore.getPage( 1 );
                }
                return "error message is not available".getBytes(); //$NON-NLS-1$
            }
            if( pageStore.size() > pageindex ) {
                byte[] result;
                // Identity comparison with Cache.EMPTY_BYTES tells an unloaded placeholder apart
                // from real page data.
                if( (result = pageStore.getPage( pageindex )) != Cache.EMPTY_BYTES ) {
                    return result;
                }
            } else {
                if( isFinishedInRam( key ) && getLoadedPagesInRam( key ) < pageindex ) {
                    throw new PageOutOfRangeException( pageindex, getLoadedPagesInRam( key ) );
                }
            }
        }
        return null;
    }

    /**
     * Returns at once when rendering is finished in RAM; otherwise registers a request for page 0
     * and waits in one-minute slices until it is fulfilled or rendering finishes, then returns the
     * loaded page count.
     */
    public final int getPageCountAndWait( ReportCacheKey key ) throws KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        if( isFinishedInRam( key ) ) {
            releaseEntry( key );
            return getLoadedPagesInRam( key );
        }

        CacheRequest request = new CacheRequest( key, 0 );
        isPageAvailable( request );
        while( !isFinishedInRam( key ) && !request.isFulfilled() ) {
            try {
                synchronized( request ) {
                    request.wait( 60000 );
                }
            } catch( InterruptedException e ) {
                // ignore
            }
        }
        releaseEntry( key );
        return getLoadedPagesInRam( key );
    }

    public final int getTotalPageSizeAndWait( ReportCacheKey key ) throws KeyNotFoundException, ReportException {
        if( !exists( key ) ) {
            throw new KeyNotFoundException( key );
        }
        CacheRequest request = new CacheRequest( key, 0 );
        // The request's monitor is held from before isPageAvailable until wait, so a notify on the
        // request from another thread cannot fall between the check and the wait. The result is
        // the running count in RAM, not the page count.
        synchronized( request ) {
            if( !isPageAvailable( request ) ) {
                while( !isFinishedInRam( key ) && !request.isFulfilled() ) {
                    try {
                        request.wait( 60000 );
                    } catch( InterruptedException e ) {
                        // ignore
                    }
                }
            }
            releaseEntry( key );
            return getRunningCountInRam( key );
        }
    }

    /**
     * Creation runs inside the lock object from ReportCacheKey.acquireLock, which is released in
     * finally even when startEngine throws. An entry without a page list counts as missing and is
     * removed before startEngine. On a ReportException the key's entry is removed and the
     * exception rethrown.
     */
    public final ReportCacheKey getKey( Properties properties, PropertiesChecker status, Object user )
            throws ReportException {
        ReportCacheKey key = null;
        try {
            key = createKey( properties, status, user );
            Object keyLock = ReportCacheKey.acquireLock( key );
            try {
                synchronized( keyLock ) {
                    if( !exists( key ) ) {
                        if( getEntry( key ) != null ) {
                            removeEntry( key );
                        }
                        startEngine( key, properties, status, user );
                    }
                }
            } finally {
                ReportCacheKey.releaseLock( key );
            }
            CacheEntry ce;
            if( (ce = getEntry( key )) != null ) {
                // The new page list joins the timeout thread's ring, which keeps a reference to it
                // until the second tick after the addition.
                timeoutThread2.addPageToRing( ce.getPageList() );
            }
        } catch( ReportException ex ) {
            removeEntry( key );
            throw ex;
        }
        return key;
    }

    /**
     * Only sets the entry's flag; delete waits in a loop until unlock clears it.
     */
    public final void lock( ReportCacheKey key ) {
        CacheEntry ce;
        synchronized( Cache.lock ) {
            ce = getEntry( key );
        }
        if( ce != null ) {
            ce.locked = true;
        }
        releaseEntry( key );
    }

    public final void unlock( ReportCacheKey key ) {
        CacheEntry ce;
        synchronized( Cache.lock ) {
            ce = getEntry( key );
        }
        if( ce != null ) {
            ce.locked = false;
        }
        releaseEntry( key );
    }

    /**
     * Has a side effect: each call adds the entry's page list to the timeout ring. An entry
     * without a page list is reported as not existing.
     */
    public final boolean exists( ReportCacheKey key ) {
        CacheEntry ce;
        synchronized( Cache.lock ) {
            ce = getEntry( key );
        }
        if( ce != null ) {
            timeoutThread2.addPageToRing( ce.getPageList() );
            return ce.getPageList() != null;
        }
        return false;
    }

    /**
     * Copies the keys present during iteration into an array.
     */
    public final ReportCacheKey[] getReports() {
        ObjectList keyVector = new ObjectList();
        for( Iterator<ReportCacheKey> iter = Cache.keyIterator(); iter.hasNext(); ) {
            keyVector.add( iter.next() );
        }
        ReportCacheKey[] result = new ReportCacheKey[keyVector.size()];
        for( int i = 0; i < result.length; i++ ) {
            result[i] = (ReportCacheKey)keyVector.get( i );
        }
        return result;
    }

    /**
     * Waits in 20 ms steps until the entry is unlocked, stops and detaches the engine, gives it
     * one second, then removes the entry and requests garbage collection. A key without an entry
     * is ignored.
     */
    public final void delete( ReportCacheKey key ) {
        CacheEntry ce;
        synchronized( Cache.lock ) {
            ce = getEntry( key );
        }
        if( ce != null ) {
            if( ce.locked ) {
                // wait for unlock
                while( ce.locked ) {
                    try {
                        Thread.sleep( 20 );
                    } catch( InterruptedException e ) {
                        // ignore
                    }
                }
            }
            Engine engine;
            if( (engine = ce.getEngine()) != null ) {
                engine.stop( "MemoryCache.deleteReport" );
                ce.setEngine( (Engine)null );
                try {
                    Thread.sleep( 1000 );
                } catch( InterruptedException ex ) {
                    // ignore
                }
            }
            removeEntry( key );
            System.gc();
        }
    }

    /**
     * Deletes every cached report whose reportName equals the argument; the method synchronizes on
     * this cache, so such deletions run one at a time.
     */
    public final synchronized void delete( String reportName ) {
        for( Iterator<ReportCacheKey> iter = Cache.keyIterator(); iter.hasNext(); ) {
            ReportCacheKey key = iter.next();
            if( key.reportName.equals( reportName ) ) {
                delete( key );
            }
        }
    }

    /**
     * No secondary store is written here, so ReportPageList's call for an obsolete entry has no
     * effect with this cache.
     */
    final void writeEntry( CacheEntry ce ) {
        // do nothing
    }

    /**
     * Always throws, since this cache keeps no persistent copy to reschedule.
     */
    public final void setSchedule( ReportCacheKey key, boolean forceRenewal ) {
        throw new UnsupportedOperationException( "Only supported with harddisk cache and database cache." );
    }

    final boolean isAvailable() {
        return true;
    }

    /**
     * Sweeper that every 5 seconds clears one ring slot and deletes expired entries; an interrupt
     * during sleep ends it.
     */
    final class TimeoutThread extends Thread {

        RingVector ring;

        private final MemoryCache owner;

        TimeoutThread() {
            super( "MemoryCacheTimeoutThread" );
            owner = MemoryCache.this;
            // Three buckets: a page list added during one tick stays referenced until the second
            // tick after it. E.g. added at 2 s into bucket 0; the tick at 5 s clears bucket 2 and
            // moves to bucket 1, the tick at 10 s clears bucket 0.
            ring = new RingVector( 3 );
            setPriority( 5 );
        }

        final void addPageToRing( PageList pageCache ) {
            ring.add2( pageCache );
        }

        public final void run() {
            while( true ) {
                try {
                    sleep( 5000 );
                } catch( InterruptedException e1 ) {
                    break;
                }
                // clear one ring slot
                ring.clearOldest();
                ring.advance();
                // check timeout for each entry
                for( Iterator<ReportCacheKey> iter = Cache.keyIterator(); iter.hasNext(); ) {
                    ReportCacheKey key = iter.next();
                    CacheEntry ce = getEntry( key );
                    // Deletion needs a positive timeout, an expired entry and a RAM status of 0;
                    // with a timeout of 0 or less nothing is ever deleted here.
                    if( ReportViewerSupport.getEngineCacheTimeout() > 0
                            && (ce != null && ce.isExpired( ReportViewerSupport.getEngineCacheTimeout() )
                                    && getStatusInRam( key ) == 0) ) {
                        if( ReportViewerSupport.isDetailEnabled() ) {
                            ReportViewerSupport.logDetail( (Object)("EngineCacheTimeout expired for " + key) );
                        }
                        // owner.delete waits for a locked entry to be unlocked, so a locked report
                        // holds up the rest of this sweep.
                        owner.delete( key );
                    }
                }
            }
        }

        /**
         * Fixed array of vectors used round robin; index names the bucket that receives additions.
         */
        final class RingVector {

            Vector<PageList>[] buckets = null;

            int index = 0;

            public RingVector( int capacity ) {
                // A capacity below 1 becomes 1; then clearOldest clears the same bucket that
                // receives additions.
                if( capacity < 1 ) {
                    capacity = 1;
                }
                buckets = new Vector[capacity];
                for( int i = 0; i < buckets.length; i++ ) {
                    buckets[i] = new Vector<PageList>();
                }
            }

            final void advance() {
                if( index == buckets.length - 1 ) {
                    index = 0;
                } else {
                    index++;
                }
            }

            final synchronized void add2( PageList pageCache ) {
                buckets[index].add( pageCache );
            }

            final synchronized void clearOldest() {
                // The slot before index, wrapping around: with index 0 and three buckets it is
                // bucket 2.
                int oldest = index == 0 ? buckets.length - 1 : index - 1;
                buckets[oldest].clear();
            }
        }
    }
}
