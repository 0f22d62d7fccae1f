/*
 * Serves JSON RPC calls under the /jsonrpc path. init collects every plugin-registered packet
 * handler into a static table keyed by its command. service takes the first path segment as the
 * command, looks up that handler and lets it read the request body and write the response.
 * Gzip-encoded bodies are unpacked first, and the response writer follows the encoding the reader
 * detected. Failures end as either an access-denied error page or a small JSON object carrying one
 * error entry.
 */
package com.inet.report.jsonrpc;

import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.permissions.ReportAccessDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation for JSON rpc.
 */
public class JsonRpcServlet extends HttpServlet implements PluginServlet
{
    /**
     * Shared by all servlet instances; a later handler with the same command replaces an earlier
     * one, and Hashtable synchronizes each put and get.
     */
    private static final Hashtable<String, JsonRpcPacketHandler> handlers =
        new Hashtable<String, JsonRpcPacketHandler>();

    @Override
    @SuppressWarnings("unchecked")
    public void init( ServletConfig conf ) throws ServletException
    {
        super.init( conf );
        try
        {
            for( JsonRpcPacketHandler handler : (List<JsonRpcPacketHandler>)ServerPluginManager.getInstance().get(
                JsonRpcPacketHandler.class ) )
            {
                handlers.put( handler.getCommand(), handler );
            }
        }
        catch( Throwable t )
        {
            // A failure while loading handlers is only logged, so the servlet still starts;
            // handlers put before the failure stay registered and any other command answers with
            // the not-found error.
            BaseUtils.error( t );
        }
    }

    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/jsonrpc";
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        try
        {
            String path = req.getPathInfo();
            // A null path or just "/" carries no command.
            if( path != null && path.length() > 1 )
            {
                String command;
                // Example: path /report/extra gives slash 7 and command report; path /report has
                // no second slash, so slash becomes its length and the command is again report.
                int slash = path.indexOf( '/', 1 );
                if( slash < 0 )
                {
                    slash = path.length();
                }
                command = path.substring( 1, slash );
                InputStream in = req.getInputStream();
                String enc = req.getHeader( "Content-Encoding" );
                // The header comparison ignores case, so GZIP also counts.
                if( enc != null && enc.equalsIgnoreCase( "gzip" ) )
                {
                    in = new GZIPInputStream( in );
                }
                EncodedReader r = new EncodedReader( in );
                JsonRpcPacketHandler handler = handlers.get( command );
                if( handler != null )
                {
                    res.setContentType( "application/binary-json" );
                    ServletOutputStream out = res.getOutputStream();
                    Writer w = null;
                    // A request read in the old format gets a plain UTF-8 writer; any other
                    // request gets the encoded writer.
                    if( r.isOldDecoding() )
                    {
                        w = new OutputStreamWriter( out, StringFunctions.UTF8 );
                    }
                    else
                    {
                        w = new EncodedWriter( out );
                    }
                    handler.handle( req, r, w );
                    w.close();
                }
                else
                {
                    writeErrorJson( res, "The command cannot be found: " + command );
                }
            }
            else
            {
                writeErrorJson( res, "Invalid Json RPC Url: " + path );
            }
        }
        catch( AccessDeniedException e )
        {
            // A generic access denial is wrapped so the error page always receives the
            // report-specific exception type.
            ServletErrorHandler.sendErrorPage( req, res, new ReportAccessDeniedException( e ) );
        }
        catch( ReportAccessDeniedException e )
        {
            ServletErrorHandler.sendErrorPage( req, res, e );
        }
        catch( Throwable t )
        {
            // Any other failure, including one thrown by a handler, is logged and sent to the
            // client as JSON with the exception text.
            BaseUtils.error( t );
            writeErrorJson( res, "Exception occurred during handling the request on the server: " + t.toString() );
        }
    }

    /**
     * Writes a Properties map with the single key error through a UTF-8 writer, under its own
     * content type so clients can tell it from a normal binary-json answer.
     */
    private static void writeErrorJson( HttpServletResponse res, String error ) throws IOException
    {
        res.setContentType( "application/error-json" );
        ServletOutputStream out = res.getOutputStream();
        Writer w = new OutputStreamWriter( out, StringFunctions.UTF8 );
        Properties eprop = new Properties();
        eprop.put( "error", error );
        JsonRpcPacketHandler.JSON.toJson( eprop, w );
        w.close();
    }
}
