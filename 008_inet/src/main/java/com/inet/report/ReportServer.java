/*
 * Runs an embedded Jetty server that serves the report servlet, set up in one of two ways.
 * configureServer builds a standalone server: a non-blocking connector on the given port, a thread
 * pool sized from the MaxHttpRequests setting, and contexts for the remote interface, login and
 * gzip-compressed reports; it must run before startServer. getInstance instead builds one shared,
 * already started server whose MaxRequestsConnector takes sockets accepted elsewhere, through
 * createEndPoint and registerEndPoint.
 */
package com.inet.report;

import com.inet.remote.gui.RemoteInterfaceServlet;
import com.inet.report.permissions.LoginServlet;

import java.net.Socket;

import org.mortbay.io.bio.SocketEndPoint;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.log.Log;
import org.mortbay.servlet.GzipFilter;
import org.mortbay.thread.QueuedThreadPool;

public class ReportServer extends Server {

    static {
        // Runs when the class loads, so Jetty logging goes through BaseUtilsLogger before any
        // server is built.
        Log.setLog(new BaseUtilsLogger());
    }

    private int port;

    private int acceptQueueSize;

    /**
     * Set only by setupReportContext, so on a server built with configureServer it stays null and
     * the endpoint methods do nothing.
     */
    private MaxRequestsConnector socketConnector;

    private static ReportServer _instance;

    private ReportServlet reportServlet;

    public ReportServer(int port, int acceptQueueSize) {
        super();
        this.port = port;
        this.acceptQueueSize = acceptQueueSize;
    }

    public void configureServer() {
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setReuseAddress(false);
        connector.setPort(port);
        connector.setStatsOn(true);
        connector.setMaxIdleTime(30000);
        connector.setLowResourceMaxIdleTime(3000);
        connector.setAcceptQueueSize(acceptQueueSize);
        connector.setName("Select Channel Connector, bound to host " + connector.getHost());

        addConnector(connector);

        QueuedThreadPool pool = new QueuedThreadPool();
        // One thread more than the request limit: the default "8" gives 9 threads, while "1" gives
        // 2, which the max below raises to 4.
        int requests = Integer.parseInt(ReportConfig.settings.get("MaxHttpRequests", "8")) + 1;
        pool.setMaxThreads(Math.max(requests, 4));
        setThreadPool(pool);

        // The remote interface is optional: any Throwable, such as a missing library class, is
        // caught, and the server carries on without /remote.
        try {
            Context remoteInterface = new Context(this, "/remote", Context.SESSIONS);
            remoteInterface.setResourceBase("");
            remoteInterface.addServlet(new ServletHolder(new RemoteInterfaceServlet()), "/*");

        } catch (Throwable t) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Could not create remote interface. Please"
                    + " ensure that the classpath contains the Echo2 libraries.");
            }
        }

        Context LoginServlet = new Context(this, "/LoginServlet", Context.SESSIONS);
        LoginServlet.setResourceBase("");
        LoginServlet.addServlet(new ServletHolder(new LoginServlet()), "/*");

        // The root context serves every path not under /remote or /LoginServlet, and its responses
        // pass through the gzip filter.
        Context reportContext = new Context(this, "/", Context.SESSIONS);
        reportContext.setResourceBase("");
        reportContext.addFilter(new FilterHolder(new GzipFilter()), "/*", 0);
        reportContext.addServlet(new ServletHolder(new ReportServlet()), "/*");
    }

    private void setupReportContext() {
        socketConnector = new MaxRequestsConnector();
        addConnector(socketConnector);
        Context reportContext = new Context(this, "/", Context.SESSIONS);
        reportContext.setResourceBase("");
        reportServlet = new ReportServlet();
        reportContext.addServlet(new ServletHolder(reportServlet), "/*");
    }

    public void startServer() throws Exception {
        start();
    }

    public void stopServer() throws Exception {
        stop();
    }

    /**
     * The first call builds a server with port 0 and the socket connector, then starts it; if
     * start fails, the trace is printed and the unstarted instance is still kept and returned.
     */
    public static ReportServer getInstance() {
        if (_instance == null) {
            _instance = new ReportServer(0, 0);
            _instance.setupReportContext();
            try {
                _instance.start();
            } catch (Exception e) {
                BaseUtils.printStackTrace(e);
            }

        }
        return _instance;
    }

    public SocketEndPoint createEndPoint(Socket socket) {
        if (socketConnector != null) {
            return socketConnector.createEndPoint(socket);
        }
        return null;
    }

    /**
     * Has effect only on the getInstance server, since reportServlet is assigned only in
     * setupReportContext.
     */
    public void setPropertiesChecker(PropertiesChecker checker) {
        if (reportServlet != null) {
            reportServlet.setPropertiesChecker(checker);
        }
    }

    public void registerEndPoint(SocketEndPoint endpoint) {
        if (socketConnector != null) {
            socketConnector.dispatchConnection(endpoint);
        }
    }
}
