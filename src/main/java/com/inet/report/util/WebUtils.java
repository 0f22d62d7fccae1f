package com.inet.report.util;

import com.inet.error.ErrorCodeHelper;
import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.CacheRenderData;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.RendererJava2;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ErrorCode;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for the servlets of the engine: error pages and the parameters of a request.
 */
public class WebUtils {

    private WebUtils() {
    }

    /**
     * Send an HTML error page for an error that occurred while a request was handled.
     *
     * @param request the current request
     * @param response the response for the error page
     * @param th the error
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th ) {
        try {
            sendEngineErrorPage( request, response, th, response.getOutputStream(), null );
        } catch( IOException | IllegalStateException e ) {
            // the output stream was already taken by a writer or the connection is closed
            BaseUtils.warning( "Could not send error page" );
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Send an HTML error page for an error of the engine. The status is 404 if the report was not found, 403 if the
     * access is forbidden, 200 for a request of prompt values and else the status of the error's code (e.g. 500).
     *
     * @param request the current request
     * @param response the response for the error page
     * @param th the error
     * @param out the stream of the response
     * @param props the properties of the request, e.g. the report; can be null
     */
    public static void sendEngineErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th, OutputStream out,
                                            Properties props ) {
        BaseUtils.warning( "sending engine message: " + th );
        BaseUtils.printStackTrace( th );
        try {
            int status = ErrorCodeHelper.getHttpStatusCode( th );
            if( th instanceof PromptRequestWarning ) {
                status = HttpServletResponse.SC_OK;
            } else if( th instanceof ReportException ) {
                int code = ( (ReportException)th ).getErrorCode();
                if( code == ErrorCode.NoRptFile.getErrorCodeNumber() ) {
                    status = HttpServletResponse.SC_NOT_FOUND;
                } else if( code == ErrorCode.forbidden.getErrorCodeNumber() ) {
                    status = HttpServletResponse.SC_FORBIDDEN;
                }
            }
            String message = th.getMessage() != null ? th.getMessage() : th.toString();
            StringBuilder html = new StringBuilder();
            html.append( "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Error</title></head><body>\n<h2>" );
            html.append( HtmlEscaper.escapeHtml( message ) ).append( "</h2>\n" );
            String report = props != null ? props.getProperty( "report" ) : null;
            if( report != null ) {
                html.append( "<p>" ).append( HtmlEscaper.escapeHtml( report ) ).append( "</p>\n" );
            }
            html.append( "</body></html>\n" );
            byte[] data = html.toString().getBytes( StandardCharsets.UTF_8 );
            if( response != null && !response.isCommitted() ) {
                response.setStatus( status );
                response.setContentType( "text/html; charset=UTF-8" );
                response.setContentLength( data.length );
            }
            out.write( data );
            out.flush();
        } catch( Throwable e ) {
            BaseUtils.warning( "Could not send engine error page" );
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Get the parameters of a POST request, e.g. the prompt values of a form. For each name the first value is used.
     *
     * @param request the request
     * @return the parameters or null if it is not a POST request
     */
    public static Properties getPostParameters( HttpServletRequest request ) {
        if( !"POST".equalsIgnoreCase( request.getMethod() ) ) {
            return null;
        }
        Properties props = new Properties();
        Enumeration<String> names = request.getParameterNames();
        while( names.hasMoreElements() ) {
            String name = names.nextElement();
            String value = request.getParameter( name );
            if( value != null ) {
                props.setProperty( name, value );
            }
        }
        return props;
    }

    /**
     * Convert prompt values to a JavaScript statement part: a JSON object with the names and values, ended by a
     * semicolon.
     *
     * @param prompts the names and values
     * @return e.g. {"prompt0":"1"};
     */
    public static String promptsToJson( Properties prompts ) {
        return new Json().toJson( prompts ) + ";";
    }

    /**
     * Maximum time in milliseconds to wait for a page of a report that is still rendering.
     */
    private static final int MAX_WAIT = 10 * 60 * 1000;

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
        writeData( response, out, data, "text/html; charset=UTF-8" );
    }

    /**
     * Executes a report request with the report cache: the commands of the viewers (refresh, stop, ping, search) and
     * the data of the report in the requested format, see {@link #toClient(Cache, HttpServletRequest,
     * HttpServletResponse, OutputStream, ReportCacheKey, Properties, PropertiesChecker)}.
     *
     * @param request the request
     * @param response the response, can be null if there is only a stream
     * @param out the stream of the response
     * @param props the request properties with "cmd", "export_fmt", "content" and "page"
     * @param checker the checker of the report properties, can be null
     * @throws Exception if the report fails or can not be sent
     */
    public static void execRequestCache( HttpServletRequest request, HttpServletResponse response, OutputStream out, Properties props,
                                         PropertiesChecker checker ) throws Exception {
        Cache cache = Cache.getCache();
        String cmd = props.getProperty( "cmd", "" );
        switch( cmd ) {
            case "stop":
                // the viewer cancels, there is nothing to send
                return;
            case "rfsh": {
                // drop the cached data, the report is rendered again below
                ReportCacheKey old = cache.createKey( (Properties)props.clone(), checker, request );
                if( cache.exists( old ) ) {
                    cache.delete( old );
                }
                break;
            }
            case "ping": {
                // tell the viewer whether the report is still in the cache
                ReportCacheKey key = cache.createKey( props, checker, request );
                boolean exists = cache.exists( key );
                if( exists ) {
                    cache.resetCacheTimeout( key );
                }
                writeData( response, out, createFlagData( 120, exists ), props.getProperty( "content", "application/crystalclear" ) );
                return;
            }
            case "search": {
                int page = parseInt( props.getProperty( "page" ), 0 );
                int flags = parseInt( (String)props.remove( "flags" ), 0 );
                String phrase = (String)props.remove( "phrase" );
                byte[] data = new CacheRenderData( props, checker, request ).search( phrase == null ? "" : phrase, page, flags );
                writeData( response, out, data, props.getProperty( "content", "application/crystalclear" ) );
                return;
            }
            default:
        }
        ReportCacheKey key = cache.getKey( props, checker, request );
        toClient( cache, request, response, out, key, props, checker );
    }

    /**
     * Sends the data of a cached report to the client. The command "get_pg_count" sends the page count as 4 byte big
     * endian integer, "get_pg_limit" whether the page limit was exceeded, "get_grouptree" the group tree. Otherwise a
     * viewer ("java", "font") gets the page of the property "page", the HTML viewer the item of its page chunk named by
     * "page" (e.g. "2.html" or "2-1.png"), and every other format the whole document.
     *
     * @param cache the report cache
     * @param request the request
     * @param response the response, can be null if there is only a stream
     * @param out the stream of the response
     * @param key the key of the report in the cache
     * @param props the request properties
     * @param checker the checker of the report properties, can be null
     * @throws Exception if the report failed or the data can not be sent
     */
    public static void toClient( Cache cache, HttpServletRequest request, HttpServletResponse response, OutputStream out, ReportCacheKey key,
                                 Properties props, PropertiesChecker checker ) throws Exception {
        String cmd = props.getProperty( "cmd", "" );
        String format = props.getProperty( "export_fmt", "" ).toLowerCase();
        String content = props.getProperty( "content", "application/crystalclear" );
        String page = props.getProperty( "page", "" );
        byte[] data;
        if( "get_pg_count".equals( cmd ) ) {
            int count = cache.getPageCountAndWait( key, MAX_WAIT );
            throwFailure( cache, key );
            data = new byte[] { (byte)(count >> 24), (byte)(count >> 16), (byte)(count >> 8), (byte)count };
        } else if( "get_pg_limit".equals( cmd ) ) {
            cache.getPageCountAndWait( key, MAX_WAIT );
            throwFailure( cache, key );
            data = createFlagData( 121, cache.isPageLimitExceeded( key ) );
        } else if( "get_grouptree".equals( cmd ) ) {
            data = cache.getGroupTreeAndWait( key, -1, 3, MAX_WAIT );
            throwFailure( cache, key );
        } else if( format.equals( "java" ) || format.equals( "font" ) ) {
            int pageNr = parseInt( page, 1 );
            // the fonts are stored with negative page numbers
            data = cache.getPageAndWait( key, format.equals( "font" ) ? -pageNr : pageNr, MAX_WAIT );
            throwFailure( cache, key );
        } else if( format.startsWith( "htm" ) && !format.startsWith( "htm.zip" ) && !page.isEmpty() ) {
            data = getHtmlItem( cache, key, page );
            if( data == null ) {
                if( response != null ) {
                    response.sendError( HttpServletResponse.SC_NOT_FOUND );
                }
                return;
            }
        } else {
            // the whole document, chunk by chunk
            int count = cache.getPageCountAndWait( key, MAX_WAIT );
            throwFailure( cache, key );
            if( response != null && !response.isCommitted() ) {
                response.setContentType( content );
            }
            for( int i = 1; i <= count; i++ ) {
                try {
                    out.write( cache.getPageAndWait( key, i, MAX_WAIT ) );
                } catch( PageOutOfRangeException e ) {
                    break;
                }
            }
            out.flush();
            return;
        }
        writeData( response, out, data, content );
    }

    /**
     * Returns an item of a chunk of the HTML export. The chunk number is the leading number of the item name, e.g. 2
     * for "2.html" or "2-1.png"; the items of number 0 ("0.js", "0.json") are in the group tree, names without number
     * are searched in the first chunk.
     *
     * @param cache the report cache
     * @param key the key of the report
     * @param name the item name
     * @return the data of the item or null if it does not exist
     * @throws Exception if the report failed
     */
    private static byte[] getHtmlItem( Cache cache, ReportCacheKey key, String name ) throws Exception {
        int end = 0;
        while( end < name.length() && Character.isDigit( name.charAt( end ) ) ) {
            end++;
        }
        int chunk = end > 0 ? parseInt( name.substring( 0, end ), 1 ) : 1;
        byte[] chunkData;
        try {
            // the items of number 0 (the group tree as "0.json" and "0.js") are stored as group tree
            chunkData = chunk == 0 ? cache.getGroupTreeAndWait( key, -1, 3, MAX_WAIT ) : cache.getPageAndWait( key, chunk, MAX_WAIT );
        } catch( PageOutOfRangeException e ) {
            return null;
        }
        if( chunkData == null ) {
            return null;
        }
        throwFailure( cache, key );
        if( end == name.length() ) {
            // a plain page number: the whole chunk
            return chunkData;
        }
        // a sequence of records: name length, UTF-8 name, data length, data
        int pos = 0;
        while( pos + 4 <= chunkData.length ) {
            int length = readHtmlInt( chunkData, pos );
            pos += 4;
            if( length < 0 || pos + length > chunkData.length ) {
                break;
            }
            String itemName = BaseUtils.getStringUTF8( chunkData, pos, length );
            pos += length;
            int dataLen = readHtmlInt( chunkData, pos );
            pos += 4;
            if( dataLen < 0 || pos + dataLen > chunkData.length ) {
                break;
            }
            if( itemName.equals( name ) || name.endsWith( '/' + itemName ) ) {
                byte[] item = new byte[dataLen];
                System.arraycopy( chunkData, pos, item, 0, dataLen );
                return item;
            }
            pos += dataLen;
        }
        return null;
    }

    /**
     * Throws the cause if the report has failed; a failed report keeps its error in place of the first page.
     *
     * @param cache the report cache
     * @param key the key of the report
     * @throws Exception the cause of the failure
     */
    private static void throwFailure( Cache cache, ReportCacheKey key ) throws Exception {
        Throwable th = cache.getFailureCause( key );
        if( th instanceof Exception ) {
            throw (Exception)th;
        }
        if( th != null ) {
            throw new ReportException( String.valueOf( th.getMessage() ), 0 );
        }
    }

    /**
     * Creates a Java viewer message with one flag token.
     *
     * @param token the token, 120 for the ping answer, 121 for the page limit
     * @param flag the value
     * @return the message with header and checksum
     */
    private static byte[] createFlagData( int token, boolean flag ) {
        MemoryStream out = new MemoryStream();
        RendererJava2.writeProtocolHeader( out );
        out.writeUTF8Int( token );
        int block = out.size();
        out.writeUTF8Boolean( flag );
        out.insertUTF8Int( block, out.size() - block );
        RendererJava2.writeCheckSum( out );
        return out.toByteArray();
    }

    /**
     * Writes the data with the content type and length to the response.
     *
     * @param response the response, can be null if there is only a stream
     * @param out the stream of the response
     * @param data the data, null for no content
     * @param contentType the content type
     * @throws IOException if writing fails
     */
    private static void writeData( HttpServletResponse response, OutputStream out, byte[] data, String contentType ) throws IOException {
        if( data == null ) {
            data = new byte[0];
        }
        if( response != null && !response.isCommitted() ) {
            response.setContentType( contentType );
            response.setContentLength( data.length );
        }
        out.write( data );
        out.flush();
    }

    /**
     * Parses an integer.
     *
     * @param value the string, can be null
     * @param def the value if the string is no number
     * @return the number
     */
    private static int parseInt( String value, int def ) {
        try {
            return value == null ? def : Integer.parseInt( value.trim() );
        } catch( NumberFormatException e ) {
            return def;
        }
    }
}
