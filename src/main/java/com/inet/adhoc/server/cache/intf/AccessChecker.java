package com.inet.adhoc.server.cache.intf;

/**
 * An interface the check a right for a user
 */
public interface AccessChecker {

    /**
     * Checks a right of the user
     * 
     * @param user the user
     * @param right the right
     * 
     * @return true if allowed, otherwise false.
     */
    boolean isAllowed( Object user, String right );

}
