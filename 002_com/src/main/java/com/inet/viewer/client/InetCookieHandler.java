package com.inet.viewer.client;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Cookie store for the viewer's HTTP connections; all access to the cookie list is synchronized on
 * the list itself.
 */
public class InetCookieHandler extends CookieHandler
{
    private List<Cookie2> cookies = new LinkedList<Cookie2>();

    /**
     * Creates the handler and runs parsing, get and put once with a dummy URI.
     */
    public InetCookieHandler()
    {
        // Exercises parsing, get and put once at construction; any failure is only printed, so
        // construction never throws.
        try
        {
            URI uri = new URI("http://localhost/");
            Map<String, List<String>> map = new HashMap<String, List<String>>();
            new Cookie2(uri, "a=b;path=b").toString();
            get(uri, map);
            put(uri, map);
        }
        catch (Exception e)
        {
            ViewerUtils.printStackTrace(e);
        }
    }

    /**
     * @see java.net.CookieHandler#put(java.net.URI, java.util.Map)
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException
    {
        // Stays null when no Set-Cookie entry is present, in which case nothing is added.
        List<String> cookieList = null;
        // A null header map does not add cookies: it drops the first stored cookie whose host and
        // scheme equal those of the URI, and only that one.
        if (responseHeaders != null)
        {
            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet())
            {
                // Header names are matched case-insensitively, and only the first Set-Cookie entry
                // is used.
                if ("Set-Cookie".equalsIgnoreCase(entry.getKey()))
                {
                    cookieList = entry.getValue();
                    break;
                }
            }
        }
        else
        {
            synchronized (cookies)
            {
                for (Iterator<Cookie2> it = cookies.iterator(); it.hasNext();)
                {
                    Cookie2 cookie = it.next();
                    if (uri.getHost().equals(cookie.getURI().getHost()) && uri.getScheme().equals(cookie.getURI().getScheme()))
                    { // Same host with same protocol
                        it.remove();
                        break;
                    }
                }
            }
        }

        if (cookieList != null)
        {
            synchronized (cookies)
            {
                for (String header : cookieList)
                {
                    // Parsing may throw IllegalArgumentException for a foreign domain or bad date;
                    // cookies already added from the same list stay stored.
                    Cookie2 cookie = new Cookie2(uri, header);
                    for (Iterator<Cookie2> it = cookies.iterator(); it.hasNext();)
                    {
                        Cookie2 cookie2 = it.next();
                        // A cookie replaces an earlier one only when both the URI and the name are
                        // equal, so the same name from different URIs is kept twice.
                        if (cookie.getURI().equals(cookie2.getURI()) && cookie.getName().equals(cookie2.getName()))
                        {
                            it.remove();
                            break;
                        }
                    }
                    cookies.add(cookie);
                }
            }
        }
    }

    /**
     * @see java.net.CookieHandler#get(java.net.URI, java.util.Map)
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        synchronized (cookies)
        {
            // Expired cookies are removed here while the list is walked, so the store shrinks only
            // as requests are made.
            for (Iterator<Cookie2> it = cookies.iterator(); it.hasNext();)
            {
                Cookie2 cookie = it.next();
                if (cookie == null)
                {
                    continue;
                }
                if (cookie.isExpired())
                {
                    it.remove();
                }
                else if (cookie.matches(uri))
                {
                    // Matching cookies are joined with "; ", e.g. "a=b; c=d", into one Cookie
                    // header value.
                    if (sb.length() > 0)
                    {
                        sb.append("; ");
                    }
                    sb.append(cookie.toString());
                }
            }
        }

        // Copies the request headers, so a null map throws NullPointerException; the result is
        // read-only.
        Map<String, List<String>> headers = new HashMap<String, List<String>>(requestHeaders);
        // With no matching cookie the copy is returned without a Cookie entry.
        if (sb.length() > 0)
        {
            headers.put("Cookie", Collections.singletonList(sb.toString()));
        }
        return Collections.unmodifiableMap(headers);
    }

    /**
     * This class represents a HTTP cookie
     *
     */
    private static class Cookie2
    {
        private String  name;               // NAME=VALUE
        private String  value;
        private URI     uri;                // URI this cookie refers to
        private Date    expires;            // Date when this cookie expires
        private String  path;               // path that needs to match the request
        private static DateFormat dateFormat     = new SimpleDateFormat("E, dd MMM yyyy k:m:s 'GMT'", Locale.US);
        private static DateFormat dateFormatDash = new SimpleDateFormat("E, dd-MMM-yyyy k:m:s 'GMT'", Locale.US);
        static {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dateFormatDash.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        /**
         * Parses a cookie from a Set-Cookie header value.
         * 
         * @param uri the URI the cookie was received from
         * @param header the header value
         */
        public Cookie2(URI uri, String header)
        {
            // Only the first part holds NAME=VALUE; without '=' substring throws
            // StringIndexOutOfBoundsException. For "a=b=c", the name is "a" and the value is
            // "b=c".
            String[] parts = header.split(";");
            String nameValue = parts[0].trim();
            this.uri = uri;
            name = nameValue.substring(0, nameValue.indexOf('='));
            value = nameValue.substring(nameValue.indexOf('=') + 1);
            // Path defaults to "/", so a cookie without a path attribute matches every request
            // path.
            path = "/";
            for (int i = 1; i < parts.length; i++)
            {
                String entry = parts[i].trim();
                int pos = entry.indexOf('=');
                // Attributes without '=', such as "secure" or "HttpOnly", are ignored.
                if (pos == -1)
                {
                    continue;
                }
                String headerName = entry.substring(0, pos);
                String headerValue = entry.substring(pos+1);
                if (headerName.equalsIgnoreCase( "domain" ))
                {
                    String host = uri.getHost();
                    if (!host.equals(headerValue) && !host.substring(host.indexOf('.')).equals(headerValue.startsWith(".") ? headerValue : "."+headerValue))
                        throw new IllegalArgumentException("Trying to set foreign cookie");
                }
                else if (headerName.equalsIgnoreCase( "path" ))
                {
                    path = headerValue;
                }
                else if (headerName.equalsIgnoreCase( "expires" ))
                {
                    try
                    {
                        // Tries "Wed, 09 Jun 2021 10:18:14 GMT" first, then the dashed form
                        // "09-Jun-2021". The shared static formats are not thread-safe, but
                        // callers parse while holding the list lock.
                        expires = dateFormat.parse(headerValue);
                    }
                    catch (ParseException e)
                    {
                        try
                        {
                            expires = dateFormatDash.parse(headerValue);
                        }
                        catch (ParseException pe)
                        {
                            throw new IllegalArgumentException("Bad date format in header: " + headerValue);
                        }
                    }
                }
            }
        }

        /**
         * Checks if the given cookie is expired at the current time
         *
         * @return true if the cookie is expired, false otherwise
         */
        public boolean isExpired()
        {
            if (expires == null)
            {
                return false;
            }
            // A cookie without expires never expires here.
            return new Date().after(expires);
        }

        /**
         * Gets the name of this cookie
         *
         * @return The name of the cookie
         */
        public String getName()
        {
            return name;
        }

        /**
         * Gets the URI of this cookie
         *
         * @return The URI of the cookie
         */
        public URI getURI()
        {
            return uri;
        }

        /**
         * Decides whether this Cookie should be sent to the given URI or not
         *
         * @param requestUri
         *            The URI to check against
         * @return true if the cookie should be sent, false otherwise
         */
        public boolean matches(URI requestUri)
        {
            if (isExpired())
            {
                return false;
            }

            String requestHost = requestUri.getHost();
            // A host-less request only matches a cookie whose URI is also host-less.
            if (requestHost == null)
            {
                if (this.uri.getHost() != null)
                {
                    return false;
                }
            }
            else if (!requestHost.equals(this.uri.getHost()))
            {
                return false;
            }

            int p1 = effectivePort(this.uri);
            int p2 = effectivePort(requestUri);
            if (p1 != p2)
            {
                return false;
            }

            String requestPath = requestUri.getPath();
            if (requestPath == null)
            {
                requestPath = "/";
            }
            // This is a plain prefix test, so path "/a" also matches "/ab".
            if (!requestPath.startsWith(path))
            {
                return false;
            }

            return true;
        }

        /**
         * Helper method to get a "effective port" from an URI. If there is a port explicitly named it will return that otherwise it will return the default port for
         * that URI's scheme
         * 
         * @param installedUri
         *            The URI to process
         * @return a port number that is either explicitly defined or the default one.
         */
        private int effectivePort(URI installedUri)
        {
            int port = installedUri.getPort();
            // Schemes other than http and https keep -1, which only equals another -1.
            if (port == -1)
            {
                if ("https".equalsIgnoreCase(installedUri.getScheme()))
                {
                    port = 443;
                }
                else if ("http".equalsIgnoreCase(installedUri.getScheme()))
                {
                    port = 80;
                }
            }
            return port;
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder(name);
            sb.append("=");
            sb.append(value);
            return sb.toString();
        }
    }
}
