/*
 * Sends every servlet error to the report error pages. It always returns priority 0, whatever the
 * request or exception, and passes the request, response and throwable unchanged to ErrorPages.
 */
package com.inet.report.plugins;

import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.report.util.ErrorPages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Triggers the {@link ErrorPages#sendErrorPage(HttpServletRequest, HttpServletResponse, Throwable)}
 * method to handle errors.
 */
class ReportErrorHandlerProvider implements ServletErrorHandlerProvider
{

	@Override
	public int priority(HttpServletRequest request, HttpServletResponse response,
			Throwable e)
	{
		return 0;
	}

	@Override
	public void sendErrorPage(HttpServletRequest request,
			HttpServletResponse response, Throwable e)
	{
		ErrorPages.sendErrorPage(request, response, e);
	}
}
