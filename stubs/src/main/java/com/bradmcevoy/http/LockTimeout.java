// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * The timeout of a lock, from the Timeout header ("Second-600", "Infinite").
 */
public class LockTimeout {

    private final Long seconds;

    /**
     * @param seconds the timeout in seconds, or null for infinite
     */
    public LockTimeout( Long seconds ) {
        this.seconds = seconds;
    }

    /**
     * @return the timeout in seconds, or null for infinite
     */
    public Long getSeconds() {
        return seconds;
    }

    /**
     * Reads a Timeout header; the first value that is understood wins.
     * @param header the header value, or null
     * @return the timeout
     */
    static LockTimeout parse( String header ) {
        if( header != null ) {
            for( String part : header.split( "," ) ) {
                part = part.trim();
                if( part.regionMatches( true, 0, "Second-", 0, 7 ) ) {
                    try {
                        return new LockTimeout( Long.valueOf( part.substring( 7 ) ) );
                    } catch( NumberFormatException e ) {
                        // try the next value
                    }
                } else if( part.equalsIgnoreCase( "Infinite" ) ) {
                    return new LockTimeout( null );
                }
            }
        }
        return new LockTimeout( null );
    }
}
