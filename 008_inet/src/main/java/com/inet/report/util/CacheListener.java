package com.inet.report.util;

/**
 * A listener that is notified if objects are added or removed.
 * 
 */
public interface CacheListener {

    /**
     * Called if an element was added in the cache.
     * @param result addition object.
     */
    void onAdded( Object result );

    /**
     * Called if an element was removed from the cache.
     * @param result removed object
     */
    void onRemoved( Object result );
}
