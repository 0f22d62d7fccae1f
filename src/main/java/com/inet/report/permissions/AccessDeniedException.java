package com.inet.report.permissions;

import java.net.URL;

/**
 * Exception is thrown if {@link ReportPermissions} find matching with incompatible entry
 * <p>
 */
public class AccessDeniedException extends SecurityException {

    private static final long serialVersionUID = 1L;

    private URL url;

    /**
     * @param expected the required permission level
     * @param actual the permission level that was present
     */
    public AccessDeniedException( int expected, int actual ) {
        super( "Required level: " + ReportPermissions.getStringRepresentation( expected ) + ", had level: " + ReportPermissions.getStringRepresentation( actual ) );
    }

    /**
     * @param string the message
     */
    public AccessDeniedException( String string ) {
        super( string );
    }

    /**
     * Set the url that probably caused this Exception
     * @param url the url
     */
    public void setUrl( URL url ) {
        this.url = url;
    }

    /**
     * Probably cause this Exception
     * @return url
     */
    public URL getUrl() {
        return url;
    }
}
