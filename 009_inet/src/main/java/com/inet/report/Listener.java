package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.schedule.Scheduler;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

/**
 * The Listener is a standalone server that listens on a TCP/IP Port for HTTP
 * Requests and passes the rendered report back to the client.
 * <p>
 * System properties with the prefix "cc:" are copied into a temporary
 * configuration when the Listener is started from the command line.
 * </p>
 */

public class Listener implements PropertiesChecker {

    private HttpServer server;

    private int port;

    /**
     * Filled only by the command-line constructor from "cc:" system properties. When not empty,
     * startServer applies it to a temporary configuration.
     */
    private Properties configProperties = new Properties();

    private static final String CC_PROP_PREFIX = "cc:";

    /**
     * Creates and starts a listener on the default port of the system. Errors
     * while starting are ignored.
     */
    public Listener() {
        // Start errors are swallowed; check getPort or the log to see whether the server is
        // running.
        try {
            startServer( false, 0 );
        } catch( IOException e ) {
            // Do nothing because this method is the wrapper.
        }
    }

    /**
     * Creates and starts a listener.
     * 
     * @param alwaysTryNewPort true to allways try to find a free port if the
     *            given port is busy.
     */
    public Listener( boolean alwaysTryNewPort ) {
        try {
            startServer( alwaysTryNewPort, 0 );
        } catch( IOException e ) {
            // Do nothing because this method is the wrapper.
        }
    }

    private Listener( final boolean alwaysTryNewPort, final String[] args ) {
        // Alwyas copy all properties with a "cc:" prefix to configuration.
        for( Map.Entry<Object, Object> entry : System.getProperties().entrySet() ) {
            final Object key = entry.getKey();
            // The prefix is matched without regard to case, but the key is copied with its case as
            // given, minus the first three characters: "cc:listener.port" becomes "listener.port".
            if( key instanceof String && ( (String)key ).toLowerCase().startsWith( CC_PROP_PREFIX ) ) {
                configProperties.put( ( (String)key ).substring( CC_PROP_PREFIX.length() ), entry.getValue() );
            }
        }
        try {
            startServer( alwaysTryNewPort, 0 );
        } catch( IOException e ) {
            // Do nothing because this method is the wrapper.
        }
    }

    /**
     * Creates and starts a listener on the given port. Errors while starting
     * are ignored. See {@link #Listener(int, boolean)} for more info.
     * 
     * @param port the port to use
     */
    public Listener( final int port ) {
        try {
            startServer( false, port );
        } catch( IOException e ) {
            // Do nothing because this method is the wrapper.
        }
    }

    /**
     * Creates and starts a server on the given TCP/IP port.
     * <p>
     * If starting the listener fails, the error is logged. If
     * <code>forceNewPort</code> is true the IOException is thrown, otherwise
     * it is ignored.
     * </p>
     * @param port the TCP port to listen to.
     * @param forceNewPort true to throw an IOException if the listener could not be started.
     * @throws IOException if the new listener could not be created on the given port.
     */
    public Listener( final int port, final boolean forceNewPort ) throws IOException {
        try {
            startServer( false, port );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
            // Only with forceNewPort is the failure passed on to the caller; otherwise the object
            // exists without a running server.
            if( forceNewPort ) {
                throw e;
            }
        }
    }

    /**
     * Creates and starts a listener on the given port.
     * 
     * @param alwaysTryNewPort true to search for the first free port starting
     *            at the given port.
     * @param port the requested port
     */
    public Listener( final boolean alwaysTryNewPort, final int port ) {
        try {
            startServer( alwaysTryNewPort, port );
        } catch( IOException e ) {
            // Do nothing because this method is the wrapper.
        }
    }

    /**
     * Creates and starts a listener on the given port.
     * 
     * @param alwaysTryNewPort true to search for the first free port starting
     *            at the given port.
     * @param port the requested port
     * @param forceNewPort true to throw an IOException if the listener could
     *            not be started.
     * @throws IOException if the new listener could not be created on the given port.
     */
    public Listener( final boolean alwaysTryNewPort, final int port, final boolean forceNewPort ) throws IOException {
        try {
            startServer( alwaysTryNewPort, port );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
            if( forceNewPort ) {
                throw e;
            }
        }
    }

