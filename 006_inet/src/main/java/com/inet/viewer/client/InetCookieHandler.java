/*
 * Keeps an in-memory cookie list for each handler and connects it to the JDK's CookieHandler hook.
 * put parses the first Set-Cookie header list of a response into Cookie objects, replacing any
 * stored entry with the same name, path, host, scheme and port. get joins the unexpired cookies
 * that match a request URI into a single Cookie header. Handlers are seeded either from the static
 * list set by setInitialCookie, which the public constructor copies, or from a cookie string
 * through create. Every read and write of a handler's list synchronizes on that list, and Cookie
 * does the header parsing and the host, port and path matching.
 */
package com.inet.viewer.client;

import com.inet.annotations.InternalApi;
import com.inet.viewer.ViewerUtils;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@InternalApi
public class InetCookieHandler extends CookieHandler
{

    /**
     * Exercises the cookie classes once when this class is initialized
     */
    static
    {
        try
        {
            // initialCookies is still null at this point, so the handler built here starts empty:
            // get adds no Cookie header, and put finds no Set-Cookie entry in the empty map and
            // changes nothing.
            URI uri = new URI( "http://localhost/" );
            HashMap<String, List<String>> map = new HashMap<String, List<String>>();
            new Cookie( uri, "a=b;path=b" ).toString();
            InetCookieHandler handler = new InetCookieHandler();

            handler.get( uri, map );

            handler.put( uri, map );
        }
        catch( Exception e )
        {
            ViewerUtils.printStackTrace( e );
        }
    }

    /**
     * Seed list for handlers built with the no-argument constructor; it is null until
     * setInitialCookie runs and is read at construction, so only handlers created afterwards see
     * it.
     */
    private static List<Cookie> initialCookies;

    /**
     * Cookies held by this handler in insertion order, which also sets their order in the header
     * built by get; the list doubles as the lock object.
     */
    private List<Cookie> cookies = new LinkedList<Cookie>();

    /**
     * Default cookie handler
     */
    public InetCookieHandler()
    {
        this( initialCookies );
    }

    /**
     * The given cookies are added to this handler's own LinkedList, so later changes to one list
     * do not alter the other, though the Cookie objects themselves are shared.
     */
    private InetCookieHandler( @Nullable List<Cookie> initial )
    {
        if( initial != null )
        {
            cookies.addAll( initial );
        }
    }

    /**
     * Create new cookie handler
     *
     * @param url for url
     * @param cookies http header
     * @return cookie handler
     */
    @Nonnull
    public static InetCookieHandler create( @Nonnull URL url, String cookies )
    {
        // If the URL cannot be turned into a URI, the error is logged and list stays null, which
        // yields a handler with no cookies.
        ArrayList<Cookie> list = null;
        try
        {
            list = parseCookies( url.toURI(), cookies );
        }
        catch( URISyntaxException e )
        {
            ViewerUtils.error( "Invalid url: " + url + '\n' + e );
        }
        return new InetCookieHandler( list );
    }

    public static void setInitialCookie( URI uri, String cookies )
    {
        // Replaces the seed list for handlers constructed later; handlers that already exist keep
        // their own copies.
        initialCookies = parseCookies( uri, cookies );
    }

    @Nonnull
    private static ArrayList<Cookie> parseCookies( URI uri, String cookies )
    {
        ArrayList<Cookie> list = new ArrayList<Cookie>();
        if( cookies != null )
        {
            // Each ';' piece becomes its own cookie for uri with path '/', e.g. "a=1; b=2" yields
            // cookies a and b.
            String[] temp = cookies.split( ";" );
            for( String e : temp )
            {
                e = e.trim();
                try
                {
                    // A piece without '=' makes Cookie throw from substring; that exception is
                    // logged and the piece skipped, so one bad entry does not drop the others.
                    list.add( new Cookie( uri, e ) );
                }
                catch( RuntimeException exc )
                {
                    ViewerUtils.error( "Invalid cookie\n" + exc );
                }
            }
        }
        return list;
    }

    /**
     * Remove all cookies
     */
    public void clear()
    {
        synchronized( cookies )
        {
            cookies.clear();
        }

    }

