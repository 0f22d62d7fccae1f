package com.inet.report;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.log.Log;

/**
 * Server configuration listener which runs an embedded Jetty server with the configured connectors.
 */
public class Listener implements PropertiesChecker
{
    private CCJettyServer jettyServer;

    private ArrayList<ListenerConnector> listenerConnectors;

    private static final String CC_PROP_PREFIX = "cc:";

    static
    {
        // Set once when the class loads, so that Jetty logs through the adapter before any server
        // is created.
        Log.setLog( new JettyLoggerAdapter() );
    }

    /**
     * Create a new Listener with settings from configuration and without autodetecting free ports.
     * 
     * @throws IOException
     */
    public Listener() throws IOException
    {
        this( new ListenerSettings( true, false, null ) );
    }

    /**
     * Create a new Listener with settings from configuration
     * 
     * @param autodetect
     *            specifies if free portes are automatically detected.
     * @throws IOException
     */
    public Listener( boolean autodetect ) throws IOException
    {
        this( new ListenerSettings( true, autodetect, null ) );
    }

    Listener( boolean autodetect, Properties configuration ) throws IOException
    {
        // The configuration from the properties must become current before the settings are read
        // from it by the following init call.
        createConfigurationFromProperties(configuration );
        init( new ListenerSettings( true, autodetect, null ) );
    }

    /**
     * Create a new Listener.
     * 
     * @param port
     *            the port to listen to.
     * @throws IOException
     */
    public Listener( int port ) throws IOException
    {
        ListenerSettings settings = new ListenerSettings();
        settings.addPlainConnector( port );
        init( settings );
    }
    
    /**
     * Create a new Listener.
     * 
     * @param port
     *            the port to listen to.
     * @throws IOException
     */
    public Listener( boolean autodetect, int port ) throws IOException
    {
        ListenerSettings settings = new ListenerSettings();
        settings.addPlainConnector( port, autodetect );
        init( settings );
    }

    /**
     * Create a new Listener.
     * 
     * @param settings
     *            the listener settings
     * @throws IOException
     */
    public Listener( ListenerSettings settings ) throws IOException
    {
        init( settings );
    }

    /**
     * Create configuration in memory and set as current config.
     * 
     * @param configProperties
     */
    private void createConfigurationFromProperties( Properties configProperties )
    {
        /*
         * Set cli properties in config if something is specified
         */
        if( configProperties != null && configProperties.size() > 0 )
        {
            ConfigurationManager configManager = ConfigurationManager.getInstance();
            // Creates an in-memory configuration whose name is made unique by the current time,
            // and makes it current; if the properties are null or empty, the current configuration
            // stays as it is.
            Configuration commandLineConfig = configManager.create( 4, "temp "
                + System.currentTimeMillis() );
            commandLineConfig.putAll( configProperties );

            configManager.setCurrent( commandLineConfig );
        }
    }

