/*
 * Gives each thread its own FontCache, created on that thread's first request. When the font pool
 * reports a change, the ThreadLocal is replaced, so every thread gets a fresh cache on its next
 * request.
 */
package com.inet.font.cache;

import com.inet.annotations.InternalApi;
import com.inet.font.FontPool;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Default implementation of the <code>FontCacheLocator</code> interface.
 * It uses a ThreadLocal to store the FontCache.
 */
@InternalApi
public class DefaultFontCacheLocator extends FontCacheLocator {

    private ThreadLocal<FontCache> threadLocalCache;

    public DefaultFontCacheLocator() {
        initThreadLocalCache();
        FontPool.addChangeListener( new ChangeListener() {
            @Override
            public void stateChanged( ChangeEvent e ) {
                // A new ThreadLocal drops the caches built before the change; their FontCache
                // objects are no longer returned by getFontCache.
                initThreadLocalCache();
            }
        });
    }

    private void initThreadLocalCache() {
        threadLocalCache = new ThreadLocal<FontCache>() {
            @Override
            protected FontCache initialValue() {
                return new FontCache();
            }
        };
    }

    @Override
    public FontCache getFontCache() {
        return threadLocalCache.get();
    }

}
