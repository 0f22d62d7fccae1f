/*
 * Implements RequestErrorHandler by passing the request, response, error, output stream and
 * headers unchanged to ViewerResponder's engine error page writer, with no logic of its own.
 */
package com.inet.report.permissions;

import com.inet.report.util.ViewerResponder;

import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler that sends the engine error page.
 *
 */
public class EngineErrorPageHandler implements RequestErrorHandler
{
    @Override
    public void sendEngineErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable e,
                                     OutputStream output, Properties headers )
    {
        ViewerResponder.sendEngineErrorPage( request, response, e, output, headers );
    }

}
