package com.inet.report.util;

import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.PromptRequestWarning;
import com.inet.report.ReportException;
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
     * access is forbidden, 200 for a request of prompt values and else 500.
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
            int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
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
}
