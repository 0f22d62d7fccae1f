/*
 * Embeds a Jetty server for the reporting application. The constructor only stores the port and
 * the accept backlog. init() then builds the single connector, sizes the thread pool and mounts
 * every servlet under one root context, with sessions, a compression filter on all paths and a
 * catch-all report servlet. startServer and stopServer wrap Jetty's start and stop, and init must
 * run before startServer because the connector and handler are created only there. Every request
 * passes through handle, which resets the logging context before Jetty dispatches it.
 */
package com.inet.report;

import com.inet.adhoc.server.AdHocServlet;
import com.inet.remote.gui.RemoteInterfaceServlet;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.jnlp.JnlpServlet;
import com.inet.report.logging.LogContext;
import com.inet.report.permissions.FormularLoginServlet;
import com.inet.report.permissions.LoginServlet;
import com.inet.report.prompts.PromptServiceImpl;
import com.inet.report.tutorials.TutorialServlet;
import com.inet.report.util.ServletDispatcher;
import com.inet.servlet.help.HelpServlet;
import com.inet.xmlrpc.InetXmlRpcServlet;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class ReportHttpServer extends Server {

    private static Object lock = new Object();

    private int port;

    private int acceptQueueSize;

    /**
     * Nothing is bound or created here; the port and acceptQueueSize take effect only when init()
     * configures the connector.
     */
    public ReportHttpServer( int port, int acceptQueueSize ) {
        super();
        this.port = port;
        this.acceptQueueSize = acceptQueueSize;
    }

    public void init() {

        ServerConnector connector = new ServerConnector( this );
        // On Windows, SO_REUSEADDR lets a second socket bind a port already in use, so it is
        // turned off there. On other systems it lets a restarted server bind while old connections
        // are still in TIME_WAIT.
        if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 ) { //$NON-NLS-1$ //$NON-NLS-2$
            connector.setReuseAddress( false );
        } else {
            connector.setReuseAddress( true );
        }
        connector.setPort( port );
        connector.setAcceptQueueSize( acceptQueueSize );
        // getHost() is read before the setHost call below, so the name never shows the loopback
        // address set for standalone mode.
        connector.setName( "Select Channel Connector, bound to host " + connector.getHost() );//$NON-NLS-1$
        // bind only to localhost in standalone mode without a client ip
        if( StandaloneConfiguration.isStandaloneConfiguration() && StandaloneConfiguration.getClientIP() == null ) {
            // With no client IP configured in standalone mode, binding to loopback means only
            // local processes can connect. Otherwise the host stays unset and the connector
            // listens on all interfaces.
            connector.setHost( "127.0.0.1" );
        }

        addConnector( connector );

        // Limit the number of simultaneous threads servicing requests
        int maxHttpClients = Integer.parseInt( EngineInfo.configuration.get( ConfigKey.MAX_HTTP_REQUESTS.getKey(),
            ConfigKey.MAX_HTTP_REQUESTS.getDefault() ) ) + 1;
        // The maximum thread count is the configured request limit plus one, but never below 4.
        // For example, a setting of 2 gives 3, which is raised to 4, and a setting of 10 gives 11.
        QueuedThreadPool pool = ( QueuedThreadPool )getThreadPool();
        // use at least 4 threads
        pool.setMaxThreads( Math.max( maxHttpClients, 4 ) );
        // Minimize the time threads lie idle
        pool.setIdleTimeout( 10000 );

        // Build the Jetty handler
        Handler rootHandler = null;

        // The SESSIONS option gives the context a session handler, which the 30 minute timeout
        // below is set on.
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        // Set the context path to the root
        context.setContextPath( "/" ); //$NON-NLS-1$
        context.setResourceBase( "" ); //$NON-NLS-1$
        rootHandler = context; 

        // session timeout of 30 minutes
        context.getSessionHandler().getSessionManager().setMaxInactiveInterval( 30 * 60 );
        // Assign the handler
        setHandler( rootHandler );

        // Each optional interface is created in its own try block that catches Throwable. A
        // class-loading or construction failure is then only logged when error logging is enabled,
        // and the server still starts with the remaining paths.
        try {
            ServletHolder servlet = new ServletHolder( new RemoteInterfaceServlet() );
            context.addServlet( servlet, "/remote/*" ); //$NON-NLS-1$
        } catch( Throwable th ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "Could not create remote interface. " + "Please ensure that the classpath contains the Echo2 and RemoteGUI libraries." ); //$NON-NLS-1$
                BaseUtils.printStackTrace( th );
            }
        }
        
        // AdHoc interface
        try {
            ServletHolder holder = new ServletHolder( new AdHocServlet() );
            context.addServlet( holder, "/adhoc/*" ); //$NON-NLS-1$
        } catch( Throwable e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error("Could not create AdHoc interface."); //$NON-NLS-1$
                BaseUtils.error(e);
            }
        }

        // Add prompt service.
        try {
            ServletHolder servlet = new ServletHolder( new PromptServiceImpl() );
            context.addServlet( servlet, "/prompt/*" ); //$NON-NLS-1$
        } catch( Throwable th ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error("Could not create prompt interface. " + "Please ensure that the classpath contains the GWT libraries."); //$NON-NLS-1$
                BaseUtils.printStackTrace( th );
            }
        }

        // Failures for the JNLP servlet, and later for XML-RPC, are logged only at paranoid level,
        // unlike the other optional interfaces.
        try {
            ServletHolder servlet = new ServletHolder(new JnlpServlet());
            context.addServlet(servlet, "/jnlp/*"); //$NON-NLS-1$
        } catch( Throwable th ) {
            if( BaseUtils.isParanoid() ) {
                BaseUtils.paranoid("Could not create JNLP servlet."); //$NON-NLS-1$
            }
        }

        // Add help service.
        try {
            ServletHolder holder = new ServletHolder( new HelpServlet() );
            context.addServlet( holder, "/help/*" ); //$NON-NLS-1$
        } catch( Throwable th ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error("Could not create help servlet. " + "Please ensure that the classpath contains the RemoteGUI library."); //$NON-NLS-1$
                BaseUtils.printStackTrace( th );
            }
        }

        // add public servlet
        context.addServlet( new ServletHolder( new AnonymousServlet() ),
            "/public/*" ); //$NON-NLS-1$

        // login servlets
        context.addServlet( new ServletHolder( new LoginServlet() ), "/LoginServlet/*" ); //$NON-NLS-1$
        context.addServlet( new ServletHolder( new FormularLoginServlet() ), "/formularlogin/*" ); //$NON-NLS-1$

        // add tutorial servlet
        context.addServlet( new ServletHolder( new TutorialServlet() ), "/tutorials/*" ); //$NON-NLS-1$

        // StaticServlet for static resources
        for( String resourceBase : ServletDispatcher.staticPrefixes ) {
            context.addServlet( new ServletHolder( new StaticServlet() ), "/" + resourceBase + "*" ); //$NON-NLS-1$ 
        }

        try {
            context.addServlet( new ServletHolder( new InetXmlRpcServlet() ), "/xmlrpc/*" ); //$NON-NLS-1$
        } catch( Throwable t ) {
            if( BaseUtils.isParanoid() ) {
                BaseUtils.paranoid("Could not create XMLRPC interface."); //$NON-NLS-1$
            }
        }

        // add a compression filter around all servlets
        FilterHolder compressionFilter = new FilterHolder( new CompressingFilter() );
        compressionFilter.setInitParameter( "minGzipSize", "256" ); //$NON-NLS-1$ //$NON-NLS-2$
        compressionFilter.setInitParameter( "mimeTypes", //$NON-NLS-1$
            "application/crystalclear,image/bmp,text/css,text/x-comma-separated-values,"
                        + "text/html,application/vnd.oasis.opendocument.spreadsheet,application/pdf,"
                        + "application/ps,application/msword,application/javascript,application/x-javascript,"
                        + "application/json,image/svg+xml,text/plain,application/vnd.ms-excel,text/xml" );
        context.addFilter( compressionFilter, "/*", //$NON-NLS-1$  
            EnumSet.allOf( DispatcherType.class ) );

        // add the report servlet to the context
        ReportServlet inetAMPServlet = new ReportServlet();
        context.addServlet( new ServletHolder( inetAMPServlet ), "/*" ); //$NON-NLS-1$
    }
    
    /** {@inheritDoc} */
    @Override
    public void handle( HttpChannel<?> connection ) throws IOException, ServletException {
        // reset the logging context for every request
        LogContext.reset();
        // The reset and keepId run before super.handle so that logging during this request's
        // dispatch starts from a fresh context. Without it, the request could see state left on
        // the pooled thread by an earlier request.
        LogContext.keepId();
        super.handle( connection );
    }

    public void startServer() throws Exception {
        start();
    }

    public void stopServer() throws Exception {
        stop();
    }
}
