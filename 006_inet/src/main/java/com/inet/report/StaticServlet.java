/*
 * Serves static files: it builds a Properties map from the request and its values, adds the
 * requested path as "report" and hands everything to ServletPageWriter.
 */
package com.inet.report;

import com.inet.report.i18n.Msg;
import com.inet.report.util.RequestProperties;
import com.inet.report.util.ServletPageWriter;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet will provide the static files.
 */
public class StaticServlet extends HttpServlet 
{

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
		Msg.setThreadLocale( req );
		Properties props = RequestProperties.fromRequest(req);
		RequestProperties.addRequestValues( req, props );
		String path = req.getPathInfo();
		if( path == null )
		{
			path = "/";
		}
		// Servlet path "/static" with path info "/a.css" gives "static/a.css", and with no path
		// info it gives "static/"; substring(1) drops the leading slash.
		props.put("report", (req.getServletPath() + path).substring(1));
		ServletPageWriter.writeServletPage( this, req, res, props);
	}
}
