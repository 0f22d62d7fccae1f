package com.inet.report.permissions;

import java.net.URL;

/**
 * Exception thrown when permission check fails.
 */
public class PermissionDeniedException extends SecurityException {

    /**
     * the URL of the resource this exception was thrown for, or null
     */
    private URL url;

    /**
     * Constructor with required and actual permission level. The levels are bit sets of write (2), read (4) and
     * execute (1) and are converted to a message.
     * 
     * @param level1 Permission level required
     * @param level2 Permission level the code has
     */
    public PermissionDeniedException( int level1, int level2 ) {
        // The numeric bits are those of PermissionConfigXml: 1 execute, 2 write, 4 read.
        super( "Required level: " + levelToString( level1 ) + ", had level: " + levelToString( level2 ) );
    }

    /**
     * Constructor with message.
     * 
     * @param message The message of the exception.
     */
    public PermissionDeniedException( String message ) {
        super( message );
    }

    /**
     * Set the URL this exception occurred for.
     * 
     * @param url URL of the resource for which no permission was given
     */
    public void setUrl( URL url ) {
        this.url = url;
    }

    /**
     * Returns the URL this exception was thrown for.
     * 
     * @return URL of the resource for which no permission was given
     */
    public URL getUrl() {
        return url;
    }

    /**
     * For example, 6 yields " Write  Read ", and 0 yields " None ".
     */
    private static String levelToString( int level ) {
        StringBuilder sb = new StringBuilder();
        if( ( level & 2 ) == 2 ) {
            sb.append( " Write " );
        }
        if( ( level & 4 ) == 4 ) {
            sb.append( " Read " );
        }
        if( ( level & 1 ) == 1 ) {
            sb.append( " Execute " );
        }
        if( sb.length() == 0 ) {
            sb.append( " None " );
        }
        return sb.toString();
    }

}
