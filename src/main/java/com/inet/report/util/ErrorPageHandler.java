package com.inet.report.util;

import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.report.RuntimeUtilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hook to allow a ServletRequest to create a custom Error page for a Error.
 *
 */
public class ErrorPageHandler implements ServletErrorHandlerProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public int priority( HttpServletRequest req, HttpServletResponse resp, Throwable e )
    {
        // Error kind 3 returns priority 0 and every other kind returns 1000, so this handler's
        // custom page applies to all errors except kind 3.
        return RuntimeUtilities.getType( e, ServletUtils.getAllParameters( req ) ) == 3 ? 0 : 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendErrorPage( HttpServletRequest req, HttpServletResponse resp, Throwable error )
    {
        WebUtils.sendErrorPage( req, resp, error );
    }

}
