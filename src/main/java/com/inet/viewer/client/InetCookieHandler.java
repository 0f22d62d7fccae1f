/*
 * Keeps one handler's cookies in a list and acts as the client's CookieHandler. put reads the
 * first Set-Cookie header entry and parses each of its values into a Cookie. A new cookie replaces
 * any stored one with the same path, name, host, scheme and raw port. get drops expired cookies
 * and joins the matching ones into a single Cookie header on a read-only copy of the request
 * headers. Each new handler starts with the static initial cookie, if one was set beforehand.
 */
package com.inet.viewer.client;

import com.inet.annotations.InternalApi;
import com.inet.viewer.ViewerUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The default {@link CookieHandler} for the client side
 */
@InternalApi
public class InetCookieHandler extends CookieHandler {

    /**
     * Shared by every instance, and read only in the constructor, so a later setInitialCookie
     * affects only handlers created afterwards; the same Cookie object is added to each of their
     * lists.
     */
    private static Cookie initialCookie = null;

    /**
     * Every read or change in clear, put and get synchronizes on this list itself.
     */
    private List<Cookie> cookies;

    /**
     * Create a new instance
     */
    public InetCookieHandler() {
        cookies = new LinkedList<>();
        // Any exception from the trial run is only printed, and the handler stays usable because
        // the list already exists.
        try {
            if (initialCookie != null) {
                cookies.add(initialCookie);
            }
            // run once through cookie parsing, get and put with a local test URI
            URI testUri = new URI("http://localhost/");
            Map<String, List<String>> requestHeaders = new HashMap<String, List<String>>();
            // Parsing "a=b;path=b" gives name "a", value "b", path "b", so toString returns "a=b".
            String testCookie = new Cookie(testUri, "a=b;path=b").toString(); //NOSONAR
            get(testUri, requestHeaders);
            // requestHeaders holds no Set-Cookie entry, so this put leaves the list unchanged.
            put(testUri, requestHeaders);
        } catch (Exception e) {
            ViewerUtils.printStackTrace(e);
        }
    }

    /**
     * Set a cookie that every new handler starts with.
     * @param uri the URI the cookie belongs to
     * @param cookieString the cookie in the form of a Set-Cookie header value
     */
    static public void setInitialCookie(URI uri, String cookieString) {
        // A parse failure propagates to the caller and leaves the previous initial cookie in
        // place.
        initialCookie = new Cookie(uri, cookieString);
    }

