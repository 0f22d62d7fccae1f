package com.inet.font.cache;

import javax.annotation.Nonnull;

/**
 * Abstract class that provides access to a {@link TextLayoutCache} subclass.
 * The returned {@link TextLayoutCache} is then responsible for providing
 * layout font instances. By default, a global instance is used.
 */
public abstract class LayoutCacheProvider {

    /**
     * The default provider gives one TextLayoutCache per thread.
     */
    @Nonnull
    private static LayoutCacheProvider instance = new ThreadLocalLayoutCacheProvider();

    public abstract TextLayoutCache getLayoutCache();

    /**
     * Return the unique, application-wide instance of
     * {@link LayoutCacheProvider}. By default, return an instance of
     * {@link ThreadLocalLayoutCacheProvider}.
     *
     * @return the unique, application-wide instance
     */
    public static synchronized LayoutCacheProvider getInstance() {
        return instance;
    }
}
