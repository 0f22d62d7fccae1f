package com.inet.adhoc.server.cache.intf;

import com.inet.adhoc.server.cache.impl.upload.UploadData;

import java.io.IOException;

/**
 * Interface to get and set bytes by a cache key.
 */
public interface UploadCache {

    /**
     * The load method is called from the UploadData object if the bytes are needed again.
     * 
     * @param key The cache key
     * @param attributeHolder generic map to access the current session
     * @return the stored instance or null if the cache was cleared or the entry removed
     */
    UploadData load( Object key, AttributeHolder attributeHolder );

    /**
     * Persists a new the UploadData instance in the cache or updates a UploadData instance in the cache.
     * 
     * @param data UploadData instance bytes have to be persisted.
     * @param key The cache key
     * @param attributeHolder generic map to access the current session
     * @throws IOException if the data cannot be persisted and should not be upload
     */
    void store( UploadData data, Object key, AttributeHolder attributeHolder ) throws IOException;

    /**
     * helper to get the maxsize of the upload cache
     * 
     * @return the maximum size in bytes
     */
    int getMaxSize();

    /**
     * helper to set the maximum size of the buffer cache
     * 
     * @param maxsize the maximum size in bytes
     */
    void setMaxSize( int maxsize );

    /**
     * Clear the map
     */
    void clear();
}