    /**
     * Clear all Cookies
     */
    public void clear() {
        synchronized (cookies) {
            cookies.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put( URI uri, Map<String, List<String>> responseHeaders ) throws IOException {
        // only the first "Set-Cookie" header is used
        List<String> cookieSrc = null;
        if( responseHeaders != null ){
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                // The header name is matched case-insensitively, and only the first matching entry
                // is used, though every value in its list is parsed.
                if( "Set-Cookie".equalsIgnoreCase( entry.getKey() )) {
                    cookieSrc = entry.getValue();
                    break;
                }
            }
        } else {
            // With null headers nothing is added; instead the first stored cookie with the same
            // host and scheme is removed, whatever its name, path or port.
            synchronized (cookies) {
                for (Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext();) {
                    Cookie cookie = iterator.next();
                    if( uri.getHost().equals(cookie.getURI().getHost()) && uri.getScheme().equals(cookie.getURI().getScheme()) ){
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        if(cookieSrc != null) {
            synchronized (cookies) {
                for (String val : cookieSrc) {
                    Cookie curCookie;
			        try {
			            curCookie = new Cookie(uri, val);
			        } catch( RuntimeException e) { // catch Exceptions which Cookie constructor throws
                        ViewerUtils.error("Invalid cookie: " + val + '\n' + e);
			            continue;
			        }
    
			        for (Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext();) {
    		            Cookie cookie = iterator.next();
    		            if( curCookie.getPath().equals( cookie.getPath()) && curCookie.getName().equals( cookie.getName()) 
								&& curCookie.getURI().getHost().equals( cookie.getURI().getHost() )
								&& curCookie.getURI().getScheme().equals(cookie.getURI().getScheme())
								&& curCookie.getURI().getPort() == cookie.getURI().getPort() ) {
    		                // should replace
                            iterator.remove();
    		                break;
    		            }
    		        }
			        // The new cookie goes to the end of the list, after at most one earlier cookie
			        // with the same key was removed.
			        cookies.add( curCookie );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<String>> get( URI uri, Map<String, List<String>> requestHeaders ) throws IOException {
        StringBuilder cookieBuilder = new StringBuilder();
        synchronized (cookies) {
            // Deduplicates by the "name=value" text, so equal pairs stored under different paths
            // are sent once.
            HashSet<String> prevCookies = new HashSet<String>();
            for( Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext(); ) {
                Cookie cookie = iterator.next();
                if( cookie == null ) {
                    continue;
                }
                if( cookie.hasExpired() ) {
                    // Removal goes through the iterator so the loop can keep going over the same
                    // list.
                    iterator.remove();
                } else if( cookie.matches( uri ) ){
                    String nameValue = cookie.toString();
                    if( prevCookies.contains( nameValue ) ){
                        continue;
                    }
                    if( cookieBuilder.length() > 0 ){
                        cookieBuilder.append( ";" );
                    }
                    cookieBuilder.append( nameValue );
                    prevCookies.add( nameValue );
                }
            }
        }
        // The caller's map is copied; an existing "Cookie" entry is overwritten only when at least
        // one cookie matched, and the result cannot be modified.
        Map<String, List<String>> cookieMap = new HashMap<>(requestHeaders);
        if( cookieBuilder.length() > 0 ){
            cookieMap.put("Cookie", Collections.singletonList(cookieBuilder.toString()));
        }
        return Collections.unmodifiableMap(cookieMap);
    }


    private static class Cookie {

        private String name, value;

        private URI uri;

        private Date expires;

        private String path;

        /**
         * Formats of the expires attribute, parsed with the English locale.
         */
        private static DateFormat expiresFormat = new SimpleDateFormat("E, dd MMM yyyy k:m:s 'GMT'", Locale.US);
        /**
         * SimpleDateFormat keeps mutable parse state, so both formats are used only under the lock
         * on expiresFormat in the constructor.
         */
        private static DateFormat expiresFormatDash = new SimpleDateFormat("E, dd-MMM-yyyy k:m:s 'GMT'", Locale.US);
        static {
            expiresFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
            expiresFormatDash.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        }

        /**
         * Splits on ';' and takes name and value around the first '=' of the first part, so
         * "a=b=c; path=/x" gives name "a", value "b=c", path "/x". Attributes without '=' and
         * unknown keys are skipped, and the path defaults to "/".
         */
        public Cookie( URI uri, String raw ) {
            String nameValue[] = raw.split( ";" );
            String nameValueMain = nameValue[0].trim();

            this.uri = uri;
            name = nameValueMain.substring( 0, nameValueMain.indexOf( '=' ) );
            value = nameValueMain.substring( nameValueMain.indexOf( '=' ) + 1 );
            path = "/";
            for( int i = 1; i < nameValue.length; i++ ) {
                String current = nameValue[i].trim();
                int equalsIndex = current.indexOf( '=' );

                if( equalsIndex == -1 ) {
                    continue;
                }

                String key = current.substring( 0, equalsIndex );
                String value = current.substring( equalsIndex + 1 );

                if( key.equalsIgnoreCase( "domain" ) ) {
                    // only the host itself or its parent domain is accepted
                    String uriHost = uri.getHost();
                    if( !uriHost.equals( value ) ) {
                        if( !value.startsWith( "." ) ) {
                            value = '.' + value;
                        }
                        if( !uriHost.substring( uriHost.indexOf( '.' ) ).equals( value ) ) {
                            throw new IllegalArgumentException( "Trying to set foreign cookie" );
                        }
                    }
                }
                else if( key.equalsIgnoreCase( "path" ) ) {
                    path = value;
                }
                else if( key.equalsIgnoreCase( "expires" ) ) {
                    synchronized( expiresFormat ) {
                        try {
                            // The space format is tried first and the dash format only if it
                            // fails; a date in neither format rejects the whole cookie.
                            expires = expiresFormat.parse( value );
                        }
                        catch( ParseException exb ) {
                            try {
                                expires = expiresFormatDash.parse( value );
                            }
                            catch( ParseException exars ) {
                                throw new IllegalArgumentException( "Bad date format in header: " + value );
                            }
                        }
                    }
                }
            }
        }

        /**
         * @return true if has Expired, so need to delete it.
         */
        public boolean hasExpired() {
            // Without an expires attribute a cookie never expires here and stays until removed by
            // put or clear.
            if( expires == null ) {
                return false;
            }
            Date currentTime = new Date();
            return currentTime.after( expires );
        }

        public String getName() {
            return name;
        }

        public URI getURI() {
            return uri;
        }

        public String getPath() {
            return path;
        }

        /**
         * Whether the cookie should be sent or not in a HTTP request according to the settings of this cookie.
         *
         * @param uri
         *           The URI to check against.
         * @return true If this cookie should be included in the HTTP request, false otherwise.
         */
        public boolean matches( URI uri ) {
            if( hasExpired() ) {
                return false;
            }

            // Host match
            String host = uri.getHost();
            // A URI without a host, such as file:, matches only a cookie whose own URI also has no
            // host.
            if( host == null ){
                // some protocol (e.g. file:) without host
                if( this.uri.getHost() != null ){
                    return false; // Cookie has host
                }
            } else if( !host.equals( this.uri.getHost() ) ){
                return false; // Host not match
            }

            // Port match
            if( effectivePort(this.uri) != effectivePort(uri) ){
                return false;
            }
            // Path match
            String path = uri.getPath();
            if( path == null ) {
                path = "/";
            }
            // This is a plain prefix test, so path "/app" matches "/app/x" and also
            // "/application".
            return path.startsWith( this.path );
        }

        /**
         * @param uri
         * @return the port. If there is no port in the uri return standard ports.
         */
        private int effectivePort(URI uri) {
            // -1 means no explicit port; https becomes 443 and http 80, other schemes stay -1, so
            // two hostless file URIs compare equal.
            int port = uri.getPort();
            if( port == -1 ) {
                if( "https".equalsIgnoreCase( uri.getScheme() ) ) {
                    port = 443;
                } else if( "http".equalsIgnoreCase( uri.getScheme() ) ) {
                    port = 80;
                }
            }
            return port;
        }


        @Override
        public String toString() {
            // Only name and value are written, and the same text serves as the Cookie header part
            // and as the duplicate key in get.
            StringBuilder buffer = new StringBuilder( name );
            buffer.append( "=" );
            buffer.append( value );
            return buffer.toString();
        }
    }
}
