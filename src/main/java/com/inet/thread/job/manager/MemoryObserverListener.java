package com.inet.thread.job.manager;

/**
 * In MemoryObsFinalizer these callbacks run on a common pool thread.
 */
public interface MemoryObserverListener {

    void onLowMemory();

    void onGoodMemory();

    /** 
     * @return the amount of space used by the cache in Bytes.
     */
    long memoryUsedByCache();
}
