package com.inet.shared.servlet;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds the protocol, host and port under which the client reached the server, like "https://example.com:8443". Behind a
 * reverse proxy the forwarded headers are used.
 */
public class HttpServerPortResolver
{
    /**
     * Resolve the server URL of a request, without a trailing slash.
     *
     * @param req the request
     * @return the protocol, host and port
     */
    @Nonnull
    public StringBuffer resolve( @Nonnull HttpServletRequest req )
    {
        String scheme = firstValue( req.getHeader( "X-Forwarded-Proto" ) );
        if( scheme == null )
        {
            scheme = req.getScheme();
        }
        String host = firstValue( req.getHeader( "X-Forwarded-Host" ) );
        if( host == null )
        {
            host = firstValue( req.getHeader( "Host" ) );
        }
        StringBuffer url = new StringBuffer( scheme ).append( "://" );
        if( host != null )
        {
            url.append( host );
        }
        else
        {
            url.append( req.getServerName() );
            int port = req.getServerPort();
            boolean defaultPort = ( port == 80 && "http".equalsIgnoreCase( scheme ) ) || ( port == 443 && "https".equalsIgnoreCase( scheme ) );
            if( port > 0 && !defaultPort )
            {
                url.append( ':' ).append( port );
            }
        }
        return url;
    }

    /**
     * A forwarded header can hold a comma separated list if more than one proxy is passed; the first one is the one of the client.
     *
     * @param value the header value or null
     * @return the first value or null if empty
     */
    private static String firstValue( String value )
    {
        if( value == null )
        {
            return null;
        }
        int comma = value.indexOf( ',' );
        if( comma >= 0 )
        {
            value = value.substring( 0, comma );
        }
        value = value.trim();
        return value.isEmpty() ? null : value;
    }
}
