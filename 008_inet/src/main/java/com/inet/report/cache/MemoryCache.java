/*
 * Report cache held in memory. The entries live in the AbstractReportCache base; this class adds a
 * background TimeoutThread that wakes every five seconds and removes entries whose engine cache
 * timeout has run out. Building an instance interrupts the thread held in cleanupThread and
 * installs its own, so only the newest instance's thread keeps looping. getKey starts an engine
 * for a missing key while holding a per-key semaphore. getKey and exists register the entry's page
 * list with the thread, and lock and unlock set a flag that removeEntry waits on.
 */
package com.inet.report.cache;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

class MemoryCache extends AbstractReportCache {

    private final TimeoutThread timeoutThread;
    
    MemoryCache() {
        if ( BaseUtils.isParanoidEnabled()) BaseUtils.logParanoid("[MemoryCache]init");
        // Interrupting the earlier thread makes its sleep throw, which ends its run loop.
        if (cleanupThread != null) {
            cleanupThread.interrupt();
        }
        this.timeoutThread = new TimeoutThread();
        cleanupThread = timeoutThread;
        // A daemon thread, so it does not keep the JVM running.
        cleanupThread.setDaemon(true); 
        cleanupThread.start();
    }   

    @Override
    void release( ReportCacheKey key ) {
        CacheEntry entry = getEntry( key );
        if( entry != null ) {
            // lock and unlock call this after changing the flag.
            entry.touch();
        }
    }
    
    @Override
	public byte[] getPageAndWait( ReportCacheKey key, int index, int timeout )
	    throws PageOutOfRangeException, KeyNotFoundException, ReportException {
	    
        // Calls getPageData on the entry under INSTANCE_LOCK, discarding the result, before the
        // base class waits for the page without that lock.
        synchronized (Cache.INSTANCE_LOCK) {
            CacheEntry entry = getEntry( key );
            if( entry != null ) {
                 entry.getPageData();
            }
        }
        byte[] b = super.getPageAndWait( key, index, timeout );
        return b;
    }

    @Override
    public ReportCacheKey getKey( Properties params, PropertiesChecker origParams, Object id )
        throws ReportException {

        ReportCacheKey key = null;
        try {

            key = createKey( params, origParams, id );
            // Equal keys share one semaphore object, so concurrent requests for the same key run
            // the check-and-start one at a time while other keys go on in parallel.
            Object semaphore = ReportCacheKey.acquireSemaphore( key );
            try {
                synchronized (semaphore) {
                    if( !exists( key ) ) {
                        // An entry without page data counts as not existing; it is removed before
                        // a new engine is started for the key.
                        if( getEntry( key ) != null ) {
                            removeEntry( key );
                        }
                        startEngine( key, params, origParams, id );
                    }
                }
            } finally {
                // Released in finally so the reference count falls back even when startEngine
                // throws; at zero the semaphore leaves the table.
                ReportCacheKey.releaseSemaphore( key );
            }

            CacheEntry ce = getEntry( key );

            if( ce != null ) {
                // Registers the page list in the timeout thread's current bucket.
                timeoutThread.track( ce.getPageData() );
            }
        } catch( ReportException e ) {
            // A failed start removes the entry so the next request tries again from scratch.
            removeEntry( key );
            throw e;
        }

        return key;
    }

    @Override
    public void lock( ReportCacheKey key ) {
        CacheEntry entry;
        synchronized (Cache.INSTANCE_LOCK) {
            // The entry is looked up under INSTANCE_LOCK, but the flag is set outside the lock.
            entry = getEntry( key );
        }
        if( entry != null ) {
            entry.locked = true;
        }
        release( key );
    }

    @Override
    public void unlock( ReportCacheKey key ) {
        CacheEntry entry;
        synchronized (Cache.INSTANCE_LOCK) {
            entry = getEntry( key );
        }
        if( entry != null ) {
            entry.locked = false;
        }
        release( key );
    }

    @Override
    public boolean exists( ReportCacheKey key ) {
        CacheEntry entry;
        synchronized (Cache.INSTANCE_LOCK) {
            entry = getEntry( key );
        }
        if( entry != null ) {
            // A positive check also registers the page list; exists is true only when page data is
            // present.
            timeoutThread.track( entry.getPageData() );
            return entry.getPageData() != null;
        }
        return false;
    }

