package com.inet.report.permissions;

import java.net.URL;

/**
 * Can be thrown when a user don't get access to something.
 *
 */
public class AccessDeniedException extends SecurityException
{
    private static final long serialVersionUID = 1L;
    private URL url;

    /**
     * Creates an exception describing the required and the present permission level.
     *
     * @param compare the required level
     * @param permissionLevel the level the user had
     */
    public AccessDeniedException( int compare, int permissionLevel )
    {
        super( "Required level: " + PermissionFiles.toDisplayString( compare ) + ", had level: " + PermissionFiles.toDisplayString( permissionLevel ) );
    }

    /**
     * Creates an exception with the given message.
     *
     * @param string the message
     */
    public AccessDeniedException( String string )
    {
        super( string );
    }

    /**
     * Set the login URL.
     *
     * @param url the login URL.
     */
    public void setUrl( URL url )
    {
        this.url = url;
    }

    /**
     * Get the login URL if available.
     *
     * @return URL to login or null.
     */
    public URL getUrl()
    {
        return url;
    }
}
