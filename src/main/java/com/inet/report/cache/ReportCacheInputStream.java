/*
 * Streams a cached report page by page: page 1 becomes the first chunk, and each nextChunk call
 * fetches the next page until the page count is reached. Cache ReportExceptions are wrapped in
 * WrappedRuntimeException because nextChunk declares no checked exceptions.
 */
package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.error.WrappedRuntimeException;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.report.ReportException;

/**
 * The cache streams resulting report page wise
 *
 */
@PublicApi
public class ReportCacheInputStream extends ChunkedInputStream
{
    private ReportCacheKey key;
    private int page;
    private int timeout;

    /**
     * @param key key
     * @param timeout timeout
     */
    public ReportCacheInputStream(ReportCacheKey key, int timeout)
    {
        // The super call must come first, so the first page is fetched through a static helper
        // before any field is set.
        super( fetchPage( key, 1, timeout ) );
        this.key = key;
        page = 1;
        this.timeout = timeout;
    }

    private static byte[] fetchPage(ReportCacheKey key, int pageNo, int timeout) {
        try
        {
            return Cache.getCache().getPageAndWait( key, pageNo, timeout );
        }
        catch( ReportException e )
        {
            throw new WrappedRuntimeException( e );
        }
    }

    @Override
    protected byte[] nextChunk()
    {
        try
        {
            // Pages are 1-based: with 3 pages, page moves 1→2→3, then the check returns null and
            // ends the stream.
            if( Cache.getCache().getPageCountAndWait( key, timeout ) <= page )
            {
                return null;
            }
            page++;
            return fetchPage( key, page, timeout );
        }
        catch( ReportException e )
        {
            throw new WrappedRuntimeException( e );
        }
    }
}
