package com.inet.persistence.spi;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * For internal use only.
 * 
 */
@InternalApi
public class PersistenceLogger
{
    /**
     * The persistence logger
     */
    public final static Logger LOGGER = LogManager.getLogger( "Persistence" );
}
