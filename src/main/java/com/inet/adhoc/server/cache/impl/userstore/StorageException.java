package com.inet.adhoc.server.cache.impl.userstore;

/**
 * This Exception is thrown when a operation from the UserStore fails.
 */
public class StorageException extends Exception {

    /**
     * If a non saved status was returned this should stay true, otherwise false
     */
    private final boolean error;

    /**
     * 
     * @param message the message
     * @param error If a non saved status was returned this should stay true, otherwise false
     */
    public StorageException( String message, boolean error ) {
        super( message );
        this.error = error;
    }

    /**
     * 
     * @param message the message
     * @param cause The cause
     */
    public StorageException( String message, Throwable cause ) {
        super( message, cause );
        // An exception with a cause always counts as an error.
        this.error = true;
    }

    /**
     * @return If a non saved status was returned this should stay true, otherwise false
     */
    public boolean isError() {
        return error;
    }

}
