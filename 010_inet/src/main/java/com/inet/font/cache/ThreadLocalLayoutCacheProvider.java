package com.inet.font.cache;

/**
 * Implementation of {@link LayoutCacheProvider} that stores one
 * {@link TextLayoutCache} per thread in a ThreadLocal variable.
 */
public class ThreadLocalLayoutCacheProvider extends LayoutCacheProvider {

    /**
     * Each thread gets its own cache, created lazily on its first get, so the caches inside are
     * never shared between threads.
     */
    private ThreadLocal<TextLayoutCache> layoutCaches = new ThreadLocal<TextLayoutCache>() {
        @Override
        protected TextLayoutCache initialValue() {
            return createLayoutCache();
        }

        protected TextLayoutCache createLayoutCache() {
            final TextLayoutCache layoutCache = new TextLayoutCache();
            return layoutCache;
        }
    };

    @Override
    public TextLayoutCache getLayoutCache() {
        return layoutCaches.get();
    }
}
