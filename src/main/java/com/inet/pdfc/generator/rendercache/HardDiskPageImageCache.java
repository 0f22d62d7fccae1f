package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;

import java.io.IOException;

/**
 * Interface extends {@link PageImageCache} with methods that are only provided if the cache is
 * managed on the harddisk.
 */
@InternalApi
public interface HardDiskPageImageCache extends PageImageCache
{

    /**
     * get the {@link RenderCacheBufferedGraphics} for a certain page
     * 
     * @param page the page to fetch the graphics of
     * @param first true if the graphics of the first render cycle are queried. false if the graphics of
     *            the second render cycle the a queried
     * @return the intermediate rendering graphics between both render cycles
     * @throws IOException in case of failure while deserialize the graphics
     */
    public RenderCacheBufferedGraphics getPageGraphics( int page, boolean first ) throws IOException;

    /**
     * returns the result content of the cacheId. The result is a {@link InetSerializable}.
     *
     * @param cacheId ID of the cache entry we are looking for.
     * @return The result content of cacheId.
     * @throws IOException in case of failure while reading the content
     */
    public InetSerializable<?, ?> getResultContent( PersistenceKey cacheId ) throws IOException;
}
