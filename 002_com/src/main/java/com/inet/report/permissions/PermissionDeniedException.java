package com.inet.report.permissions;

import java.net.URL;

/**
 * This class is thrown to dispatch a "permission denied" message.
 * 
 */
public class PermissionDeniedException extends SecurityException
{

    private URL url;

    /**
     * Generates an Exception for a missing permission level.
     * 
     * @param required the needed permission level
     * @param has the current permission level
     */
    public PermissionDeniedException( int required, int has )
    {
        super( "Required level: " + ReportPermissions.getStringRepresentation( required ) + ", had level: "
            + ReportPermissions.getStringRepresentation( has ) );
    }

    /**
     * Generates an Exception with just a message.
     * 
     * @param msg the message.
     */
    public PermissionDeniedException( String msg )
    {
        super( msg );
    }

    /**
     * Sets the URL.
     * 
     * @param url the URL.
     */
    public void setUrl( URL url )
    {
        this.url = url;
    }

    /**
     * @return the URL.
     */
    public URL getUrl()
    {
        return url;
    }

}
