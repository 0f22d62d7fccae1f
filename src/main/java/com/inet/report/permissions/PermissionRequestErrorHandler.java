package com.inet.report.permissions;

import com.inet.authentication.RequestErrorHandler;
import com.inet.report.util.WebUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default implementation of the error handling for request. It implements the interface {@link RequestErrorHandler}.
 * 
 */
public class PermissionRequestErrorHandler implements RequestErrorHandler {

    @Override
    public void sendErrorPage( HttpServletRequest req, HttpServletResponse res, Throwable e ) {
        WebUtils.sendErrorPage( req, res, e );
    }

}
