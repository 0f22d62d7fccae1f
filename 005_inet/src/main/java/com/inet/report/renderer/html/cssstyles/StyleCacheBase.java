package com.inet.report.renderer.html.cssstyles;

/**
 * A base class for all HTML style classes.
 */
public abstract class StyleCacheBase {

    /**
     * This holds the sum of the cache sizes at every reset, and it is never lowered.
     */
    private int count;

    final int getCount() {
        return count;
    }

    /**
     * This is package-private, so only the caches in this package can advance the numbering.
     */
    final void addCount(int number) {
        count += number;
    }

    /**
     * Clears the cached styles; the numbering of new class names continues after them.
     */
    public abstract void reset();
}