    private void init( ListenerSettings settings ) throws IOException
    {
        /* make sure the Jetty logger exists */
        LogManager.getLogger( "Jetty" );

        // Empty settings are rejected before any global state is changed, such as the standalone
        // flag or the context class loader.
        if( settings == null )
        {
            throw new IOException( "No settings defined. Starting the listener is not possible!" );
        }

        ArrayList<ListenerConnector> listenerConnectors = settings.getConnectors();

        if( listenerConnectors == null || listenerConnectors.size() == 0 )
        {
            throw new IOException( "No connectors added. At least one plain or secure connection must be set." );
        }

        // Marks the process as a standalone server; this happens even if the later startup fails.
        BaseUtils.IS_STANDALONE_SERVER = true;
        if( Thread.currentThread().getContextClassLoader() == null )
        {
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

        }
        try
        {
            // Checks that Jetty is loadable before starting, so a missing library gives a clear
            // message instead of a class loading error later.
            getClass().getClassLoader().loadClass( "org.eclipse.jetty.server.Server" );
        }
        catch( Throwable e )
        {
            String msg = "Could not start Listener. Library CCjetty.jar, CCjetty-util.jar or CCservlet-api-2.5.jar is missing in the classpath.";
            JettyLoggerAdapter.LOGGER.error( msg );
            JettyLoggerAdapter.LOGGER.error( e );
            throw new IOException( msg );
        }

        System.setProperty( "org.eclipse.jetty.util.log.class", JettyLoggerAdapter.class.getName() );

        // In first step, check if random ports are requested.
        // These ports need to be initialized at the end to prevent port conflicts with other connectors specifying
        // specific ports
        ArrayList<ListenerConnector> delayedInitConnectors = new ArrayList<ListenerConnector>();
        // Connectors with a fixed port come first, so that the autodetected ports can avoid them.
        this.listenerConnectors = new ArrayList<ListenerConnector>();

        for( ListenerConnector listenerConnector : listenerConnectors )
        {
            if( listenerConnector.isAutodetectPort() )
            {
                delayedInitConnectors.add( listenerConnector );
            }
            else
            {
                this.listenerConnectors.add( listenerConnector );
            }
        }

        for( ListenerConnector listenerConnector : delayedInitConnectors )
        {
            int checkPort = listenerConnector.getPort();
            // Starting from the configured port, detectFreePort finds a free port. If that port
            // clashes with a fixed connector on the same bind address, the search repeats from the
            // next number. For example, if 9000 is free but fixed elsewhere, 9001 is tried next.
            portSearch: while( checkPort <= 65535 )
            {
                if( !listenerConnector.detectFreePort( checkPort ) )
                {
                    // Thrown when detectFreePort fails, which also happens if the connector is not
                    // set to autodetect.
                    throw new IOException( "Could not detect a free port for " + listenerConnector.getType()
                        + " connector at port " + listenerConnector.getPort() + " and bind address "
                        + listenerConnector.getBindAddress() );
                }
                boolean conflictFound = false;
                for( ListenerConnector existingConnector : this.listenerConnectors )
                {
                    if( listenerConnector.getPort() == existingConnector.getPort()
                        && (listenerConnector.getBindAddress() == null ? existingConnector.getBindAddress() == null
                            : listenerConnector.getBindAddress().equals( existingConnector.getBindAddress() )) )
                    {
                        conflictFound = true;
                        break;
                    }
                }
                if( !conflictFound )
                {
                    break portSearch;
                }
                checkPort++;
            }
            this.listenerConnectors.add( listenerConnector );
        }
        // the ports the server listens on, for the plugins that check ports (the setup wizard's web server step)
        StringBuilder ports = new StringBuilder();
        for( ListenerConnector connector : this.listenerConnectors )
        {
            ports.append( ports.length() > 0 ? "," : "" ).append( connector.getPort() );
        }
        com.inet.plugin.ServerPluginManager.getInstance().getStartProperties().setProperty( com.inet.shared.servlet.PortChecker.SERVER_PORTS, ports.toString() );

        PropertiesChecker propertiesChacker = null;
        // Only a subclass of Listener is registered as the properties checker; a plain Listener
        // clears the global checker to null.
        if( this.getClass() != Listener.class )
        {
            /* save registered properties-checker */
            propertiesChacker = this;
        }
        // use this properties-checker
        Utils.propertiesChecker = propertiesChacker;

        try
        {
            jettyServer = new CCJettyServer( this.listenerConnectors );
            jettyServer.init();
            jettyServer.startServer();
        }
        catch( Throwable e )
        {
            // Jetty might use MultiException to list multiple causes which needs to be handled separately
            if( e instanceof MultiException )
            {
                List<Throwable> throwables = ((MultiException)e).getThrowables();
                for( Throwable throwable : throwables )
                {
                    if( throwable instanceof BindException )
                    {
                        JettyLoggerAdapter.LOGGER
                            .error( "Listener can not create a server socket, a specified port is already in use: "
                                + throwable.getMessage() );
                    }
                    else
                    {
                        JettyLoggerAdapter.LOGGER.error( throwable );
                    }
                    // The MultiException itself is replaced by the first contained exception, which is rethrown.
                    if( e instanceof MultiException )
                    {
                        // After the loop, e holds the last contained throwable, which is the one
                        // rethrown below. If the list is empty, the MultiException itself is
                        // rethrown.
                        e = throwable;
                    }
                }
            }
            else if( e instanceof BindException )
            {
                JettyLoggerAdapter.LOGGER
                    .error( "Listener can not create a server socket, a specified port is already in use: "
                        + e.getMessage() );
            }
            else
            {
                JettyLoggerAdapter.LOGGER.error( e );
            }
            // The partly started server is stopped before the exception is rethrown, so a failed
            // init leaves no running server.
            stop();
            if( e instanceof IOException )
            {
                throw (IOException)e;
            }
            // Exceptions that are not IOException are wrapped, so callers only ever see
            // IOException.
            throw new IOException( e );
        }

        for( ListenerConnector connector : this.listenerConnectors )
        {
            JettyLoggerAdapter.LOGGER
                .status( "Waiting for " + connector.getType() + " client requests on port " + connector.getPort()
                    + (connector.getBindAddress() == null ? "" : " at " + connector.getBindAddress()) + "." );
        }
    }

