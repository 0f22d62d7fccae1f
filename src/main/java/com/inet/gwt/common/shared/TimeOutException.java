package com.inet.gwt.common.shared;

/**
 * 
 * A TimeOutException is thrown if the user is logged out, for example because
 * of a lost connection
 * 
 * 
 */
public class TimeOutException extends ModuleException {

    /**
     * Used by GWT-RPC; getLocalizedMessage stays null here.
     */
    public TimeOutException() {
    }

    public TimeOutException( String s ) {
        super( s );
    }

    public TimeOutException( Throwable cause ) {
        // With a cause, the localized message holds the cause's stack trace, as in
        // ModuleException.
        super( cause );
    }

    public TimeOutException( String message, Throwable cause ) {
        super( message, cause );
    }

}
