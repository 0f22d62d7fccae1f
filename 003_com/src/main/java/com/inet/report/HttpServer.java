/*
 * Embeds a Jetty server that can run in two ways. Standalone, init() sets up a listening socket
 * connector on the given port, a bounded thread pool, a session-enabled root context with servlets
 * at fixed path prefixes, a gzip filter and a catch-all report servlet, and startServer() then
 * starts it. Shared, getInstance() builds one port-0 instance whose connector is a JettyConnector
 * and starts it once under instanceLock; sockets accepted by other code are wrapped with
 * createEndPoint and handed over with dispatch. Every handled connection passes through handle(),
 * which prepares the logging context before Jetty processes it.
 */
package com.inet.report;

import com.inet.report.jnlp.JnlpServlet;
import com.inet.report.logging.LogContext;
import com.inet.report.permissions.FormLoginServlet;
import com.inet.report.permissions.LoginServlet;
import com.inet.xmlrpc.InetXmlRpcServlet;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;

import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.SessionManager;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.log.Log;
import org.mortbay.thread.QueuedThreadPool;

/**
 * On demand http server implementation. Uses embedded Jetty http server.
 */
public class HttpServer extends Server {
	static {
		// Runs once when the class loads, so Jetty's logging goes through JettyLogger before any
		// server is built.
		Log.setLog(new JettyLogger());
	}
	private static HttpServer instance;
	private static Object instanceLock = new Object();

	private static final boolean XML_RPC_ENABLED = true;

	private int port;
	private int acceptQueueSize;
	/**
	 * Set only by initConnector, so on a server set up with init it stays null, createEndPoint
	 * returns null and dispatch does nothing.
	 */
	private JettyConnector connector;
	/**
	 * Also set only by initConnector; the report servlet registered by init is not stored here, so
	 * setPropertiesChecker reaches only the shared instance's servlet.
	 */
	private ReportServlet reportServlet;

	/**
	 * @param port the port
	 * @param acceptQueueSize queue length for incoming connection indications
	 */
	public HttpServer(int port, int acceptQueueSize) {
		this.port = port;
		this.acceptQueueSize = acceptQueueSize;
	}
	
	/**
	 * Configures the connector, the thread pool and the servlets.
	 */
	public void init() {
		SocketConnector con = new SocketConnector();
		// A missing os.name yields an empty string, which counts as non-Windows; the match on
		// "windows" ignores case.
		if (System.getProperty("os.name", "").toLowerCase().indexOf("windows") != -1) {
			con.setReuseAddress(false);
		} else {
			con.setReuseAddress(true);
		}
		con.setPort(this.port);
		con.setStatsOn(true);
		con.setMaxIdleTime(30000);
		con.setLowResourceMaxIdleTime(3000);
		con.setAcceptQueueSize(this.acceptQueueSize);
		con.setName("Select Channel Connector, bound to host " + con.getHost());
		this.addConnector(con);
		QueuedThreadPool pl = new QueuedThreadPool();
		// The cap is MaxHttpRequests plus one, never below 4: the default "250" gives 251 and a
		// setting of 2 gives 4; a non-numeric setting makes parseInt throw out of init.
		pl.setMaxThreads(Math.max(Integer.parseInt(EngineUtils.configuration.get("MaxHttpRequests", "250")) + 1, 4));

		pl.setMaxIdleTimeMs(10000);
		this.setThreadPool(pl);

		Context cont = new Context(this, "/", Context.SESSIONS);
		cont.setResourceBase("");

		SessionManager sessionMgr = cont.getSessionHandler().getSessionManager();
		// The interval is in seconds, so idle sessions expire after 30 minutes.
		sessionMgr.setMaxInactiveInterval( 30 * 60 );

		// Guarded by catch Throwable so a missing class or failing constructor only logs and
		// leaves the path unmapped while init goes on; the unguarded registrations further down
		// propagate their failures instead.
		try {
			com.inet.remote.gui.RemoteInterfaceServlet remoteServlet = new com.inet.remote.gui.RemoteInterfaceServlet();
			cont.addServlet(new ServletHolder(remoteServlet), "/remote/*");

		} catch (Throwable ex) {
			if (BaseUtils.isError()) {
				BaseUtils.error("Could not create remote interface. Please ensure that the classpath contains the Echo2 libraries."); //$NON-NLS-1$
				BaseUtils.printStackTrace(ex);
			}
		}

		try {
			com.inet.adhoc.server.AdHocServlet adHocServlet = new com.inet.adhoc.server.AdHocServlet();
			cont.addServlet(new ServletHolder(adHocServlet), "/adhoc/*");
		} catch (Throwable ex) {
			if (BaseUtils.isError()) {
				BaseUtils.error("Could not create AdHoc interface."); //$NON-NLS-1$
				BaseUtils.error(ex);
			}
		}
		cont.addServlet(new ServletHolder(new com.inet.report.prompts.PromptServiceImpl()), "/prompt/*");

		try {
			JnlpServlet jnlpServlet = new JnlpServlet();
			cont.addServlet(new ServletHolder(jnlpServlet), "/jnlp/*");
		} catch (Throwable e) {
			if (BaseUtils.isParanoid()) {
				BaseUtils.paranoid("Could not create JNLP servlet."); //$NON-NLS-1$
			}
		}

		cont.addServlet(new ServletHolder(new AnonymousServlet()), "/public/*");
		cont.addServlet(new ServletHolder(new LoginServlet()), "/LoginServlet/*");
		cont.addServlet(new ServletHolder(new FormLoginServlet()), "/formularlogin/*");
		cont.addServlet(new ServletHolder(new com.inet.report.tutorials.TutorialServlet()), "/tutorials/*");
		cont.addServlet(new ServletHolder(new com.inet.report.templates.TemplateServlet()), "/templates/*");

		for (String key : StaticContentServlet.pathPrefixes) {
			cont.addServlet(new ServletHolder(new StaticServlet()), "/" + key + "*");
		}

		if (XML_RPC_ENABLED) {
			try {
				cont.addServlet(new ServletHolder(new InetXmlRpcServlet()), "/xmlrpc/*");
			} catch (Throwable ex) {
				if (BaseUtils.isParanoid()) {
					BaseUtils.paranoid("Could not create XMLRPC interface."); //$NON-NLS-1$
				}
			}
		}

		FilterHolder filterHolder;

		filterHolder = new FilterHolder(new ReportGzipFilter());
		cont.addFilter(filterHolder, "/*", 0);

		cont.addServlet(new ServletHolder(new ReportServlet()), "/*");

	}
	