    /**
     * Starts the servlet container until you stop the application (for example, by pressing Ctrl+C/Strg+C).
     * 
     * @param args
     */
    public static void main( String[] args )
    {
        try
        {
            Set<Map.Entry<Object, Object>> sysProperties = System.getProperties().entrySet();
            Properties configProperties = new Properties();

            for( Map.Entry<Object, Object> entry : sysProperties )
            {
                Object keyObject = entry.getKey();
                // Only system properties whose key starts with "cc:" (in any case) are used, with
                // the prefix removed. For example, "CC:listener.port" becomes "listener.port".
                if( keyObject instanceof String && ((String)keyObject).toLowerCase().startsWith( CC_PROP_PREFIX ) )
                {
                    configProperties.put( ((String)keyObject).substring( CC_PROP_PREFIX.length() ), entry.getValue() );
                }
            }

            if( configProperties.size() > 0 )
            {
                Configuration currentConfig = ConfigurationManager.getInstance().getCurrent();
                Properties currentProps = currentConfig.getProperties();
                // Specified properties override the current configuration
                currentProps.putAll( configProperties );
                configProperties = currentProps;
            }

            new Listener( false, configProperties );
        }
        catch( Throwable e )
        {
            JettyLoggerAdapter.LOGGER.error( e );
            /* exit with error state */
            System.exit( 1 );
        }
    }

    /**
     * Returns the URL String of the first connector which includes the protocol, host, and port.
     * For example: "http://server.example:614".
     * 
     * @return the URL String of the first connector
     */
    public String getUrlString()
    {
        if( listenerConnectors == null || listenerConnectors.size() == 0 )
        {
            throw new IllegalStateException(
                "No connector added to Listener. Please specify at least one connector." );
        }
        // Only the first connector is used, so with several connectors the URL reflects whichever
        // was listed first.
        ListenerConnector connector = listenerConnectors.get( 0 );
        String protocol = ListenerSettings.CONNECTIONTYPE_SECURE.equals( connector.getType() ) ? "https" : "http";
        // A null bind address means all interfaces, so localhost is used to build a reachable URL.
        String host = connector.getBindAddress() == null ? "localhost" : connector.getBindAddress();
        return protocol + "://" + host + ":" + connector.getPort();
    }
    
    /**
     * Get the port of the first connection.
     * 
     * @return the port
     * @throws IllegalStateException
     *             if no connector was set
     */
    public int getPort()
    {
        if( listenerConnectors == null || listenerConnectors.size() == 0 )
        {
            throw new IllegalStateException(
                "No connector added to Listener. Please specify at least one connector." );
        }
        return listenerConnectors.get( 0 ).getPort();
    }

    /**
     * @throws ReportException
     * @deprecated Add your custom PropertiesChecker with
     *             {@link ReportEngines#registerPersonalPropertiesChecker(PropertiesChecker)}
     */
    @Deprecated
    public void checkProperties( Properties properties ) throws ReportException
    {
    }

    /**
     * @throws ReportException
     * @deprecated Add your custom PropertiesChecker with
     *             {@link ReportEngines#registerPersonalPropertiesChecker(PropertiesChecker)}
     */
    @Override
    @Deprecated
    public void checkProperties( Properties properties, Object report ) throws ReportException
    {
        checkProperties( properties );
    }

    /**
     * @throws ReportException
     * @deprecated Add your custom PropertiesChecker with
     *             {@link ReportEngines#registerPersonalPropertiesChecker(PropertiesChecker)}
     */
    @Deprecated
    public void checkProperties( Engine engine, Properties properties ) throws ReportException
    {
    }

    /**
     * @throws ReportException
     * @deprecated Add your custom PropertiesChecker with
     *             {@link ReportEngines#registerPersonalPropertiesChecker(PropertiesChecker)}
     */
    @Override
    @Deprecated
    public void checkProperties( Engine engine, Properties properties, Object report ) throws ReportException
    {
        checkProperties( engine, properties );
    }

    /**
     * @throws ReportException
     * @deprecated Add your custom PropertiesChecker with
     *             {@link ReportEngines#registerPersonalPropertiesChecker(PropertiesChecker)}
     */
    @Override
    @Deprecated
    public void checkHtmlPageProperties( Properties properties ) throws ReportException
    {
    }

    /**
     * Stops the servlet container.
     * 
     * @throws IOException
     */
    public void stop() throws IOException
    {
        if( jettyServer != null )
        {
            // Does nothing if the server is not running. After this call the reference is cleared
            // even if stopping fails, so isRunning returns false.
            JettyLoggerAdapter.LOGGER.warn( "Listener.stop" );

            try
            {
                jettyServer.stopServer();
            }
            catch( Exception e )
            {
                JettyLoggerAdapter.LOGGER.warn( "Stopping listener failed." );
                JettyLoggerAdapter.LOGGER.warn( e );
            }
            jettyServer = null;
        }
    }

    /**
     * Returns <code>true</code> if the servlet container is running, otherwise <code>false</code>.
     * 
     * @return <code>true</code> if the servlet container is running, otherwise <code>false</code>.
     */
    public boolean isRunning()
    {
        return jettyServer != null && jettyServer.isRunning();
    }
}
