package com.inet.report.renderer;

/**
 * A FontCacheLocator that returns a separate FontCache for each thread.
 *
 */
public class DefaultFontCacheLocator extends FontCacheLocator
{

    /**
     * Each thread gets its own FontCache, created on first access, so caches are never shared
     * across threads.
     */
    private ThreadLocal<FontCache> fontCache = new ThreadLocal<FontCache>()
    {
        @Override
        protected FontCache initialValue()
        {
            return new FontCache();
        }
    };

    /**
     *  {@inheritDoc}
     */
    @Override
    public FontCache getFontCache()
    {
        return fontCache.get();
    }

}
