package com.inet.cache;

/**
 * A memory listener which is called if memory drops below a given value or
 * if enough memory is again available.
 * The listener should be registered via 
 * {@link CacheManager#addMemoryListener(MemoryListener)}.
 * @see CacheManager#stopMemoryObserver()
 *
 */
public interface MemoryListener {

    /**
    * The low memory event is fired if the memory dropped under the given level.
    *
    * @param freeMemory the free memory
    */
    public void onLowMemory(long freeMemory);

    /**
     * The not-low-memory event is fired on save memory level again.
     */
    public void onGoodMemory();
}
