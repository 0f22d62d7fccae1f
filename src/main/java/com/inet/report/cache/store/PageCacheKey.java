/*
 * Names one stored chunk of a cached report by pairing its ReportCacheKey with an int index, which
 * CachedOutput sets to 0 for the group tree, positive numbers for pages and negative numbers for
 * fonts.
 */
package com.inet.report.cache.store;

import com.inet.report.cache.ReportCacheKey;

import java.io.Serializable;
import java.util.Objects;

class PageCacheKey implements Serializable
{
    private final ReportCacheKey cacheKey;

    private final int page;
    
    PageCacheKey( ReportCacheKey cacheKey, int page )
    {
        this.cacheKey = cacheKey;
        this.page = page;
    }
    
    /**
     * Returns the cacheKey.
     * 
     * @return the cacheKey
     */
    public ReportCacheKey getCacheKey()
    {
        return cacheKey;
    }

    @Override
    public boolean equals( Object obj )
    {
        if (obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        return this.page == ((PageCacheKey)obj).page && Objects.equals(cacheKey, ((PageCacheKey)obj).cacheKey);
    }

    @Override
    public int hashCode()
    {
        // A null cacheKey throws here, although equals accepts one; page 3 of a key hashing to 10
        // gives 13.
        return cacheKey.hashCode() + page;
    }

}
