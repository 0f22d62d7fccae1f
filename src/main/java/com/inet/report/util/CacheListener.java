package com.inet.report.util;

/**
 * An interface for a cache listener.
 *
 */

public interface CacheListener {

    /**
     * Is called, when an object was added.
     *
     * @param o the added object
     */
    void added(Object o);

    /**
     * Is called, when an object was removed.
     *
     * @param o the removed object
     */
    void removed(Object o);

    /**
     * Is called, when an object is timed out.
     *
     * @param o the timed out object
     */
    void timedOut(Object o);

}
