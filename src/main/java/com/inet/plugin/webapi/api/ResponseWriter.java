package com.inet.plugin.webapi.api;

import com.inet.lib.json.Json;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes the answers of the web API handlers.
 */
public class ResponseWriter
{
    private ResponseWriter()
    {
        // static helpers only
    }

    /**
     * Sends the JSON form of an object.
     *
     * @param response the response
     * @param data the object, null sends the JSON value null
     * @throws IOException if writing fails
     */
    public static void json( @Nonnull HttpServletResponse response, @Nullable Object data ) throws IOException
    {
        response.setContentType( "application/json; charset=utf-8" );
        new Json().toJson( data, response.getOutputStream() );
    }

    /**
     * Sends an HTML page.
     *
     * @param response the response
     * @param html the page
     * @throws IOException if writing fails
     */
    public static void html( @Nonnull HttpServletResponse response, @Nonnull String html ) throws IOException
    {
        response.setContentType( "text/html; charset=utf-8" );
        response.getOutputStream().write( html.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sets the status "404 Not Found". Nothing is written, so a handler can still send a message, for example with a
     * ClientMessageException that the web API sends with this status.
     *
     * @param response the response
     */
    public static void notFound( @Nonnull HttpServletResponse response )
    {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
    }

    /**
     * Sets the status "403 Forbidden". Nothing is written, see {@link #notFound(HttpServletResponse)}.
     *
     * @param response the response
     */
    public static void forbidden( @Nonnull HttpServletResponse response )
    {
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
    }
}
