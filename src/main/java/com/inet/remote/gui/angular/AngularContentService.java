package com.inet.remote.gui.angular;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Serves the pages and the static content of the web modules.
 * <p>
 * A page is an HTML template with tokens: a <code>$</code> followed by upper case letters, digits and underscores, for
 * example <code>$TITLE</code>. These tokens are filled for every page:
 * <ul>
 * <li><code>$TITLE</code>, <code>$DESCRIPTION</code>: name and description of the {@link ModuleMetaData}, HTML encoded</li>
 * <li><code>$BASEPATH</code>: the URL path of the module with a trailing slash, for a <code>&lt;base href&gt;</code></li>
 * <li><code>$CONTEXTPATH</code>: the context path of the application</li>
 * <li><code>$LANG</code>: the language of the client</li>
 * <li><code>$HTML5MODE</code>: "true" if the client routes with plain paths, else "false"</li>
 * <li><code>$SCRIPTS</code>: the script elements of the module's scripts</li>
 * <li><code>$PWA</code>: the web app manifest link and the service worker registration, if the module is a progressive
 * web app</li>
 * </ul>
 * The caller's replacement map adds further tokens (key without the <code>$</code>) and can override these.
 */
@InternalApi
public class AngularContentService
{
    private AngularContentService()
    {
    }

