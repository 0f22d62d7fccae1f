package com.inet.report.util;

import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.RuntimeUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper methods for the HTTP requests of the report servlets: error pages, the HTML viewer page and the prompt values
 * posted to it.
 */
public class WebUtils {

    /**
     * No instances.
     */
    private WebUtils() {
    }

    /**
     * Reads a 4 byte little endian integer as written by {@link RenderDataUtils#intToByteArray(int)}.
     *
     * @param data the data
     * @param pos the position of the first byte
     * @return the value, -1 if fewer than 4 bytes are left
     */
    public static int readHtmlInt( byte[] data, int pos ) {
        if( pos < 0 || pos + 4 > data.length ) {
            return -1;
        }
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
    }

    /**
     * Returns the parameters of a POST request, for example the prompt values that a form posts to the HTML viewer.
     *
     * @param request the request
     * @return the parameters or null if it is no POST request or it has no parameters
     */
    public static Properties getPostParameters( HttpServletRequest request ) {
        if( !"POST".equalsIgnoreCase( request.getMethod() ) ) {
            return null;
        }
        Properties params = ServletUtils.getAllParameters( request );
        return params.isEmpty() ? null : params;
    }

    /**
     * Creates the JavaScript value of the prompt parameters ("prompt0", "promptName", ...) as JSON object, terminated
     * with a semicolon.
     *
     * @param params the request parameters
     * @return the JSON object of the prompt parameters, ordered by name
     */
    public static String promptsToJson( Properties params ) {
        Map<String, String> prompts = new TreeMap<>();
        for( String name : params.stringPropertyNames() ) {
            if( name.regionMatches( true, 0, "prompt", 0, 6 ) ) {
                prompts.put( name, params.getProperty( name ) );
            }
        }
        StringBuilder json = new StringBuilder();
        new Json().toJson( prompts, json );
        return json.append( ';' ).toString();
    }

    /**
     * Writes the HTML viewer page. A client whose copy is current gets the status 304 without content.
     *
     * @param request the request
     * @param response the response
     * @param out the stream of the response
     * @param params the checked request properties
     * @throws IOException if the page can not be read or written
     */
    public static void writeHtmlPage( HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties params )
                    throws IOException {
        byte[] data = RenderDataUtils.getHtmlViewerData( request, response );
        if( data == null ) {
            // not modified
            return;
        }
        if( response != null ) {
            response.setContentType( "text/html; charset=UTF-8" );
            response.setContentLength( data.length );
        }
        out.write( data );
        out.flush();
    }

    /**
     * Sends an error page for an exception that occurs outside of a report request. The request parameters decide the
     * format of the error, like for {@link #sendEngineErrorPage(HttpServletRequest, HttpServletResponse, Throwable, OutputStream, Properties)}.
     *
     * @param request the request
     * @param response the response
     * @param th the exception
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th ) {
        Properties props = ServletUtils.getAllParameters( request );
        ServletUtils.setContextProperties( request, props );
        try {
            sendEngineErrorPage( request, response, th, response.getOutputStream(), props );
        } catch( IOException ex ) {
            BaseUtils.warning( "Could not send error page" );
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Sends the error data for an exception in the format the client expects: the Java viewer format, JSON, an HTML
     * prompt page or an HTML error page, see {@link RuntimeUtilities#getErrorData(Throwable, Properties)}. Problems while
     * sending are only logged.
     *
     * @param request the request
     * @param response the response, can be null if there is only a stream
     * @param th the exception
     * @param out the stream of the response
     * @param props the request properties
     */
    public static void sendEngineErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th, OutputStream out,
                                            Properties props ) {
        BaseUtils.warning( "sending engine message: " + th );
        BaseUtils.printStackTrace( th );
        try {
            Properties params = props != null ? props : new Properties();
            byte[] data = RuntimeUtilities.getErrorData( th, params );
            if( response != null && !response.isCommitted() ) {
                response.setContentType( RuntimeUtilities.getErrorDataMimeType( th, params ) );
                response.setContentLength( data.length );
            }
            out.write( data );
            out.flush();
        } catch( Throwable ex ) {
            BaseUtils.warning( "Could not send engine error page" );
            BaseUtils.printStackTrace( ex );
        }
    }
}
