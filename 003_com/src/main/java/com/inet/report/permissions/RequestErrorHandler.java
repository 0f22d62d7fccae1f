package com.inet.report.permissions;

import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler of request errors which sends an error page to the client.
 * 
 * 
 */
public interface RequestErrorHandler {

	/**
	 * @param request the Request
	 * @param response the Response
	 * @param error Error
	 * @param errorOut the output stream
	 * @param connectionProperties client connection and session properties
	 */
	public void sendEngineErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable error, OutputStream errorOut,
			Properties connectionProperties );
}
