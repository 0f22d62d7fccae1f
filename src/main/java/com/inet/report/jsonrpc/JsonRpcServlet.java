package com.inet.report.jsonrpc;

import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionRequestErrorHandler;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.servlets.BaseServlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A JsonRpcServlet handle the requests parts and handover every request to the registered implementation of
 * {@link JsonRpcPacketHandler} instances.
 *
 * <pre>
 * POST jsonrpc/{CommandName} HTTP/1.0
 *
 * REQUEST
 *  string jsonrpc "2.0"
 *  string method  (identifier of the called method)
 *  " params" Object
 *  int    id
 *
 * RESPONSE
 *  string jsonrpc      "2.0"
 *   string| object result    an object when no error occured
 *   string  error  not null on error
 *  int    id  same as in the REQUEST
 * </pre>
 */
public class JsonRpcServlet extends BaseServlet {

    /**
     * Keyed by command name; a later handler with the same command replaces an earlier one.
     * Hashtable rejects null keys, so a handler returning a null command makes init fail.
     */
    private static final Hashtable<String, JsonRpcPacketHandler> HANDLERS = new Hashtable<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        try {
            // Any failure while loading handlers is only logged, so the servlet still starts with
            // whatever handlers were registered before the failure.
            List<JsonRpcPacketHandler> searchedHandlers = ServerPluginManager.getInstance().get( JsonRpcPacketHandler.class );
            Iterator<JsonRpcPacketHandler> iterator = searchedHandlers.iterator();
            while( iterator.hasNext() ) {
                JsonRpcPacketHandler handler = iterator.next();
                HANDLERS.put( handler.getCommand(), handler );
            }
        } catch( Throwable e ) {
            BaseUtils.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "/jsonrpc";
    }

    @Override
    public void handle( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        try {
            // Get the option
            String pathInfo = req.getPathInfo();
            // A path of just "/" or none carries no command name.
            if( pathInfo == null || pathInfo.length() <= 1 ) {
                sendError( resp, "Invalid Json RPC Url: " + pathInfo );
                return;
            }
            // The command is the first path segment, e.g. "/report/x" gives "report" and "/report"
            // gives "report".
            int index = pathInfo.indexOf( '/', 1 );
            if( index < 0 ) {
                index = pathInfo.length();
            }
            String command = pathInfo.substring( 1, index );
            InputStream inputStream = req.getInputStream();

            String contentEncoding = req.getHeader( "Content-Encoding" );
            // Only gzip is unwrapped; any other Content-Encoding is read as is.
            if( contentEncoding != null && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
                inputStream = new GZIPInputStream( inputStream );
            }
            EncodedReader reader = new EncodedReader( inputStream );
            JsonRpcPacketHandler handler = HANDLERS.get( command );
            if( handler != null ) {
                resp.setContentType( "application/clearreport-json" );
                ServletOutputStream outputStream = resp.getOutputStream();
                // The response uses the same encoding the reader detected in the request, so old
                // clients get plain UTF-8 back.
                // the first character tells the encoding of the request, the answer uses the same
                PushbackReader body = new PushbackReader( reader, 1 );
                int first = body.read();
                if( first >= 0 ) {
                    body.unread( first );
                }
                Writer out = reader.isOldDecoding() ? new OutputStreamWriter( outputStream, StringFunctions.UTF8 ) : new EncodedWriter( outputStream );
                handler.handle( req, body, out );
                // Closing the writer flushes any buffered output to the response.
                out.close();
            } else {
                sendError( resp, "The command cannot be found: " + command );
            }
        } catch( ReportAccessDeniedException | AccessDeniedException e ) {
            // Permission failures get the permission error page instead of a json error.
            new PermissionRequestErrorHandler().sendErrorPage( req, resp, e );
        } catch( Throwable e ) {
            BaseUtils.error( e );
            // The exception text is sent back to the client in the error message.
            sendError( resp, "Exception occurred during handling the request on the server: " + e.toString() );
        }
    }

    private static void sendError( HttpServletResponse resp, String error ) throws IOException {
        // Errors are a json object with only an "error" key, without jsonrpc or id.
        resp.setContentType( "application/clearreport-json" );
        ServletOutputStream outputStream = resp.getOutputStream();
        Writer out = new OutputStreamWriter( outputStream, StringFunctions.UTF8 );
        Properties p = new Properties();
        p.put( "error", error );
        JsonRpcPacketHandler.JSON.toJson( p, out );
        out.close();
    }
}
