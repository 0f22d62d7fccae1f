package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.persistence.Persistence;

/**
 * This class is the simple service provider for inet Persistence.
 *
 */
@InternalApi
public interface PersistenceFactory
{

    /**
     * Create a persistence.
     * 
     * @param regionName nullable name of the region
     * @return the persistence or null if the persistence should be served of the default persistence factory.
     * @throws Throwable if an error occurred during creation, the error with the stacktrace gets logged and the default
     *             persistence handles all further requests.
     */
    public Persistence createPersistence( String regionName ) throws Throwable;
}
