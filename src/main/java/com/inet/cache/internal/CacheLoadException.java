package com.inet.cache.internal;

import com.inet.annotations.InternalApi;

/**
 * Exception to be thrown if a cache entry could not be loaded.
 */
@InternalApi
class CacheLoadException extends RuntimeException {

    /**
     * The key becomes the message so a failed load can be traced to its entry.
     */
    CacheLoadException(Object key, Throwable cause) {
        super(String.valueOf(key), cause);
    }

    /**
     * Used when the stored data belongs to a different key than the one requested.
     */
    CacheLoadException(Object key, Object keyFound) {
        super("Key changed: " + key + " --> " + keyFound);
    }

}
