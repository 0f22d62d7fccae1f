package com.inet.webserver;

import com.inet.annotations.InternalApi;
import com.inet.http.ExpandableServletContextListener;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.http.PluginDispatcherServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.StartMode;
import com.inet.shared.servlet.PortChecker;

import java.net.BindException;
import java.util.Properties;

import javax.annotation.Nullable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * The embedded web server. It starts a Jetty server whose only servlet is the {@link PluginDispatcherServlet}, which
 * serves the registered plugin servlets by their path specs.
 * <p>
 * Start properties of the {@link ServerPluginManager} (the system properties are their defaults):
 * <ul>
 * <li>{@value #PROP_PORT}: the port, default {@value #DEFAULT_PORT}; 0 selects a free port</li>
 * <li>{@value #PROP_BIND_ADDRESS}: the address to listen on, default all addresses</li>
 * <li>{@value #PROP_AUTODETECT_PORT}: "true" to try the next ports if the port is in use</li>
 * </ul>
 * The server listens only if a server starter started the process ({@link StartMode}) or the start property
 * {@value #PROP_PORT} is set, so an engine in another program opens no port. The ports the server listens on are
 * written to the start property {@link PortChecker#SERVER_PORTS}.
 */
@PluginInfo(
    id = WebServerPlugin.PLUGIN_ID,
    version = ServerPlugin.CORE_VERSION,
    group = "system",
    description = "Embedded web server that serves the servlets of the plugins.",
    description_de = "Eingebetteter Webserver, der die Servlets der Plugins bereitstellt." )
@InternalApi
public class WebServerPlugin implements ServerPlugin
{
    /** Plugin id */
    public static final String PLUGIN_ID = "webserver";

    /** Start property with the port */
    public static final String PROP_PORT = "serverPort";

    /** Start property with the address to listen on */
    public static final String PROP_BIND_ADDRESS = "bindAddress";

    /** Start property, true to try the next ports if the port is in use */
    public static final String PROP_AUTODETECT_PORT = "autodetectPort";

    /** The port if none is set */
    public static final int DEFAULT_PORT = 9000;

    /** How many ports are tried with autodetectPort */
    private static final int AUTODETECT_TRIES = 100;

    private Server server;

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // the web server registers no extensions
    }

    /**
     * Starts the web server.
     * 
     * @param spm the plugin manager
     * @throws IllegalStateException if the server can not be started
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        Properties props = spm.getStartProperties();
        if( BaseUtils.IS_STANDALONE_SERVER || !StartMode.isDeprecatedStarter() && props.getProperty( PROP_PORT ) == null )
        {
            // the standalone Listener serves the plugin servlets on its own Jetty (ReportServlet); an engine in a program
            // that no server starter started and that names no port opens none
            return;
        }
        int port = parsePort( props.getProperty( PROP_PORT ) );
        String bindAddress = props.getProperty( PROP_BIND_ADDRESS );
        if( bindAddress != null && bindAddress.trim().isEmpty() )
        {
            bindAddress = null;
        }
        boolean autodetect = Boolean.parseBoolean( props.getProperty( PROP_AUTODETECT_PORT ) );
        int tries = autodetect && port > 0 ? AUTODETECT_TRIES : 1;
        Logger log = LogManager.getConfigLogger();
        for( int i = 0; i < tries; i++ )
        {
            try
            {
                start( bindAddress, port + i );
                int localPort = ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
                props.setProperty( PortChecker.SERVER_PORTS, Integer.toString( localPort ) );
                log.info( "Web server listens on http://" + ( bindAddress == null ? "localhost" : bindAddress ) + ':' + localPort + '/' );
                return;
            }
            catch( Exception e )
            {
                stop();
                // Jetty reports a port in use as IOException caused by a BindException
                boolean inUse = e instanceof BindException || e.getCause() instanceof BindException;
                if( !inUse || i + 1 == tries )
                {
                    throw new IllegalStateException( "The web server can not be started on port " + ( port + i ) + ": " + e, e );
                }
                log.warn( "Port " + ( port + i ) + " is in use, trying the next port" );
            }
        }
    }

    /**
     * Start Jetty.
     * 
     * @param bindAddress the address to listen on or null for all
     * @param port the port
     * @throws Exception if the start fails
     */
    private void start( @Nullable String bindAddress, int port ) throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( bindAddress );
        connector.setPort( port );
        server.addConnector( connector );

        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        // the web socket container, set as context attribute before the listeners below add their end points to it
        WebSocketServerContainerInitializer.configure( context, null );
        // the listeners delegate the servlet context and request events to the listeners of the plugins
        context.addEventListener( new ExpandableServletContextListener() );
        context.addEventListener( new ExpandableServletRequestListener() );
        ServletHolder holder = new ServletHolder( "dispatcher", new PluginDispatcherServlet() );
        holder.setInitOrder( 1 );
        context.addServlet( holder, "/*" );
        server.setHandler( context );
        server.start();
    }

    /**
     * Parse the port setting.
     * 
     * @param value the setting or null
     * @return the port
     * @throws IllegalArgumentException if the setting is not a port
     */
    private static int parsePort( @Nullable String value ) throws IllegalArgumentException
    {
        if( value == null || value.trim().isEmpty() )
        {
            return DEFAULT_PORT;
        }
        int port = Integer.parseInt( value.trim() );
        if( port < 0 || port > PortChecker.MAX_PORT )
        {
            throw new IllegalArgumentException( "Invalid " + PROP_PORT + ": " + value );
        }
        return port;
    }

    /**
     * Stop the server if it runs.
     */
    private void stop()
    {
        Server running = server;
        server = null;
        if( running != null )
        {
            try
            {
                running.stop();
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Stops the web server.
     */
    @Override
    public void reset()
    {
        stop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // the server keeps running
    }
}
