package com.inet.report.util;

/**
 * Callbacks from SoftCache when a key is added, garbage-collected or expired.
 */
public interface MetaDataCacheListener {
    public void onAdded(Object key);
    public void onCollected(Object key);
    public void onExpired(Object key);
}
