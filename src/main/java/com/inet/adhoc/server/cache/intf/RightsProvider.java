package com.inet.adhoc.server.cache.intf;

/**
 * Interface representing the access right for the report engine
 */
public interface RightsProvider {

    /**
     * 
     * @param user the current user
     * @return The rights for the current user or null
     */
    AccessRule getRights( Object user );
}