    /**
     * Sends the page of a module.
     *
     * @param request the request of the client
     * @param response the response
     * @param replacements further tokens of the template, can be null
     * @param metaData the description of the page
     * @throws IOException if the template can't be read or the response can't be written
     */
    public static void serveTemplate( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nullable Map<String, String> replacements, @Nonnull ModuleMetaData metaData ) throws IOException
    {
        URL template = metaData.getInnerContentResource();
        if( template == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        byte[] page;
        try (InputStream in = createTemplate( request, replacements, template.openConnection(), metaData ))
        {
            page = IOFunctions.readBytes( in );
        }
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
        response.setContentLength( page.length );
        response.getOutputStream().write( page );
    }

    /**
     * Fills the tokens of a page template.
     *
     * @param request the request of the client
     * @param replacements further tokens, can be null
     * @param template the connection to the template
     * @param metaData the description of the page
     * @return the page, UTF-8 encoded
     * @throws IOException if the template can't be read
     */
    @Nonnull
    public static InputStream createTemplate( @Nonnull HttpServletRequest request, @Nullable Map<String, String> replacements,
                                              @Nonnull URLConnection template, @Nonnull ModuleMetaData metaData ) throws IOException
    {
        String html;
        try (InputStream in = template.getInputStream())
        {
            html = IOFunctions.readString( in, StandardCharsets.UTF_8 );
        }
        String basePath = request.getContextPath() + metaData.getPath() + '/';
        Map<String, String> tokens = new HashMap<>();
        tokens.put( "TITLE", encode( metaData.getName() ) );
        tokens.put( "DESCRIPTION", encode( metaData.getDescription() ) );
        tokens.put( "BASEPATH", encode( basePath ) );
        tokens.put( "CONTEXTPATH", encode( request.getContextPath() ) );
        Locale locale = ClientLocale.getThreadLocale();
        tokens.put( "LANG", locale == null ? "en" : locale.getLanguage() );
        tokens.put( "HTML5MODE", String.valueOf( metaData.isHtml5ModeURLS() ) );
        StringBuilder scripts = new StringBuilder();
        for( String jsPath : metaData.getJsPaths() )
        {
            scripts.append( "<script src=\"" ).append( encode( jsPath ) ).append( "\"></script>\n" );
        }
        tokens.put( "SCRIPTS", scripts.toString() );
        String pwa = "";
        if( metaData.isPWAEnabled() )
        {
            pwa = "<link rel=\"manifest\" href=\"" + encode( basePath + AngularApplicationServlet.MANIFEST ) + "\">\n"
                + "<script>var SHOW_PWA_PROMPT = " + metaData.isShowPwaPrompt() + ";\n"
                + "if( 'serviceWorker' in navigator ) { navigator.serviceWorker.register( '" + encode( request.getContextPath() )
                + "/pwa-service-worker.js' ); }</script>\n";
        }
        tokens.put( "PWA", pwa );
        if( replacements != null )
        {
            tokens.putAll( replacements );
        }
        return new ByteArrayInputStream( replaceTokens( html, tokens ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends a static resource.
     *
     * @param request the request of the client
     * @param response the response
     * @param url the resource; null sends "not found"
     * @param modulePath the path of the module; for an HTML resource it fills the token <code>$BASEPATH</code>
     * @param noCache true if the client must load the resource again on every use, false if it may keep it while it is not
     *            modified
     * @throws IOException if the resource can't be read or the response can't be written
     */
    public static void serveStaticContent( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable URL url,
                                           @Nullable String modulePath, boolean noCache ) throws IOException
    {
        serveStaticContent( request, response, url, null, modulePath, noCache );
    }

    /**
     * Sends a static resource; in an HTML resource the tokens are replaced.
     *
     * @param request the request of the client
     * @param response the response
     * @param url the resource; null sends "not found"
     * @param replacements the tokens of an HTML resource (key without the <code>$</code>), can be null
     * @param modulePath the path of the module; for an HTML resource it fills the token <code>$BASEPATH</code>
     * @param noCache true if the client must load the resource again on every use, false if it may keep it while it is not
     *            modified
     * @throws IOException if the resource can't be read or the response can't be written
     */
    public static void serveStaticContent( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable URL url,
                                           @Nullable Map<String, String> replacements, @Nullable String modulePath, boolean noCache )
                                                   throws IOException
    {
        if( url == null )
        {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        URLConnection connection = url.openConnection();
        long lastModified = connection.getLastModified();
        String mimeType = MimeTypes.getMimeType( url.getPath() );
        InputStream in = connection.getInputStream();
        if( mimeType.startsWith( "text/html" ) && (replacements != null || (modulePath != null && !modulePath.isEmpty())) )
        {
            Map<String, String> tokens = new HashMap<>();
            if( modulePath != null )
            {
                tokens.put( "BASEPATH", encode( request.getContextPath() + modulePath + '/' ) );
            }
            if( replacements != null )
            {
                tokens.putAll( replacements );
            }
            String html;
            try
            {
                html = IOFunctions.readString( in, StandardCharsets.UTF_8 );
            }
            finally
            {
                in.close();
            }
            in = new ByteArrayInputStream( replaceTokens( html, tokens ).getBytes( StandardCharsets.UTF_8 ) );
        }
        serveStaticContent( request, response, in, lastModified, mimeType, noCache );
    }

    /**
     * Sends content. The stream is closed.
     *
     * @param request the request of the client
     * @param response the response
     * @param in the content
     * @param lastModified the time of the last modification in milliseconds, 0 if unknown
     * @param mimeType the mime type of the content
     * @param noCache true if the client must load the content again on every use, false if it may keep it while it is not
     *            modified
     * @throws IOException if the content can't be read or the response can't be written
     */
    public static void serveStaticContent( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull InputStream in,
                                           long lastModified, @Nullable String mimeType, boolean noCache ) throws IOException
    {
        try
        {
            if( noCache )
            {
                response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
            }
            else
            {
                response.setHeader( "Cache-Control", "private, max-age=0, must-revalidate" );
                if( lastModified > 0 )
                {
                    long since = -1;
                    try
                    {
                        since = request.getDateHeader( "If-Modified-Since" );
                    }
                    catch( IllegalArgumentException e )
                    {
                        // an unreadable date sends the content
                    }
                    // the header has a precision of seconds
                    if( since >= 0 && lastModified / 1000 <= since / 1000 )
                    {
                        response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                        return;
                    }
                    response.setDateHeader( "Last-Modified", lastModified );
                }
            }
            response.setContentType( mimeType != null ? mimeType : MimeTypes.UNKNOWN );
            OutputStream out = response.getOutputStream();
            IOFunctions.copyData( in, out );
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Sends an error page for a request on a module.
     *
     * @param request the request of the client
     * @param response the response
     * @param pathInfo the requested path below the module
     * @param modulePath the path of the module
     * @param replacements not used by the plain error page, can be null
     * @param error the error
     * @throws IOException if the response can't be written
     */
    public static void handleError( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable String pathInfo,
                                    @Nullable String modulePath, @Nullable Map<String, String> replacements, @Nonnull Throwable error )
                                                    throws IOException
    {
        int status = statusOf( error );
        if( status == HttpServletResponse.SC_INTERNAL_SERVER_ERROR )
        {
            AngularApplicationServlet.LOGGER.error( error );
        }
        else if( AngularApplicationServlet.LOGGER.isDebug() )
        {
            AngularApplicationServlet.LOGGER.debug( modulePath + '/' + (pathInfo == null ? "" : pathInfo) + ": " + error );
        }
        if( response.isCommitted() )
        {
            return;
        }
        response.resetBuffer();
        response.setStatus( status );
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Error " + status + "</title></head>\n<body><h1>Error "
            + status + "</h1>\n<p>" + encode( message ) + "</p></body></html>\n";
        response.getOutputStream().write( html.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * The HTTP status for an error: 403 if access is denied, 400 for a message to the client, else 500.
     *
     * @param error the error
     * @return the status
     */
    static int statusOf( @Nonnull Throwable error )
    {
        if( error instanceof AccessDeniedException )
        {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        if( error instanceof ClientMessageException )
        {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Replaces the tokens in a text: every <code>$</code> followed by the longest run of upper case letters, digits and
     * underscores that is a key of the map. Unknown tokens stay.
     *
     * @param text the text
     * @param tokens the values by token name
     * @return the text with the values
     */
    @Nonnull
    static String replaceTokens( @Nonnull String text, @Nonnull Map<String, String> tokens )
    {
        StringBuilder result = new StringBuilder( text.length() + 256 );
        int length = text.length();
        int i = 0;
        while( i < length )
        {
            char c = text.charAt( i );
            if( c == '$' )
            {
                int end = i + 1;
                while( end < length && isTokenChar( text.charAt( end ) ) )
                {
                    end++;
                }
                // longest known token first, so that $REPORT_URL is not read as $REPORT
                int stop = end;
                String value = null;
                while( stop > i + 1 && (value = tokens.get( text.substring( i + 1, stop ) )) == null )
                {
                    stop--;
                }
                if( value != null )
                {
                    result.append( value );
                    i = stop;
                    continue;
                }
            }
            result.append( c );
            i++;
        }
        return result.toString();
    }

    /**
     * Whether a character can be part of a token name.
     *
     * @param c the character
     * @return true for A-Z, 0-9 and _
     */
    private static boolean isTokenChar( char c )
    {
        return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
    }

    /**
     * HTML encodes a text.
     *
     * @param text the text, can be null
     * @return the encoded text, empty for null
     */
    @Nonnull
    private static String encode( @Nullable String text )
    {
        return text == null ? "" : StringFunctions.getHTMLEncoded( text );
    }
}
