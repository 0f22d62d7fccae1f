/*
 * Runs a daemon loop that sleeps for a tenth of the configured cache timeout and then walks every
 * key in the cache. Each entry whose isExpired check reports it has passed the timeout is deleted
 * and removed from the index, and then invalid entries are purged.
 */
package com.inet.report.cache;

import com.inet.logging.LogID;
import com.inet.report.BaseUtils;

import java.util.Iterator;

/**
 * Cleanup thread for clearing expired cache entries.
 */
class CleanupThread extends Thread {

	/**
	 * The cache to clean up.
	 */
	private final HdReportCache cache;

	/**
	 * Create new timeout thread.
	 * 
	 * @param cache
	 *            current cache
	 */
	CleanupThread( HdReportCache cache )
	{
		super( "HDCacheTimeoutThread" );
		this.cache = cache;
		setPriority( Thread.NORM_PRIORITY );
		setDaemon( true );
	}

	/**
	 * Run cache cleanup.
	 */
	@Override
	public void run()
	{
		LogID.setID( "HDTime" );
		while( !isInterrupted() )
		{
			try
			{
				try
				{
					Thread.sleep( CacheSettings.getTimeout() / 10 );
				}
				catch( InterruptedException ignore )
				{
					// An interrupt during the sleep ends the loop at once. Other exceptions in a
					// pass are only printed, so the thread keeps cycling.
					break;
				}
				Iterator<ReportCacheKey> it = cache.keyIterator();
				while( it.hasNext() )
				{
					ReportCacheKey key = it.next();
					CacheEntry entry = cache.getEntry( key );
					if( entry != null )
					{
						if( entry.isExpired( CacheSettings.getTimeout() ) )
						{
							if( BaseUtils.isDebug() )
							{
								BaseUtils.debug( "EngineCacheTimeout expired for " + key );
							}
							cache.deleteReport( entry, false );
							cache.removeFromIndex( key );
						}
					}
				}
				cache.purgeInvalidEntries( false );
			}
			catch( Exception ignore )
			{
				BaseUtils.printStackTrace( ignore );
			}
		}
	}
}
