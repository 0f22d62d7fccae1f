package com.inet.report.permissions;

import com.inet.report.util.ViewerResponder;

import java.io.OutputStream;
import java.util.Properties;

/**
 * The default implementation of the error handler when the request from client failed.
 *
 */
public class DefaultRequestErrorHandler implements RequestErrorHandler {

    /**
     * Send error page with the specified exception to the servlet response. Use this method to translate a request
     * {@link Throwable} of a special or custom application server adapter into a printout.
     * @param response The response for displaying the error to the user
     * @param t The Exception that occurred during building the report
     * @param out The stream to the client displaying an error page to the client summarizing the error information
     * @param initData The property with the current application server properties
     */
    @Override
    public void sendEngineErrorPage( Object response, Throwable t, OutputStream out, Properties initData ) {
        ViewerResponder.sendErrorPage( response, t, out, initData );
    }

}
