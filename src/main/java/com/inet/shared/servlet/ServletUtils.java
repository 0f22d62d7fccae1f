package com.inet.shared.servlet;

import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.angular.JakartaServletBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for servlets: the servlet context of the web application, static content and redirects.
 */
public class ServletUtils
{
    /**
     * The names under which the web.xml can give the configuration; they are handed on as system properties, which the
     * configuration manager reads.
     */
    private static final String[] CONFIG_PARAMETERS = { "clearreports.config", "clearreports.configfile" };

    private static ServletContext servletContext;

    private ServletUtils()
    {
    }

    /**
     * Set the servlet context of the web application.
     *
     * @param context the context
     */
    public static void setServletContext( @Nullable ServletContext context )
    {
        servletContext = context;
    }

    /**
     * @return the servlet context or null if not running in a servlet container
     */
    @Nullable
    public static ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Take the configuration parameters of the web.xml. A system property of the same name is not overwritten.
     *
     * @param config the servlet configuration
     */
    public static void loadConfigurationFromWebXml( @Nonnull ServletConfig config )
    {
        ServletContext context = config.getServletContext();
        for( String name : CONFIG_PARAMETERS )
        {
            String value = config.getInitParameter( name );
            if( value == null && context != null )
            {
                value = context.getInitParameter( name );
            }
            try
            {
                if( value != null && !value.isEmpty() && System.getProperty( name ) == null )
                {
                    System.setProperty( name, value );
                }
            }
            catch( SecurityException ex )
            {
                // in a restricted context the system properties can not be changed
            }
        }
    }

    /**
     * Answer with a 404 page for the requested path. The path is HTML encoded.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if writing fails
     */
    public static void sendFileNotExist( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException
    {
        String path = encodeHTML( request.getPathInfo() == null ? request.getRequestURI() : request.getPathInfo() );
        String page = "<html><head><title>File not found: " + path + "</title></head>\n<body><h1>404 File not found: " + path + "</h1></body></html>";
        try
        {
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            response.setContentType( "text/html;charset=UTF-8" );
        }
        catch( IllegalStateException e )
        {
            // the response is already committed, the page is written anyway
        }
        response.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String encodeHTML( String text )
    {
        if( text == null )
        {
            return "";
        }
        StringBuilder sb = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                default:
                    sb.append( ch );
            }
        }
        return sb.toString();
    }

    /**
     * Get the mime type of a file name from its extension.
     *
     * @param fileName the file name
     * @return the mime type or null if unknown
     */
    @Nullable
    public static String getMimeType( @Nonnull String fileName )
    {
        String mime = null;
        if( servletContext != null )
        {
            mime = servletContext.getMimeType( fileName );
        }
        if( mime == null )
        {
            mime = URLConnection.getFileNameMap().getContentTypeFor( fileName );
        }
        if( mime == null )
        {
            String lower = fileName.toLowerCase();
            if( lower.endsWith( ".js" ) )
            {
                mime = "application/javascript";
            }
            else if( lower.endsWith( ".css" ) )
            {
                mime = "text/css";
            }
            else if( lower.endsWith( ".json" ) )
            {
                mime = "application/json";
            }
            else if( lower.endsWith( ".svg" ) )
            {
                mime = "image/svg+xml";
            }
            else if( lower.endsWith( ".ico" ) )
            {
                mime = "image/x-icon";
            }
            else if( lower.endsWith( ".icns" ) )
            {
                mime = "image/icns";
            }
        }
        return mime;
    }

