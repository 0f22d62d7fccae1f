/*
 * Embeds a Jetty server for the report service. init turns each ListenerConnector into a Jetty
 * connector, either plain or TLS, sizes the thread pool from configuration, and installs one root
 * servlet context with sessions, a gzip filter, the report servlet and an XML-RPC servlet. init
 * must run before startServer, because the connectors and the handler only exist after it.
 * startServer and stopServer just drive Jetty's start and stop lifecycle. Every request passes
 * through handle, which resets the per-request log id before Jetty dispatches it.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.logging.LogID;
import com.inet.config.ConfigKey;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.report.config.structure.model.validator.async.SSLCertificateReader;
import com.inet.xmlrpc.InetXmlRpcServlet;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.net.ssl.KeyManagerFactory;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class CCJettyServer extends Server {

    /**
     * Connector settings in the order given. The first entry also names the session cookie in
     * init, so the list must not be empty.
     */
    private ArrayList<ListenerConnector> listenerConnectors;


    public CCJettyServer( ArrayList<ListenerConnector> listenerConnectors )
    {
        super();
        this.listenerConnectors = listenerConnectors;
    }


    public void init() throws IOException
    {
        for( ListenerConnector connector : listenerConnectors )
        {
            try
            {
                registerConnector( connector );
            }
            catch( GeneralSecurityException e )
            {
                // A security failure while building a TLS connector is wrapped so that init only
                // throws IOException. Connectors registered before the failing one stay added to
                // the server.
                throw new IOException( e );
            }
        }

        // Allows one thread more than the configured request limit, but never fewer than 4. A
        // limit of 2 gives 3, which is raised to 4; a limit of 10 gives 11.
        int maxThreads = MAX_HTTP_REQUESTS.get().intValue() + 1;
        // The cast relies on Jetty's default thread pool being a QueuedThreadPool, since no other
        // pool is set here.
        QueuedThreadPool threadPool = (QueuedThreadPool)getThreadPool();
        threadPool.setMaxThreads( Math.max( maxThreads, 4 ) );
        // Idle threads above the pool minimum are released after 10 seconds.
        threadPool.setIdleTimeout( 10000 );

        // WEB APP
        final ServletContextHandler root = new ServletContextHandler( ServletContextHandler.SESSIONS );
        setHandler( root );
        root.setContextPath( "/" );
        root.setResourceBase( "" );
        // session timeout of 30 minutes
        root.getSessionHandler().setMaxInactiveInterval( 1800 );
        root.getSessionHandler().addEventListener( new ExpandableHttpSessionListener() );
        // the request events go to the listeners of the plugins; without it the plugins block the requests
        root.addEventListener( new ExpandableServletRequestListener() );

        // add filter to encode the response data if the accept-encoding contains gzip
        FilterHolder filterHolder = new FilterHolder( new SaveGzipFilter() );
        // Responses below 256 bytes are sent uncompressed, and only the MIME types listed next are
        // compressed.
        filterHolder.setInitParameter( "minGzipSize", "256" );
        filterHolder.setInitParameter( "mimeTypes", "application/crystalclear,image/bmp,text/css,text/x-comma-separated-values,text/html,application/vnd.oasis.opendocument.spreadsheet,application/pdf,application/ps,application/msword,application/javascript,application/x-javascript,application/json,image/svg+xml,text/plain,application/vnd.ms-excel,text/xml" );
        // Mapped for every dispatcher type, so forwarded, included, error and async dispatches are
        // filtered as well as direct requests.
        root.addFilter( filterHolder, "/*", EnumSet.allOf( DispatcherType.class ) );
        // Mapping to "/" makes the report servlet the default one, serving every path that no more
        // specific mapping claims.
        root.addServlet( new ServletHolder( new ReportServlet() ), "/" );
        try
        {
            root.addServlet( new ServletHolder( new InetXmlRpcServlet() ), "/xmlrpc/*" ); //$NON-NLS-1$
        }
        catch( Throwable t )
        {
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "Could not create XMLRPC interface." ); //$NON-NLS-1$
            }
        }

        // The cookie name carries the first connector's port, e.g. port 9000 gives
        // "SESSIONID9000". Servers on different ports of one host therefore keep separate session
        // cookies.
        root.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", "SESSIONID" + listenerConnectors.get( 0 ).getPort());

    }


    /**
     * Builds one connector. Type "secure" gets TLS from the connector's certificate reader; any
     * other type gets plain HTTP. The connector is added to this server but is not opened until
     * start.
     */
    private void registerConnector( ListenerConnector connector ) throws GeneralSecurityException, IOException
    {
        ServerConnector serverConnector = null;

        if( "secure".equals( connector.getType() ) )
        {
            // Create keystore from the certificate and key of the connector
            final KeyStore keyStore = KeyStore.getInstance( "JKS" );
            // Loading from a null stream creates an empty keystore, ready for entries.
            keyStore.load( null, "jetty".toCharArray() );

            SSLCertificateReader reader = connector.getSslCertificateReader();
            keyStore.setCertificateEntry( "jetty", reader.getCertificate() );
            // The private key is stored with a one-element chain holding just its own certificate.
            // It uses the same alias and password that the SSL factory is given below.
            keyStore.setKeyEntry( "jetty", reader.getPrivateKey(), "jetty".toCharArray(), new Certificate[]{ reader.getCertificate() } );

            // Create key manager
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( "SunX509" );
            keyManagerFactory.init( keyStore, "jetty".toCharArray() );

            SslContextFactory factory = new SslContextFactory( true );
            factory.setKeyStore( keyStore );
            factory.setKeyStorePassword( "jetty" );
            factory.setKeyManagerPassword( "jetty" );
            factory.setTrustAll( true );
            // Passing the factory makes this connector speak TLS on its port.
            serverConnector = new ServerConnector( this, factory );
        }
        else
        {
            serverConnector = new ServerConnector( this );
        }

        // os.name is matched case-insensitively against "windows", with an empty name when the
        // property is missing. Address reuse is off on a match and on otherwise.
        if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 )
        {
            serverConnector.setReuseAddress( false );
        }
        else
        {
            serverConnector.setReuseAddress( true );
        }
        serverConnector.setPort( connector.getPort() );

        // The listen backlog, i.e. connections queued before Jetty accepts them, is set to the
        // configured concurrent request limit.
        serverConnector.setAcceptQueueSize( MAX_CONCURRENT_REQUESTS.get().intValue() );
        String bindAddress = connector.getBindAddress();
        // Without a bind address the host stays null, and the connector listens on all interfaces.
        if( bindAddress != null )
            serverConnector.setHost( bindAddress );
        serverConnector.setName( "ServerConnector, bound to host " + (serverConnector.getHost() == null ? "0.0.0.0" : serverConnector.getHost()) );

        addConnector( serverConnector );
    }


    @Override
    public void handle( HttpChannel connection ) throws IOException, ServletException
    {
        // The reset comes first, so the ignore flag set next applies to a later reset, not to this
        // one. Each request therefore starts with a fresh log id.
        LogID.reset();
        LogID.ignoreNextReset();
        super.handle( connection );
    }


    public void startServer() throws Exception
    {
        start();
    }


    public void stopServer() throws Exception
    {
        stop();
    }


    /**
     * Both limits are read only while init and registerConnector run. A running server keeps the
     * sizes it got then.
     */
    private static final ConfigValue<Integer> MAX_CONCURRENT_REQUESTS = new ConfigValue<Integer>( ConfigKey.MAX_CONCURRENT_REQUESTS );
    private static final ConfigValue<Integer> MAX_HTTP_REQUESTS = new ConfigValue<Integer>( ConfigKey.MAX_HTTP_REQUESTS );
}
