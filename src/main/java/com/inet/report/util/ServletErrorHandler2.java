/*
 * Rates how suitable this handler is for a throwable by classifying it together with all request
 * parameters, and renders error pages by handing the request, response and throwable to a shared
 * web utility.
 */
package com.inet.report.util;

import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.report.RuntimeUtilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Default implementation of {@link ServletErrorHandlerProvider}
 */
public class ServletErrorHandler2 implements ServletErrorHandlerProvider
{

    /**
     * The result depends only on the classification, so two throwables of the same type can rate
     * differently when the request parameters differ.
     */
    @Override
    public int priority(HttpServletRequest request, HttpServletResponse response, Throwable t)
    {
        // Errors classified as 3 get priority 0, every other error 1000.
        if (RuntimeUtilities.getType(t, ServletUtils.getAllParameters(request)) == 3)
        {
            return 0;
        }
        return 1000;
    }

    @Override
    public void sendErrorPage(HttpServletRequest request, HttpServletResponse response, Throwable exception)
    {
        // Writes nothing to the response itself.
        WebUtils.sendErrorPage(request, response, exception);
    }

}
