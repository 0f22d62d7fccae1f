/*
 * Runs a background daemon loop that evicts expired disk cache entries. Each pass sleeps, walks
 * the cache keys, deletes and removes every entry that has expired and has no pending requests,
 * then calls cleanUp. An interrupt during sleep ends the thread.
 */
package com.inet.report.cache;

import com.inet.report.BaseUtils;
import com.inet.report.logging.LogContext;

import java.util.Iterator;

/**
 * A Thread that takes care of the cache-timeout
 */
class CacheTimeoutThread extends Thread 
{
    private final DiskCache m_cache;
    
    /**
     * Creates a new Timeout cache-thread 
     * @param cache the cache to check for expired entries
     */
    CacheTimeoutThread( DiskCache cache )
    {
        super( "HDCacheTimeoutThread" );
        m_cache = cache;
        setPriority( Thread.NORM_PRIORITY );
        // Daemon, so this thread never keeps the JVM alive on shutdown.
        setDaemon( true );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        LogContext.setID( "HDTime" );
        while( !isInterrupted() )
        {
            try
            {
                try 
                {
                    // Waking every tenth of the timeout means an entry lingers at most about 10%
                    // past expiry, e.g. a 600000 ms timeout gives checks every 60000 ms.
                    sleep( CacheConfig.getTimeout() / 10 );
                } 
                catch (InterruptedException e) 
                {
                    // Returning is required because sleep clears the interrupt flag, so the loop's
                    // isInterrupted check would not see it.
                    return ;
                }
                for( Iterator iter = m_cache.keyIterator(); iter.hasNext();)
                {
                    ReportCacheKey key = (ReportCacheKey)iter.next();
                    CacheEntry e = m_cache.getEntry( key );
                    if( e != null ) 
                    {
                        // Entries with pending requests are kept even when expired.
                        if( e.isExpired( CacheConfig.getTimeout() ) && m_cache.getPendingCount( key ) == 0 )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "EngineCacheTimeout expired for " + key );
                            }
                            m_cache.deleteEntry( e,  false );
                            m_cache.removeEntry( key );
                        }
                    }
                }
                m_cache.cleanUp( false );
            }
            catch( Exception e )
            {
                // Other failures are only printed so the loop keeps running.
                BaseUtils.printStackTrace( e );
            }
        }
    }
}
