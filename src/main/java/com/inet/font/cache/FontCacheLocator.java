/*
 * Holds the process-wide locator through which callers get the FontCache for the current thread. A
 * default locator is installed until one is set.
 */
package com.inet.font.cache;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Class that locates the FontCache.
 *
 * @see DefaultFontCacheLocator
 */
@InternalApi
public abstract class FontCacheLocator {

    @Nonnull
    private static FontCacheLocator instance = new DefaultFontCacheLocator();

    /**
     * @return the FontCache for current thread
     */
    abstract public FontCache getFontCache();

    public synchronized static void setFontCacheLocator( FontCacheLocator fontCacheLocator ) {
        // Null restores a new default locator, so get() never returns null.
        if (fontCacheLocator == null) {
            fontCacheLocator = new DefaultFontCacheLocator();
        }
        instance = fontCacheLocator;
    }

    public synchronized static FontCacheLocator get() {
        return instance;
    }
}