    /**
     * Starts an HTTP server at the given port. If alwaysTryNewPort is set, the
     * first free port starting at the requested port is used.
     * 
     * @param alwaysTryNewPort true to search for the first free port starting
     *            at the requested port.
     * @param port the port to use. Values not GT 0 use the configured port.
     * @throws IOException if the new listener could not be created on the port.
     */
    private void startServer( final boolean alwaysTryNewPort, final int port ) throws IOException {
        // Sets the context class loader when there is none, so later loading through it finds this
        // library.
        if( Thread.currentThread().getContextClassLoader() == null ) {
            Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
        }
        // Add settings passed as System properties to configuration.
        if( configProperties.size() > 0 ) {
            final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            final Configuration current = configurationManager.getCurrent();
            // The copy gets a timestamped name in scope 4 so the current configuration is not
            // changed; the copy becomes current.
            final String tempName = "temp " + System.currentTimeMillis();
            configurationManager.copy( current.getScope(), current.getName(), 4, tempName );
            final Configuration configuration = configurationManager.get( 4, tempName );
            configuration.putAll( configProperties );
            configurationManager.setCurrent( configuration );
        }
        // Reloads after any change to the configuration so ReportSettings uses the merged values.
        ReportSettings.reloadConfiguration();

        try {
            // Checks that Jetty is on the classpath before anything else is set up, and gives a
            // clear error if it is not.
            getClass().getClassLoader().loadClass( "org.mortbay.jetty.Server" );
        } catch( Throwable thr ) {
            final String sError = "Could not start Listener. Library CCjetty.jar, CCjetty-util.jar or CCservlet-api-2.5.jar is missing in the classpath.";
            BaseUtils.printStackTrace( thr );
            BaseUtils.error( sError );
            throw new IOException( sError );
        }

        System.setProperty( "org.mortbay.log.class", JettyLogger.class.getName() );

        // A port of 0 or less uses the configured listener.port, which defaults to 9000.
        this.port = port <= 0 ? ReportSettings.getIntProperty( "listener.port", 9000 ) : port;
        int queueSize = ReportSettings.getIntProperty( "MaxConcurrentRequests", 500 );

        // If the client wants a free port then use the next available one.
        // Otherwise we will fail if the port number is in use.
        if( alwaysTryNewPort ) {
            ServerSocket serverSocket = null;
            // Probes ports upward from the requested one up to 64999, opening and closing a
            // ServerSocket for each. If none is free, port ends at 65000. The port is free only at
            // the moment of the probe.
            while( this.port < 65000 ) {
                try {
                    serverSocket = new ServerSocket( this.port, queueSize );
                    break;
                } catch( IOException ex ) {
                    // go ahead and test the next port
                } finally {
                    if( serverSocket != null ) {
                        serverSocket.close();
                    }
                }
                this.port++;
            }
        }
        try {
            BaseUtils.info( "TCP/IP port number:               " + this.port );
        } catch( Throwable thr ) {
            // continue
        }

        PropertiesChecker conFactory = null;
        // A subclass acts as its own PropertiesChecker; a plain Listener has none unless a class
        // is configured.
        if( this.getClass() != Listener.class ) {
            conFactory = this;
        }
        String className = ReportSettings.configuration.get( "PropertyChecker", "PropertyChecker" ).trim();
        try {
            // A configured class overrides the subclass choice. Failure to load the default name
            // is logged only at debug level, since it may simply not exist.
            if( !className.isEmpty() ) {
                Class< ? > clazz = (Class< ? >)BaseUtils.classForName( className );
                conFactory = (PropertiesChecker)clazz.newInstance();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[PropertiesChecker] using class \"" + className + "\"" );
                }
            }
        } catch( Throwable e ) {
            if( className.equals( "PropertyChecker" ) ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[PropertiesChecker] no default PropertiesChecker found" );
                }
            } else {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "[PropertiesChecker] could not load class \"" + className + "\" reason:" + e.getClass().getName() );
                }
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( e );
                }
            }
        }

        // Set globally, so the most recently started Listener decides the checker for the whole
        // process.
        ReportSettings.propertiesChecker = conFactory;

        try {
            server = new HttpServer( this.port, queueSize );
            server.init();
            server.start();
        } catch( Throwable thr ) {
            if( thr instanceof BindException ) {
                BaseUtils.error( "Listener can not create a server socket because the specified port: " + this.port + " is already in use." );
            } else {
                // Log the error ONLY (do not use BaseUtils.logWarning() here)
                BaseUtils.printStackTrace( thr );
            }
            // Cleans up after a failed start; only IOExceptions are rethrown, and other errors
            // return with no server.
            stop();
            if( thr instanceof IOException ) {
                throw (IOException)thr;
            }
            // return if this error was not cause from IOException
            return;
        }

        try {
            // Failure to start the scheduler is logged and does not stop the listener.
            Scheduler.getInstance();
        } catch( Throwable thr ) {
            BaseUtils.warning( "Loading scheduler interface failed." );
            BaseUtils.logWarning( thr );
        }

        BaseUtils.status( "Waiting for client requests on port " + this.port + "." );
    }

    /**
     * Start the Listener from the command line.
     * 
     * @param args the command line arguments
     */
    public static void main( final String[] args ) {
        try {
            new Listener( false, args );
        } catch( Throwable thr ) {
            BaseUtils.printStackTrace( thr );
        }
    }

    /**
     * Returns a String representation of the URL that can be used to reach the
     * Listener.
     * 
     * @return The URL that can be used to reach the Listener.
     */
    public String getUrlString() {
        // Always points at the local host with the port in use.
        return "http://LocalHost:" + port;
    }

    /**
     * Returns the port on which the Listener is listening for requests.
     * 
     * @return The port on which the Listener is listening for requests.
     */
    public int getPort() {
        return port;
    }

    /**
     * By default this method does nothing. <br>
     * To substitute this behaviour you should create your own ConFactory:
     * 
     * <pre>
     * public class MyConFactory implements com.inet.report.PropertiesChecker {
     * 
     *      public void checkProperties( final Properties request ) {
     *          // own code
     *      }
     *      
     *      public void checkHtmlPageProperties( final Properties cfgProp ) {
     *          // own code
     *      }
     *      
     * }
     * </pre>
     * 
     * {@inheritDoc}
     * 
     * @see PropertiesChecker#checkProperties(Properties)
     */
    public void checkProperties( final Properties properties ) throws ReportException {
        // Leerimplementierung.
    }

    /**
     * {@inheritDoc}
     */
    public void checkProperties( final Properties properties, final Object auxiliary ) throws ReportException {
        // The auxiliary argument is ignored, so subclasses only need to override the simple form.
        checkProperties( properties );
    }

    /**
     * {@inheritDoc}
     */
    public void checkProperties( final Engine engine, final Properties properties ) throws ReportException {
        // Leerimplementierung.
    }

    /**
     * {@inheritDoc}
     */
    public void checkProperties( final Engine engine, final Properties properties, final Object auxiliary ) throws ReportException {
        checkProperties( engine, properties );
    }

    /**
     * {@inheritDoc}
     */
    public void checkHtmlPageProperties( final Properties properties ) throws ReportException {
        // Leerimplementierung.
    }

    /**
     * Stops the HTTP server if it is running. You don't need to close it but
     * it is safe to do so.
     * 
     * @throws IOException some undefined io error in the http server
     */
    public void stop() throws IOException {
        if( server != null ) {
            BaseUtils.warning( "Listener.stop" );
            try {
                server.shutdown();
            } catch( Exception ex ) {
                BaseUtils.warning( "Stopping listener failed." );
                BaseUtils.logWarning( ex );
            }
            server = null;
        }
        // Shuts down ReportSettings even when no server was running.
        ReportSettings.shutdownAll();
    }
}