    /**
     * Receive response header and put response cookies into cookie handler
     * 
     * @param uri for url
     * @param responseHeaders http header
     */
    @Override
    public void put( URI uri, Map<String,List<String>> responseHeaders ) throws IOException
    {
        // Only the first header whose key equals Set-Cookie ignoring case is used; its value list
        // may hold several cookie lines.
        List<String> headerCookies = null;
        if( responseHeaders != null )
        {
            for( Entry<String, List<String>> entry : responseHeaders.entrySet() )
            {
                if( "Set-Cookie".equalsIgnoreCase( entry.getKey() ) )
                {
                    headerCookies = entry.getValue();
                    break;
                }
            }
        }
        else
        {
            // With no response headers at all, the first stored cookie with the same host and
            // scheme as uri is removed.
            synchronized( cookies )
            {
                for( Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext(); )
                {
                    Cookie cookie = iterator.next();
                    if( uri.getHost().equals( cookie.getUri().getHost() )
                        && uri.getScheme().equals( cookie.getUri().getScheme() ) )
                    {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        if( headerCookies != null )
        {
            synchronized( cookies )
            {
                for( String header : headerCookies )
                {
                    Cookie e = null;
                    try
                    {
                        // Lines the constructor rejects, such as a domain attribute outside the
                        // host's domain or an expires date neither format can parse, are logged
                        // and skipped.
                        e = new Cookie( uri, header );
                    }
                    catch( RuntimeException exc )
                    {
                        ViewerUtils.error( "Invalid cookie\n" + exc );
                    }
                    if( e == null )
                    {
                        continue;
                    }
                    // A stored cookie equal in path, name, host, scheme and port is replaced, so
                    // setting a=1 and then a=2 for the same origin and path leaves a=2 in the
                    // list, not a=1.
                    for( Iterator<Cookie> iterator = cookies.iterator(); iterator.hasNext(); )
                    {
                        Cookie cookie = iterator.next();
                        if( e.getPath().equals( cookie.getPath() ) && e.getName().equals( cookie.getName() )
                            && e.getUri().getHost().equals( cookie.getUri().getHost() )
                            && ( e.getUri().getScheme().equals( cookie.getUri().getScheme() ) )
                            && ( e.getUri().getPort() == cookie.getUri().getPort() ) )
                        {
                            iterator.remove();
                            break;
                        }
                    }
                    // The new or replacing cookie goes to the end of the list.
                    cookies.add( e );
                }
            }
        }
    }

    /**
     * Extend http header by the cookies of this cookie handler
     * 
     * @param uri for url
     * @param requestHeaders original http header
     * @return http header
     */
    @Override
    public Map<String,List<String>> get( URI uri, Map<String,List<String>> requestHeaders ) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        synchronized( cookies )
        {
            // Holds the name=value strings already written, so an identical pair coming from
            // several stored cookies appears only once.
            Set<String> set = new HashSet<String>();

            Iterator<Cookie> itr = cookies.iterator();

            while( itr.hasNext() )
            {
                Cookie e = itr.next();
                if( e == null )
                {
                    continue;
                }
                // Building the header also removes expired cookies from the list.
                if( e.isExpired() )
                {
                    itr.remove();
                    continue;
                }
                if( e.matches( uri ) )
                {
                    String temp = e.toString();
                    if( !set.contains( temp ) )
                    {
                        // Pairs are joined with ';' and no space, e.g. a=1 and b=2 give "a=1;b=2".
                        if( sb.length() > 0 )
                        {
                            sb.append( ";" );
                        }
                        sb.append( temp );

                        set.add( temp );
                    }
                }
            }
        }

        // The caller's map is copied and the result returned read-only; when any cookie matches,
        // an existing Cookie entry is replaced rather than merged.
        Map<String,List<String>> newHeader = new HashMap<String,List<String>>( requestHeaders );

        if( sb.length() > 0 )
        {
            newHeader.put( "Cookie", Collections.singletonList( sb.toString() ) );
        }

        return Collections.unmodifiableMap( newHeader );
    }

    /**
     * A cookie
     */
    private static class Cookie
    {

        private String name;

        private String value;

        private URI uri;

        /**
         * Instant parsed from the expires attribute; null means no expiry, so isExpired returns
         * false.
         */
        private Date expires;

        /**
         * Prefix that a request path must start with; the default '/' matches every path that
         * begins with a slash.
         */
        private String path;

        /**
         * SimpleDateFormat keeps mutable parsing state, so both formats are only used inside a
         * block synchronized on rfc1123DateFormat.
         */
        private static DateFormat rfc1123DateFormat = new SimpleDateFormat( "E, dd MMM yyyy k:m:s 'GMT'", Locale.US );

        private static DateFormat oldDateFormat = new SimpleDateFormat( "E, dd-MMM-yyyy k:m:s 'GMT'", Locale.US );
        static {
            // Both formats parse in GMT, matching the literal 'GMT' in their patterns.
            rfc1123DateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
            oldDateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
        }

        public Cookie( URI uri, String header )
        {
            // The first ';' piece is name=value, split at the first '=', so "a=b=c" gives name a
            // and value b=c.
            String[] temp = header.split( ";" );
            String value = temp[0].trim();

            this.uri = uri;
            int j = value.indexOf( '=' );
            this.name = value.substring( 0, j );
            this.value = value.substring( j + 1 );
            this.path = "/";

            for( int i = 1; i < temp.length; i++ )
            {
                value = temp[i].trim();
                j = value.indexOf( '=' );
                // Attributes without '=', such as Secure or HttpOnly, are ignored.
                if( j == -1 )
                {
                    continue;
                }

                String key = value.substring( 0, j );
                value = value.substring( j + 1 );

                // domain is only checked and never stored; matching later compares against the
                // exact host of uri.
                if( key.equalsIgnoreCase( "domain" ) )
                {
                    String domain = uri.getHost();
                    if( domain.equals( value ) )
                    {
                        continue;
                    }
                    if( !value.startsWith( "." ) )
                    {
                        value = "." + value;
                    }
                    // The host from its first dot on must equal the dotted domain, e.g. host a.b.c
                    // accepts domain b.c or .b.c; any other value rejects the whole cookie.
                    if( !domain.substring( domain.indexOf( '.' ) ).equals( value ) )
                    {
                        throw new IllegalArgumentException( "Trying to set foreign cookie" );
                    }
                }
                else if( key.equalsIgnoreCase( "path" ) )
                {
                    this.path = value;
                }
                else if( key.equalsIgnoreCase( "expires" ) )
                {
                    // The space-separated form is tried first, then the dash-separated
                    // day-month-year form; if neither parses, the cookie is rejected.
                    synchronized( rfc1123DateFormat )
                    {
                        try
                        {
                            this.expires = rfc1123DateFormat.parse( value );
                        }
                        catch( ParseException e )
                        {
                            try
                            {
                                this.expires = oldDateFormat.parse( value );
                            }
                            catch( ParseException e1 )
                            {
                                throw new IllegalArgumentException( "Bad date format in header: " + value );
                            }
                        }
                    }
                }
            }
        }

        public boolean isExpired()
        {
            if( expires == null )
            {
                return false;
            }
            Date now = new Date();

            return now.after( expires );
        }

        public String getName()
        {
            return name;
        }

        public URI getUri()
        {
            return uri;
        }

        public String getPath()
        {
            return path;
        }

        public boolean matches( URI uri )
        {
            if( isExpired() )
            {
                return false;
            }
            String host = uri.getHost();
            if( host == null )
            {
                if( this.uri.getHost() != null )
                {
                    return false;
                }
            }
            else if( !host.equals( this.uri.getHost() ) )
            {
                return false;
            }
            if( effectivePort( this.uri ) != effectivePort( uri ) )
            {
                return false;
            }
            // The path test is a plain string prefix check, e.g. cookie path /app matches both
            // /app/x and /apple.
            String path = uri.getPath();
            if( path == null )
            {
                path = "/";
            }
            return path.startsWith( this.path );
        }

        /**
         * Falls back to 443 for https and 80 for http when the URI has no port; other schemes keep
         * -1, so two port-less URIs of such a scheme compare equal.
         */
        private int effectivePort( URI uri )
        {
            int effectivePort = uri.getPort();
            if( effectivePort == -1 )
            {
                if( "https".equalsIgnoreCase( uri.getScheme() ) )
                {
                    effectivePort = 443;
                }
                else
                {
                    if( "http".equalsIgnoreCase( uri.getScheme() ) )
                    {
                        effectivePort = 80;
                    }
                }
            }
            return effectivePort;
        }

        @Override
        public String toString()
        {
            // Only name=value is produced, which is the form a request header carries, and get
            // also uses this string to skip duplicates.
            StringBuilder sb = new StringBuilder( name );
            sb.append( "=" );
            sb.append( value );

            return sb.toString();
        }
    }

}
