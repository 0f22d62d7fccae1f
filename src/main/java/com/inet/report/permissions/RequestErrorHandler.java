package com.inet.report.permissions;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Interface which a class must implement to translate the request {@link Throwable} into
 * printout.
 *
 */
public interface RequestErrorHandler {
    /**
     * Send error page with the specified exception to the servlet response. Use this method to translate a request
     * {@link Throwable} of a custom application server adapter into a printout.
     *
     * @param response The response for displaying the error to the user.
     * @param e The Exception that occurred.
     * @param out The stream to the client displaying an error page to the client
     * @param server The property with the current application server properties.
     */
    public abstract void sendEngineErrorPage( Object response, Throwable e, OutputStream out, Properties server );

}
