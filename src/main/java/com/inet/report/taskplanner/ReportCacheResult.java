package com.inet.report.taskplanner;

import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.taskplanner.server.api.result.Result;

import javax.annotation.Nonnull;

/**
 * {@link Result} for the server task planner system
 */
public abstract class ReportCacheResult implements Result {

    final ReportCacheKey cacheKey;

    /**
     * @param cacheKey the cache key
     */
    public ReportCacheResult(@Nonnull ReportCacheKey cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public void cleanup() throws ReportException {
        // Removes the rendered report from the shared cache, so content methods of subclasses must
        // not be called after cleanup.
        Cache.getCache().delete( cacheKey );
    }

}
