/*
 * Runs a daemon thread that sweeps an HDCache at intervals, deleting each entry that has expired
 * under the engine pool timeout and then running the cache's own timeout check. An interrupt
 * during the sleep ends the loop, while any other exception is logged so the next sweep still
 * runs.
 */
package com.inet.report.cache;

import com.inet.logging.LogID;
import com.inet.report.BaseUtils;

import java.util.Iterator;

/**
 * The background thread for the HDCache timeout
 * 
 */
class HDTimeoutThread extends Thread {

    /** the cache to work with */
    private final HDCache cache;

    /**
     * Creates a new Thread to clean the cache after the timeout
     * 
     * @param cache
     *            the HDCache
     */
    HDTimeoutThread( HDCache cache ) {
        super( "HDCacheTimeoutThread" );
        this.cache = cache;
        setPriority( Thread.NORM_PRIORITY );
        // As a daemon thread it does not keep the JVM alive after other threads end.
        setDaemon( true );
    }

    @Override
    public void run() {
        LogID.setID( "HDTime" );
        while( !isInterrupted() ) {
            try {
                try {
                    // Sleeps a tenth of the timeout, so a timeout of 60000 ms gives a sweep every
                    // 6000 ms.
                    Thread.sleep( CacheUtils.getEnginePoolTimeout() / 10 );
                } catch( InterruptedException e ) {
                    // A thrown InterruptedException clears the interrupt flag, so the loop must be
                    // left here rather than through isInterrupted().
                    break;
                }
                Iterator<ReportCacheKey> it = cache.enumKeys();

                while( it.hasNext() ) {
                    ReportCacheKey key = it.next();
                    CacheEntry ce = cache.getCacheEntry( key );
                    if( ce != null && ce.isExpired( CacheUtils.getEnginePoolTimeout() ) ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "EngineCacheTimeout expired for " + key );
                        }
                        cache.deleteReport( ce, false );
                        cache.removeCacheEntry( key );
                    }
                }
                cache.checkTimeout( false );
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        }
    }

}
