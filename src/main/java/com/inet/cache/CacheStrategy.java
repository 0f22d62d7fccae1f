package com.inet.cache;

/**
 * Cache strategies define how often a {@link StoreMap} is changed and optimize the swap out behavior for it.
 *
 */
public enum CacheStrategy {

    /**
     * Cached objects are frequently changed. Only recently used objects are stored.<br>
     * The elements will never be stored in external memory.
     */
    FrequentlyChanged,

    /**
     * Cached objects are mostly only added.
     * Least recently used elements will be used for swap out.<br>
     * The external elements are lazy updated in regular periods.
     */
    Normal,

    /**
     * Cached objects are mostly only read. Only rarely new objects should be added.<br>
     * Least frequently used elements will be used for swap out.<br>
     * The timeout time for the elements could be reset on usage.<br>
     * The external elements are lazy updated in regular periods.
     */
    RarelyUsed;

}
