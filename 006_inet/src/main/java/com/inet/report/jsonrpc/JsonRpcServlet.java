/*
 * Routes every HTTP request under /jsonrpc to a plugin-supplied packet handler chosen by the first
 * path segment. init loads the handlers once into a static table keyed by their command. service
 * extracts the command, unwraps a gzip body if the request says so, and passes an EncodedReader
 * and a LazyEncodedWriter to the handler. Unknown commands, malformed paths and failures are
 * answered through writeError as a JSON error document. An AccessDeniedException instead produces
 * the standard error page.
 */
package com.inet.report.jsonrpc;

import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.LazyEncodedWriter;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the servlet handling all json rpc requests.<br>
 * The first part of the path info selects the registered {@link JsonRpcPacketHandler} by its command.
 */
public class JsonRpcServlet extends HttpServlet implements PluginServlet {

    /**
     * Static, so every servlet instance shares one table; Hashtable synchronizes each put and get.
     */
    private static final Hashtable<String,JsonRpcPacketHandler> handlers = new Hashtable<>();

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        try {
            ServerPluginManager manager = ServerPluginManager.getInstance();
            // The cast through the raw List lets the returned list be treated as handlers; no
            // element type is checked here.
            List<JsonRpcPacketHandler> jsonHandler = (List<JsonRpcPacketHandler>)(List)manager.get( JsonRpcPacketHandler.class );
            for( JsonRpcPacketHandler h : jsonHandler ) {
                // If two handlers report the same command, the one iterated later replaces the
                // earlier entry.
                handlers.put( h.getCommand(), h );
            }
        } catch( Throwable e ) {
            // Any failure is only logged, so the servlet still starts with whatever handlers were
            // stored before the failure.
            BaseUtils.error( e );
        }
    }

    @Override
    @Nonnull
    public String getPathSpec() {
        return "/jsonrpc";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        try {
            String pathInfo = req.getPathInfo();
            // A null path or a bare "/" gives no command and is answered with the invalid-URL
            // error.
            if( pathInfo != null && pathInfo.length() > 1 ) {
                // The command runs up to the next slash or the end, e.g. "/report/x" gives end 7
                // and command "report", and "/report" gives the same.
                int end = pathInfo.indexOf( '/', 1 );
                if( end < 0 ) {
                    end = pathInfo.length();
                }
                String command = pathInfo.substring( 1, end );
                InputStream in = req.getInputStream();
                String enc = req.getHeader( "Content-Encoding" ); //$NON-NLS-1$
                // Only a "gzip" Content-Encoding, in any letter case, is unwrapped; any other
                // value is read as raw bytes.
                if( enc != null && enc.equalsIgnoreCase( "gzip" ) ) { //$NON-NLS-1$
                    @SuppressWarnings("resource")
                    GZIPInputStream gzip = new GZIPInputStream( in );
                    in = gzip;
                }
                // The reader is closed when this block ends, whether the handler finishes, throws,
                // or the command is unknown.
                try( EncodedReader reader = new EncodedReader( in ) ) {
                    JsonRpcPacketHandler parser = handlers.get( command );
                    if( parser != null ) {
                        res.setContentType( "application/binary-json" ); //$NON-NLS-1$
                        ServletOutputStream out = res.getOutputStream();
                        LazyEncodedWriter writer = new LazyEncodedWriter( reader, out );
                        parser.handle( req, reader, writer );
                        // Reached only when the handler returns normally; if it throws, the outer
                        // catch writes an error document instead.
                        writer.close();
                    } else {
                        writeError( res, "The command cannot be found: " + command );
                    }
                }
            } else {
                writeError( res, "Invalid Json RPC Url: " + pathInfo );
            }
        } catch (AccessDeniedException e) {
            // Caught before Throwable so that permission failures get the error page instead of a
            // JSON error.
            ServletErrorHandler.sendErrorPage( req, res, e );
        } catch( Throwable e ) {
            BaseUtils.error( e );
            writeError( res, "Exception occurred while handling the request on the server: " + e.toString() );
        }
    }

    /**
     * Passes a null request, so the error result carries no id; the code is always 0 and the text
     * is written as UTF-8.
     */
    private static void writeError( HttpServletResponse res, String msg ) throws IOException {
        res.setContentType( "application/error-json" ); //$NON-NLS-1$
        ServletOutputStream out = res.getOutputStream();
        Writer writer = new UTF8StreamWriter( out );
        JsonRpcResult result = new JsonRpcResultError( null, 0, msg );
        JsonRpcPacketHandler.JSON.toJson( result, writer );
        writer.close();
    }

}