    /**
     * Send a static resource. The content type comes from the file name, a request with If-Modified-Since gets a 304 if the
     * resource has not changed.
     *
     * @param url the resource
     * @param request the request
     * @param response the response
     * @throws IOException if reading or writing fails
     */
    public static void sendStaticContent( @Nonnull URL url, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
        throws IOException
    {
        sendStaticContent( url.openConnection(), null, request, response );
    }

    /**
     * Send a static resource from an opened connection. The content type comes from the file name, a request with
     * If-Modified-Since gets a 304 if the resource has not changed.
     *
     * @param connection the connection to the resource
     * @param servlet the servlet whose context knows the mime types, or null
     * @param request the request
     * @param response the response
     * @throws IOException if reading or writing fails
     */
    public static void sendStaticContent( @Nonnull URLConnection connection, @Nullable HttpServlet servlet, @Nonnull HttpServletRequest request,
                                          @Nonnull HttpServletResponse response )
        throws IOException
    {
        long lastModified = connection.getLastModified();
        if( lastModified > 0 && checkLastModified( request, response, lastModified ) )
        {
            return;
        }
        String path = connection.getURL().getPath();
        String mime = null;
        if( servlet != null && servlet.getServletConfig() != null )
        {
            mime = servlet.getServletContext().getMimeType( path );
        }
        if( mime == null )
        {
            mime = getMimeType( path );
        }
        if( mime != null )
        {
            response.setContentType( mime );
        }
        long length = connection.getContentLengthLong();
        if( length >= 0 )
        {
            response.setContentLengthLong( length );
        }
        try( InputStream in = connection.getInputStream() )
        {
            OutputStream out = response.getOutputStream();
            IOFunctions.copyData( in, out );
        }
    }

    /**
     * Send generated content. With a last modified time a request with a current If-Modified-Since gets a 304, with a
     * max age the client may cache the content that many seconds.
     *
     * @param mimeType the content type
     * @param lastModified the time of the content in milliseconds, 0 if unknown
     * @param maxAge the seconds the client may cache the content, 0 for no caching header
     * @param data the content
     * @param request the request
     * @param response the response
     * @param out the stream of the response to write to
     * @throws IOException if reading or writing fails
     */
    public static void sendStaticContent( @Nonnull String mimeType, long lastModified, long maxAge, @Nonnull InputStream data,
                                          @Nonnull jakarta.servlet.http.HttpServletRequest request,
                                          @Nonnull jakarta.servlet.http.HttpServletResponse response, @Nonnull OutputStream out )
        throws IOException
    {
        if( lastModified > 0 && checkLastModified( JakartaServletBridge.unwrap( request ), JakartaServletBridge.unwrap( response ), lastModified ) )
        {
            return;
        }
        if( maxAge > 0 )
        {
            response.setHeader( "Cache-Control", "max-age=" + maxAge );
        }
        response.setContentType( mimeType );
        IOFunctions.copyData( data, out );
    }

    /**
     * Check whether the client has the current version of a resource. If the If-Modified-Since header of the request is not
     * older than the given time, the status 304 is set and true returned. Otherwise the Last-Modified header is set.
     *
     * @param request the request
     * @param response the response
     * @param lastModified the time of the last change of the resource in milliseconds
     * @return true if the client copy is current and no content must be sent
     */
    public static boolean checkLastModified( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, long lastModified )
    {
        long since = -1;
        try
        {
            since = request.getDateHeader( "If-Modified-Since" );
        }
        catch( IllegalArgumentException e )
        {
            // invalid date, send the content
        }
        // HTTP dates have a precision of seconds
        if( since >= 0 && lastModified / 1000 <= since / 1000 )
        {
            response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
            return true;
        }
        response.setDateHeader( "Last-Modified", lastModified );
        return false;
    }

    /**
     * Get the page of the request to return to it after a login. Only a GET request can be repeated.
     *
     * @param request the request
     * @return the path with query of the request or null
     */
    @Nullable
    public static String getRequestPage( @Nonnull HttpServletRequest request )
    {
        if( !"GET".equalsIgnoreCase( request.getMethod() ) )
        {
            return null;
        }
        String page = ProxyHttpServletRequest.wrapRequestIfNeeded( request ).getRequestURI();
        String query = request.getQueryString();
        if( query != null && !query.isEmpty() )
        {
            page += '?' + query;
        }
        return page;
    }

    /**
     * Create the absolute URL for a redirect to a page of this server. A page that names another server is refused, so a
     * request can not redirect the client to a foreign site.
     *
     * @param request the request
     * @param page the path of the page on this server, starting with a slash
     * @return the absolute URL
     * @throws IllegalArgumentException if the page is not a path on this server
     */
    @Nonnull
    public static String createRedirectURL( @Nonnull HttpServletRequest request, @Nonnull String page )
    {
        if( !page.startsWith( "/" ) || page.startsWith( "//" ) || page.startsWith( "/\\" ) || page.indexOf( '\r' ) >= 0 || page.indexOf( '\n' ) >= 0 )
        {
            throw new IllegalArgumentException( "Invalid redirect: " + page );
        }
        return ProxyHttpServletRequest.getHttpServerPort( request ).append( page ).toString();
    }

    /**
     * Create the absolute URL for a redirect to a page of this server for a request of the jakarta servlet API.
     *
     * @param request the jakarta view of a request of the web container
     * @param page the path of the page on this server, starting with a slash
     * @return the absolute URL
     * @throws IllegalArgumentException if the page is not a path on this server
     * @see #createRedirectURL(HttpServletRequest, String)
     */
    @Nonnull
    public static String createRedirectURL( @Nonnull jakarta.servlet.http.HttpServletRequest request, @Nonnull String page )
    {
        return createRedirectURL( JakartaServletBridge.unwrap( request ), page );
    }

    /**
     * Set the Content-Disposition header of a response, so that the browser saves the content as a file of the given name
     * or shows it. The name is sent as plain ASCII and also in UTF-8 (RFC 6266), so that names with other characters stay
     * readable.
     *
     * @param response the response
     * @param fileName the name of the file, without path
     * @param inline true to show the content in the browser, false to save it as a file
     */
    public static void setContentDisposition( @Nonnull jakarta.servlet.http.HttpServletResponse response, @Nonnull String fileName, boolean inline )
    {
        StringBuilder ascii = new StringBuilder( fileName.length() );
        for( int i = 0; i < fileName.length(); i++ )
        {
            char ch = fileName.charAt( i );
            if( ch < 0x20 || ch >= 0x7F || ch == '"' || ch == '\\' || ch == '/' || ch == ';' )
            {
                ascii.append( '_' );
            }
            else
            {
                ascii.append( ch );
            }
        }
        String encoded = URLEncoder.encode( fileName, StandardCharsets.UTF_8 ).replace( "+", "%20" );
        response.setHeader( "Content-Disposition", (inline ? "inline" : "attachment") + "; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded );
    }
}
