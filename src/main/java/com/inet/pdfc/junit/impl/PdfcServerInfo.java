package com.inet.pdfc.junit.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holder for server connection related information when calling the server.
 */
public class PdfcServerInfo
{
    private static final String DEFAULT_URL = "http://localhost:9900/api/comparison";

    private String servicePath = DEFAULT_URL;

    private List<String> cookies;

    private String user;

    private String password;

    private String token;

    /**
     * Store server cookies on this server description, so they can be used for further requests within the same
     * session.
     * 
     * @param response to save cookies from.
     */
    public void readCookies( @Nonnull HttpResponse<?> response )
    {
        // Attributes after the first ';' are dropped, e.g. "JSESSIONID=abc; Path=/" becomes
        // "JSESSIONID=abc". The list is copied because the header list can't be modified.
        List<String> cookies = response.headers().allValues( "Set-Cookie" );
        if( cookies != null )
        {
            cookies = new ArrayList<>( cookies );
            for( int i = 0; i < cookies.size(); i++ )
            {
                String cookie = cookies.get( i );
                int idx = cookie.indexOf( ';' );
                if( idx > 0 )
                {
                    cookies.set( i, cookie.substring( 0, idx ) );
                }
            }
            // New cookies are appended, and a cookie sent again under the same name replaces the stored one.
            if( this.cookies != null )
            {
                for( String cookie : cookies )
                {
                    int eq = cookie.indexOf( '=' );
                    String name = eq < 0 ? cookie : cookie.substring( 0, eq + 1 );
                    this.cookies.removeIf( c -> c.startsWith( name ) );
                }
                this.cookies.addAll( cookies );
            }
            else
            {
                this.cookies = cookies;
            }
        }
    }

    @Nullable
    private String getAuthorization()
    {
        // User and password take precedence over a token. For example, "a" and "b" encode to
        // "Basic YTpi".
        if( user != null && password != null )
        {
            return "Basic "
                + Base64.getEncoder().encodeToString( ( user + ":" + password ).getBytes( StandardCharsets.UTF_8 ) );
        }
        if( token != null )
        {
            return "Bearer " + token;
        }
        return null;
    }

    /**
     * Set the path to the server REST service.
     * 
     * @param servicePath to use
     */
    public void setServicePath( @Nonnull String servicePath )
    {
        if( servicePath.indexOf( "://" ) < 0 )
        {
            servicePath = "http://" + servicePath;
        }
        try
        {
            URL url = new URL( servicePath );
            String path = url.getPath();
            if( path.isEmpty() || path.equals( "/" ) )
            {
                // If nothing is set but a server name, use default comparison path
                servicePath = new URL( url, "/api/comparison" ).toString();
            }
        }
        catch( MalformedURLException ignore )
        {
        }
        // Session cookies belong to the old server, so they are dropped when the address changes.
        if( !Objects.equals( servicePath, this.servicePath ) )
        {
            cookies = null;
        }
        this.servicePath = servicePath;
    }

    /**
     * Set the credentials to access the server.
     * 
     * @param user the user for the server
     * @param password the password to access the server
     */
    public void setCredentials( @Nullable String user, @Nullable String password )
    {
        // Cookies are dropped when the identity changes or when a token was in use.
        if( !Objects.equals( user, this.user ) || !Objects.equals( password, this.password ) || token != null )
        {
            cookies = null;
        }
        this.user = user;
        // A null password is stored as "" so that a user alone still produces Basic authorization.
        this.password = password == null ? "" : password;
        token = null;
    }

    /**
     * Set the bearer token.
     * 
     * @param token the bearer token
     */
    public void setCredentials( @Nullable String token )
    {
        // Setting a token removes user and password, and switching from them drops the session
        // cookies.
        if( !Objects.equals( token, this.token ) || user != null )
        {
            cookies = null;
        }
        this.token = token;
        user = null;
        password = null;
    }

    /**
     * Get the URL for the comparison API.
     *
     * @return the URL, use default if not a different one was set.
     */
    public String getServicePath()
    {
        if( servicePath == null )
        {
            servicePath = DEFAULT_URL;
        }
        return servicePath;
    }

    /**
     * Add the proper Authorization header to the request.
     * Depending on the credentials passed that header will be with username / password or a bearer token.
     *
     * @param requestBuilder that get the authorization header.
     */
    public void setAuth( @Nonnull HttpRequest.Builder requestBuilder )
    {
        String auth = getAuthorization();
        if( auth != null )
        {
            requestBuilder.header( "Authorization", auth );
        }
    }

    /**
     * Add all known cookies to the request.
     *
     * @param requestBuilder that gets the cookies.
     */
    public void setCookies( @Nonnull HttpRequest.Builder requestBuilder )
    {
        if( cookies != null )
        {
            // Each stored cookie goes into its own Cookie header.
            for( String cookie : cookies )
            {
                requestBuilder.header( "Cookie", cookie );
            }
        }
    }
}
