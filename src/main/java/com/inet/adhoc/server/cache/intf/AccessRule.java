package com.inet.adhoc.server.cache.intf;

/**
 * Interface representing the access right for a 'file manager'
 */
public interface AccessRule {

    /**
     * Implementations can insist or access to a file
     * 
     * @param path The path
     * @param configID the resources srcConfigID (if)
     * @param accessChecker check
     * @return true if we have read access
     */
    boolean check( String path, String configID, AccessChecker accessChecker );

    /**
     * Implementations can insist or access to a file
     * 
     * @return true if we have read access do delete, edit or add files
     */
    boolean hasAccess();
}
