package com.inet.report.taskplanner;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.taskplanner.server.api.result.Result;

import javax.annotation.Nonnull;

/**
 * Baseclass for any result that represents the cache entry of the Report
 * Module.
 */
public abstract class CacheKeyResult implements Result {

    final ReportCacheKey key;

    /**
     * Creates a result the stores the cache key.
     *
     * @param key the cache key that contains the rpt document data
     */
    public CacheKeyResult( @Nonnull ReportCacheKey key ) {
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanup() throws ReportException {
        // Deleting removes the cache entry for every result sharing this key, including other
        // pages of the same run.
        Cache.getCache().delete( key );
    }
}
