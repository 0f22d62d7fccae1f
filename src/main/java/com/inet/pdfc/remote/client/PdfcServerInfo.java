package com.inet.pdfc.remote.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Collect the information needed for a PDFcomare server. Including credentials.
 */
public class PdfcServerInfo {

    private static final String DEFAULT_URL = "http://localhost:9900/websocket";

    private static Map<String, String> allServiceLocations;

    private String servicePath;

    private List<String> cookies;

    private String user;

    private String password;

    /**
     * Connect with the given credentials to the server and store the session cookies.
     *
     * @throws IOException
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URLs are constructed from multicast scans an cannot be modified externally.")
    void init() throws IOException {
        // Cookies double as the logged-in flag; setting the path or credentials clears them to
        // force a new login.
        if( cookies == null ) {
            URL url = new URL( getServicePath() );
            RPCClient.getLogger().info( "Login to " + url );
            URLConnection conn = url.openConnection();
            if( user != null ) {
                setAuthorization( conn, user, password );
            }
            // The cast assumes an HTTP or HTTPS URL. Reading the response code sends the first
            // request; a 401 without configured credentials triggers one retry.
            if( ((HttpURLConnection)conn).getResponseCode() == 401 && user == null ) {
                // Cookies from the rejected request are kept and sent again with the retry.
                cookies = readCookies( conn, cookies );
                // retry with the system user name and an empty password
                conn = url.openConnection();
                // The retry uses the system user name with an empty password.
                setAuthorization( conn, System.getProperty( "user.name" ), "" );
                setCookies( conn, cookies );
            }
            try {
                // Opening the stream completes the request; any failure clears the cookies so the
                // next call tries the full login again.
                conn.getInputStream();
                cookies = readCookies( conn, cookies );
            } catch( IOException ex ) {
                cookies = null;
                throw ex;
            }
        }
    }

    private static List<String> readCookies( URLConnection conn, List<String> oldCookies ) {
        List<String> cookies = conn.getHeaderFields().get( "Set-Cookie" );
        if( cookies != null ) {
            // Copied because header maps from a connection are not to be modified; only the
            // name=value part before the first ';' is kept.
            cookies = new ArrayList<>( cookies );
            for( int i = 0; i < cookies.size(); i++ ) {
                String cookie = cookies.get( i );
                int idx = cookie.indexOf( ';' );
                if( idx > 0 ) {
                    cookies.set( i, cookie.substring( 0, idx ) );
                }
            }
            if( oldCookies != null ) {
                // New cookies are appended to the existing list, replacing a stored cookie of the same name.
                for( String cookie : cookies ) {
                    int eq = cookie.indexOf( '=' );
                    String name = eq < 0 ? cookie : cookie.substring( 0, eq + 1 );
                    oldCookies.removeIf( c -> c.startsWith( name ) );
                }
                oldCookies.addAll( cookies );
                return oldCookies;
            }
            return cookies;
        }
        return oldCookies;
    }

    /**
     * Set some cockies to the current connection.
     *
     * @param conn the connection
     * @param cookies the cookies
     */
    private static void setCookies( URLConnection conn, List<String> cookies ) {
        if( cookies != null ) {
            for( String cookie : cookies ) {
                conn.addRequestProperty( "Cookie", cookie );
            }
        }
    }

    /**
     * Set basic authorization to the current connection.
     *
     * @param conn the connection
     * @param user the user
     * @param password the password
     */
    private static void setAuthorization( URLConnection conn, String user, String password ) {
        // The basic encoder never wraps lines, so the header value stays on a single line.
        conn.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":" + password).getBytes( StandardCharsets.UTF_8 ) ) );
    }

    /**
     * The websocket URL for the server.<br>
     * If a server host without path is provided, a discovered service on this host is preferred.
     *
     * @param servicePath the service url
     */
    public void setServicePath( String servicePath ) {
        if( servicePath != null ) {
            // A bare host such as "server:9900" is given an http scheme so it can be parsed as a
            // URL.
            if( servicePath.indexOf( "://" ) < 0 ) {
                servicePath = "http://" + servicePath;
            }
            try {
                URL url = new URL( servicePath );
                String path = url.getPath();
                // With no path, "/websocket" on that host is the default, replaced by the first
                // discovered service on the same host.
                if( path.isEmpty() || path.equals( "/" ) ) {
                    // Connect to the service for the given host
                    servicePath = new URL( url, "/websocket" ).toString();
                    // try to find the fullpath
                    for( String str : getAllServiceLocations().values() ) {
                        URL urlLoc = new URL( str );
                        if( url.getHost().equalsIgnoreCase( urlLoc.getHost() ) ) {
                            servicePath = str;
                            break;
                        }
                    }
                }
            } catch( MalformedURLException e ) {
                // ignore: if this fails we can't set it
            }
        }
        // A malformed value is still stored unchanged, and the session is always reset.
        this.servicePath = servicePath;
        this.cookies = null;
    }

    /**
     * The login credentials.<br>
     * If the credentials are changed, the server has to be relogged.
     *
     * @param user the user
     * @param password the password
     */
    public void setCredentials( String user, String password ) {
        this.user = user;
        // A null password is stored as empty so the Basic header never contains "null".
        this.password = password == null ? "" : password;
        this.cookies = null;
    }

    /**
     * The websocket URL for the server.<br>
     * If no path is specified, the first available service is used.
     *
     * @return the service URL
     */
    public String getServicePath() {
        // The default is resolved lazily and kept, so services discovered later are not picked up;
        // map order decides which one comes first.
        if( servicePath == null ) {
            servicePath = DEFAULT_URL;
            String path = getAllServiceLocations().values().stream().findFirst().orElse( null );
            if( path != null ) {
                servicePath = path;
            }
        }
        return servicePath;
    }

    /**
     * The stored cockies for the session.
     *
     * @return the cockies
     */
    public List<String> getCookies() {
        return cookies;
    }

    private static Map<String, String> getAllServiceLocations() {
        // Discovery runs once per JVM and is shared by all instances; a failure is cached as an
        // empty map and never retried.
        if( allServiceLocations == null ) {
            try {
                allServiceLocations = new ServiceDiscovery().getAllServiceLocations();
            } catch( IOException e ) {
                RPCClient.getLogger().error( e );
                allServiceLocations = Collections.emptyMap();
            }
        }
        return allServiceLocations;
    }

}