    @Override
    public ReportCacheKey[] getReports() {
        ObjectList keys = new ObjectList();
        // Copies the base class's keys into an array in the order entryKeys returns them.
        for( Iterator it = entryKeys(); it.hasNext(); ) {
            keys.addElement( it.next() );
        }
        int size = keys.size();
        ReportCacheKey[] rcks = new ReportCacheKey[size];
        for( int j = 0; j < size; j++ ) {
            rcks[j] = (ReportCacheKey) keys.elementAt( j );
        }
        return rcks;
    }

    @Override
    public void removeEntry( CacheEntry entry, boolean force ) {
        if( entry != null ) {
            // Waits in 20 ms steps until unlock clears the flag; interrupts are ignored and the
            // wait goes on.
            while( entry.locked ) {
                try {
                    Thread.sleep( 20 );
                } catch( InterruptedException e ) {
                }
            }
            Engine engine = entry.getEngine();
            // A running engine is stopped and dropped, then the thread pauses one second before
            // the entry leaves the map.
            if( engine != null ) {
                engine.stop( "MemoryCache.deleteReport" );
                entry.setEngine( null );
                try {
                    Thread.sleep( 1000 );
                } catch( InterruptedException e ) {
                }
            }
            removeEntry( entry.getKey() );        
            // Status 4 is set after the entry is removed from the map.
            entry.setStatus( 4 );
        }
    }
    

    @Override
    void removeReport( String id ) throws ReportException {
    }

    @Override
    void disposeEntry( CacheEntry entry ) {
        // Removal is left to the base class's removeIfCurrent.
        removeIfCurrent( entry );
    }

    class TimeoutThread extends Thread {

        /**
         * Three buckets: each tick clears the bucket before the current one and then advances, so
         * a list tracked during a tick period is held from 5 to 10 seconds after that call.
         */
        RingVector buckets = new RingVector( 3 );

        TimeoutThread() {
            super( "MemoryCacheTimeoutThread" );
            setPriority( Thread.NORM_PRIORITY );
        }

        void track( CachedPageList list ) {
            buckets.add2( list );
        }

        @Override
        public void run() {
            while( true ) {
                try {
                    // An interrupt during the sleep ends the thread.
                    sleep( 5000 );
                } catch( InterruptedException e ) {
                    return;
                }
                buckets.clearOldest();
                buckets.advance();

                for( Iterator it = entryKeys(); it.hasNext(); ) {
                    ReportCacheKey item = (ReportCacheKey) it.next();
                    CacheEntry entry = getEntry( item );
                    // A timeout of 0 or less turns expiry off; the setting is read again for each
                    // key.
                    if( CacheConfig.getEngineCacheTimeout( ) > 0 ) { 
                        if( entry != null && entry.isExpired( CacheConfig.getEngineCacheTimeout() ) ) {
                            // Only expired entries whose state reads 0 are removed, and without
                            // force.
                            if( getEntryState( item ) == 0 ) {
                                if ( BaseUtils.isDebugEnabled() ) {
                                    BaseUtils.logDebug( "EngineCacheTimeout expired for " + item );
                                }
                                removeEntry( entry, false );
                            }
                        }                
                    }
                }
            }
        }

        class RingVector {

            Vector[] buckets = null;

            int index = 0;

            public RingVector( int blocks ) {
                // Fewer than one block is raised to one; with one bucket clearOldest clears the
                // current bucket.
                if( blocks < 1 ) {
                    blocks = 1;
                }
                buckets = new Vector[blocks];
                for( int i = 0; i < buckets.length; i++ ) {
                    buckets[i] = new Vector();
                }
            }

            /**
             * Called only from the timeout thread's loop, wrapping from the last bucket back to 0.
             */
            void advance() {
                if( index == buckets.length - 1 ) {
                    index = 0;
                } else {
                    index++;
                }
            }

            synchronized void add2( CachedPageList l ) {
                buckets[index].add( l );
            }

            synchronized void clearOldest() {
                // Example with three buckets: index 0 clears bucket 2, and index 1 clears bucket
                // 0.
                int oldest = index == 0 ? buckets.length - 1 : index - 1;
                buckets[oldest].clear();
            }
        } 
            
    }

    @Override
    public void setSchedule( ReportCacheKey key, boolean schedule ) {
        // Scheduling is not available in memory; any call throws.
        throw new UnsupportedOperationException( "Only supported with harddisk cache and database cache." );
    }

    @Override
    boolean isAvailable() {
        return true;
    }

}
