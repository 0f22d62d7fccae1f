package com.inet.report.renderer;

import javax.annotation.Nonnull;

/**
 * A locator to get a FontCache for a thread.
 *
 */
public abstract class FontCacheLocator
{

    /**
     * Starts with the per-thread default, so get() never returns null.
     */
    @Nonnull
    private static FontCacheLocator fontCacheLocator = new DefaultFontCacheLocator();

    /**
     * Sets a different FontCacheLocator.
     * 
     * @param fontCacheLocator the new FontCacheLocator or null to set the default FontCacheLocator
     */
    public static synchronized void setFontCacheLocator( FontCacheLocator fontCacheLocator )
    {
        // Passing null restores the default locator instead of clearing it.
        if( fontCacheLocator == null )
        {
            fontCacheLocator = new DefaultFontCacheLocator();
        }
        FontCacheLocator.fontCacheLocator = fontCacheLocator;
    }

    /**
     * Returns the FontCacheLocator to get the thread result.
     * 
     * @return the FontCacheLocator
     */
    public static synchronized FontCacheLocator get()
    {
        return fontCacheLocator;
    }

    /**
     * Returns the FontCache in the current thread for the report.
     * 
     * @return return FontCache for the current Thread
     */
    public abstract FontCache getFontCache();

}
