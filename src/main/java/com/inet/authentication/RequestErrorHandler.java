package com.inet.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles errors that occur while a request is processed, e.g. during a login, by sending an error page to the
 * client.
 */
public interface RequestErrorHandler {

    /**
     * Send an error page for the given error to the client.
     *
     * @param req the current request
     * @param res the response to write the error page to
     * @param e the error that occurred
     */
    void sendErrorPage( HttpServletRequest req, HttpServletResponse res, Throwable e );
}