	/**
	 * Creates the JettyConnector and the report servlet.
	 */
	private void initConnector() {
		this.connector = new JettyConnector();
		this.addConnector(this.connector);
		
		Context context = new Context(this, "/", Context.SESSIONS);
		context.setResourceBase("");
		
		this.reportServlet = new ReportServlet();
		context.addServlet(new ServletHolder(this.reportServlet), "/*");
	}

	/**
	 * @see org.mortbay.jetty.Server#handle(org.mortbay.jetty.HttpConnection)
	 */
	@Override
	public void handle(HttpConnection connection) throws IOException, ServletException {
		// Runs on each connection before Jetty's own handling, so the logging context is reset and
		// then retained for the work that follows on this thread.
		LogContext.reset();
		LogContext.retain();
		super.handle(connection);

	}

	/**
	 * Starts the server.
	 */
	public void startServer() throws Exception {
		start();
	}
	
	/**
	 * Stops the server.
	 */
	public void stopServer() throws Exception {
		stop();
	}

	/**
	 * Returns the shared instance and starts it on first use.
	 * @return instance
	 */
	public static HttpServer getInstance() {
		// A start failure is only printed; the instance stays stored and is returned, and later
		// calls do not retry creation.
		synchronized( instanceLock ) {
			if (instance == null) {
				// init is not called here, so the only connector is the JettyConnector and the
				// only servlet the report servlet from initConnector.
				instance = new HttpServer( 0, 0 );
				instance.initConnector();
				try {
					instance.start();
				} catch (Exception e) {
					BaseUtils.printStackTrace(e);
				}
			}
		}
		return instance;
	}

	
	/**
	 * Creates a new Connection on the HttpServer
	 * @param socket the client Socket
	 * @return the new end point, or null if there is no connector
	 */
	public SocketEndPoint createEndPoint(Socket socket) {
		SocketEndPoint endPoint = null;
		if (this.connector != null) {
			endPoint = this.connector.createConnection(socket);
		}
		return endPoint;
	}
	
	/**
	 * Sets the PropertiesChecker to the ReportServlet.
	 * 
	 * @param propertiesChecker
	 *            the PropertiesChecker to use.
	 */
	public void setPropertiesChecker(PropertiesChecker propertiesChecker) {
		if (this.reportServlet != null) {
			this.reportServlet.setPropertiesChecker(propertiesChecker);
		}
	}

	/**
	 * Gives the SocketEndPoint to the JettyConnector.
	 * 
	 * @param endPoint the SocketEndPoint
	 */
	public void dispatch(SocketEndPoint endPoint) {
		// endPoint must come from createEndPoint, since JettyConnector casts it to its own
		// connection type.
		if (this.connector != null) {
			this.connector.dispatchConnection(endPoint);
		}
	}
	
}
