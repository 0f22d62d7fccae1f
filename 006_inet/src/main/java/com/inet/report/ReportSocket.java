/*
 * Handles one report-engine request that comes either from a raw socket or from a ready Properties
 * map. The socket constructor gets an end point from the SocketServer singleton, and execute hands
 * that end point to the server. The Properties constructor, used by ReportBridge.RequestContext,
 * creates no end point; the caller sets an output stream and then calls writePage. writePage
 * applies the report properties and then either prepares a redirect or builds the query string and
 * report URL before writing the HTML page.
 */
package com.inet.report;

import com.inet.report.pool.ThreadPool;
import com.inet.report.statistic.StatisticsCollector;
import com.inet.report.util.HtmlPageWriter;
import com.inet.report.util.ReportProperties;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

import org.mortbay.io.bio.SocketEndPoint;

/**
 * This class handles a request for the report engine.
 */
public class ReportSocket 
{

	private Properties props = null;

	private InputStream in = null;

	private OutputStream out = null;

	/**
	 * One static pool is shared by every instance; only the socket constructor registers it with
	 * ReportEnvironment.
	 */
	private static ThreadPool threadPool = new ThreadPool("ReportThreadPool");

	private SocketServer socketServer;

	private SocketEndPoint endPoint;

	public ReportSocket(Socket socket)
	{
		this.props = new Properties();
		ReportEnvironment.initialize();
		ReportEnvironment.setThreadPool(threadPool);
		socketServer = SocketServer.getInstance();
		// The end point is created before the streams are fetched, so it exists even if fetching a
		// stream fails below.
		endPoint = socketServer.createEndPoint(socket);
		try
		{
			out = new BufferedOutputStream(socket.getOutputStream(), 3000);
			in = socket.getInputStream();
		}
		catch(Exception oe)
		{
			// The error page can only be sent when the output stream was obtained, that is when
			// getInputStream threw afterwards.
			if(out != null)
			{
				BaseUtils.printStackTrace(oe);
				HtmlPageWriter.sendEngineErrorPage(null, null, oe, out, props);
			}
		}

	}

	/**
	 * socketServer and endPoint stay null here, so execute works only on instances built from a
	 * socket.
	 */
	ReportSocket(Properties props)
	{
		this.props = props;
		ReportEnvironment.initialize();
	}
	
	/**
	 * Handles the request of the end point of this socket.
	 */
	public void execute()
	{
		socketServer.handle(endPoint);
	}

	public void setInputStream(InputStream in)
	{
		this.in = in;
		// Instances built from Properties have no end point, so only the field is updated.
		if(endPoint != null)
		{
			endPoint.setInputStream(in);
		}
	}
	
	public void setOutputStream(OutputStream out)
	{
		this.out = out;
		if(endPoint != null)
		{
			endPoint.setOutputStream(out);
		}
	}
	
	/**
	 * Register a PropertiesChecker
	 * @param propertiesChecker the checker to use
	 */
	public void setPropertiesChecker(PropertiesChecker propertiesChecker)
	{
		// The checker is stored in a static field of ReportEnvironment, so writePage in every
		// instance uses it, not just this one.
		ReportEnvironment.propertiesChecker = propertiesChecker;
		if(socketServer != null) 
		{
			socketServer.setPropertiesChecker(propertiesChecker);
		}
	}


	/**
	 * Write out the HTML page for the given context to the outputstream
	 * @param engineType the type of the context
	 * @throws Exception
	 */
	void writePage(String engineType) throws Exception
	{
		StatisticsCollector.collect();
		ReportProperties.apply(props);

		boolean redirect = ReportEnvironment.isRedirectNeeded(props);
		
		String password = props.getProperty("password", null);

		if(redirect)
		{
			ReportEnvironment.prepareRedirect(props);
			HtmlPageWriter.writeHtmlPage(null, null, out, props, ReportEnvironment.propertiesChecker);
		}
		else if(out == null)
		{
			if(BaseUtils.isDebug()) BaseUtils.debug("writeHtmlPage cancled (out is null)");
			return;
		}
		else 
		{
			if(password != null)
			{
				// encrypt the password
				password = RDC.encrypt(password);
				props.put("password", password);
			}
			// The query string is built after the password is replaced, so the encrypted value is
			// what goes into queryStr and the report URL.
			props.put("queryStr", ReportEnvironment.buildQueryString(props));
			// The three values are joined with no separator between the port property and the
			// engine type.
			String rep = props.getProperty("http_server_port") + engineType + "?" + props.getProperty("queryStr");
			props.put("report", rep);
			props.put("content", "text/html; charset=UTF-8");
			try
			{
				if(ReportEnvironment.propertiesChecker != null)
				{
					ReportEnvironment.propertiesChecker.checkHtmlPageProperties(props);
				}
			}
			catch(Throwable e)
			{
				BaseUtils.warning("Could not execute checkHTMLPageProperties");
				BaseUtils.printStackTrace(e);
			}
			BaseUtils.info(props);
			BaseUtils.info("End of props after checkHtmlPageProperties and before writeHtmlPage");
			HtmlPageWriter.writeHtmlPage(null, null, out, props);
		}			
	}
}
