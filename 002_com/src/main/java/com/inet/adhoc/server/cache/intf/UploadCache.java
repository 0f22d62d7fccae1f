package com.inet.adhoc.server.cache.intf;

import com.inet.adhoc.server.cache.impl.upload.UploadData;

import java.io.IOException;

/**
 * Interface for the upload cache.
 * 
 */
public interface UploadCache
{

    /**
     * Save the uploaded data.
     * 
     * @param uploadData
     * @param attributeKey
     * @param cacheSessionObject
     * @throws IOException
     */
    public void store( UploadData uploadData, Object attributeKey, AttributeStore cacheSessionObject ) throws IOException;

    /**
     * Load the uploaded data.
     * 
     * @param attributeKey
     * @param cacheSessionObject
     * @return
     */
    public UploadData load( Object attributeKey, AttributeStore cacheSessionObject );

    /**
     * Get the maximum size.
     * 
     * @return
     */
    public int getMaxSize();

    /**
     * Set the maximum size.
     * 
     * @param maxSize
     */
    public void setMaxSize( int maxSize );

    /**
     * Clear the cache.
     */
    public void clear();
}
