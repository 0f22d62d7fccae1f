package com.inet.report.taskplanner;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.taskplanner.server.api.result.Result;

import javax.annotation.Nonnull;

/**
 * Basic report result.
 *
 */
public abstract class CachedReportResult implements Result {

    /**
     * Shared by every result of one job run; cleanup deletes the cache entry this key names.
     */
    final ReportCacheKey key;

    /**
     * Creates a result using the information inside the cache.
     *
     * @param key cache key
     */
    public CachedReportResult( @Nonnull ReportCacheKey key ) {
        this.key = key;
    }

    @Override
    public void cleanup() throws ReportException {
        // Calling this removes the cached report for all results that share the key.
        Cache.getCache().delete( key );
    }

}
