/*
 * Servlet mounted at /jsonrpc that hands each request to the JsonRpcCommand named by the first
 * path segment after the mount. init loads every JsonRpcCommand plugin into a shared name map, and
 * service parses the command name, unpacks a gzip body if needed, wraps the streams and lets the
 * command read and write them. Failures reach the client as an error JSON document, except access
 * denials, which go to the server error page.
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
 * Implementation of Json-RPC with Bson extension.
 */
public class JsonRpcPluginServlet extends HttpServlet implements PluginServlet {

    /**
     * Static, so all servlet instances share it; keyed by getName(), so a later command with the
     * same name replaces an earlier one.
     */
    private static final Hashtable<String, JsonRpcCommand> handlers = new Hashtable<>();

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        try {
            List<JsonRpcCommand> all = ServerPluginManager.getInstance().get(JsonRpcCommand.class);
            for (JsonRpcCommand command : all) {
                handlers.put( command.getName(), command );
            }
        } catch (Throwable t) {
            // A failure while loading plugins is only logged; the servlet still starts with the
            // commands registered before the failure.
            BaseUtils.error( t );
        }
    }

    /**
     * @return always /jsonrpc
     *
     * @see com.inet.http.PluginServlet#getPathSpec()
     */
    @Nonnull
    @Override
    public String getPathSpec() {
        return "/jsonrpc"; //$NON-NLS-1$
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        try {
            // looking for the command name
            String pathInfo = req.getPathInfo();
            // A null path or "/" leaves no command name to read.
            if (pathInfo == null || pathInfo.length() <= 1) {
                writeError( res, "Invalid Json RPC Url: " + pathInfo );
                return;
            }
            // The name ends at the next slash or at the end of the path: "/render/x" gives index 7
            // and name "render"; "/render" gives index -1, which is replaced by the length, so the
            // name is also "render".
            int index = pathInfo.indexOf( '/', 1 );
            if (index < 0) {
                index = pathInfo.length();
            }
            String name = pathInfo.substring( 1, index );

            InputStream stream = req.getInputStream();

            String encoding = req.getHeader( "Content-Encoding" ); //$NON-NLS-1$
            // Only a gzip Content-Encoding is unpacked; any other encoding reaches the reader
            // unchanged.
            if ((encoding != null) && encoding.equalsIgnoreCase( "gzip" )) { //$NON-NLS-1$
                stream = new GZIPInputStream(stream);
            }
            try (EncodedReader reader = new EncodedReader(stream)) {
                // start the command, if available
                JsonRpcCommand command = handlers.get( name );
                if (command == null) {
                    writeError( res, "The command cannot be found: " + name );
                } else {
                    res.setContentType( "application/binary-json" ); //$NON-NLS-1$
                    ServletOutputStream outStream = res.getOutputStream();
                    Writer writer = new LazyEncodedWriter(reader, outStream);
                    command.execute( req, reader, writer );
                    writer.close();
                }
            }
        } catch (AccessDeniedException ade) {
            ServletErrorHandler.sendErrorPage( req, res, ade );
        } catch (Throwable t) {
            BaseUtils.error( t );
            writeError( res, "Exception occurred while handling the request on the server: " + t.toString() ); //$NON-NLS-1$
        }
    }

    /**
     * Signals the error only through the application/error-json content type and the serialized
     * JsonRpcResultError; no HTTP status is set here.
     */
    private static void writeError( HttpServletResponse res, String errorDesc ) throws IOException {
        res.setContentType( "application/error-json" ); //$NON-NLS-1$
        ServletOutputStream outStream = res.getOutputStream();
        Writer writer = new UTF8StreamWriter(outStream);
        JsonRpcResultError error = new JsonRpcResultError(null, 0, errorDesc);
        JsonRpcCommand.json.toJson( error, writer );
        writer.close();
    }
}
