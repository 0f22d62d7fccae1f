package com.inet.report;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.reader.ReportReader;
import com.inet.report.schedule.Scheduler;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.util.log.Log;

/**
 *  With this class you can start a HTTP-Server, that handles servlet requests
 *  and engine interactions through an internal servlet.
 *  <p />
 *  How to start this class as standalone server application:
 *  <blockquote><code>&nbsp;java &nbsp;-cp &nbsp;&lt;report jar&gt;;CCjetty.jar;CCjetty-util.jar;CCservlet-api-2.5.jar com.inet.report.Listener</code></blockquote>
 */
public class Listener implements PropertiesChecker {

    static {
        // The report logger is installed for Jetty when this class loads, before any server is
        // created.
        Log.setLog( new ReportLogger() );
    }

    private int port;

    private ReportHttpServer server;

    private Properties properties = new Properties();

    /**
     * creates a new server that listens on the configured port.
     */
    public Listener () {
        // Failures are swallowed here. A caller can only learn of a failed start through
        // isRunning().
        try {
            start( false, 0 );
        } catch( IOException e ) {
        }
    }

    /**
     * creates a new server that listens on the configured port.
     *
     * @param searchFreePort if true the server search for a free port
     */
    public Listener ( final boolean searchFreePort ) {
        try {
            start( searchFreePort, 0 );
        } catch( IOException e ) {
        }
    }

    /**
     * This constructor is the entry point for main. Every system property whose key starts with
     * "cc:", in any letter case, is copied without that prefix, so -Dcc:foo=1 becomes foo=1. When
     * any such keys exist, they are laid over the current configuration's properties so they win
     * over stored values. The merged set is what start installs.
     */
    private Listener ( final boolean searchFreePort, final String[] filesOrOptions ) {
        for( Map.Entry<Object, Object> e : System.getProperties().entrySet() ) {
            final Object k = e.getKey();
            if( k instanceof String ) {
                if( ( (String)k ).toLowerCase().startsWith( "cc:" ) ) {
                    properties.put( ( (String)k ).substring( 3 ), e.getValue() );
                }
            }
        }

        try {
            final int len = properties.size();
            if( len > 0 ) {
                Properties prop =
                    ConfigurationManager.getInstance().getCurrent().getProperties();
                prop.putAll( properties );
                properties = prop;
            }
            start( searchFreePort, 0 );
        } catch( IOException e ) {
        }
    }

    Listener ( final boolean searchFreePort, final Properties prop ) {
        properties.putAll( prop );
        try {
            start( searchFreePort, 0 );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Creates a new server that listens on a given port  per default.
     *
     * @param port port to use.
     */
    public Listener ( final int port ) {
        try {
            start( false, port );
        } catch( IOException e ) {
        }
    }

    /**
     * Creates a new server that listens on a given port  per default.
     *
     * @param port port to use.
     * @param doThrow if true throws an IOException
     * @throws IOException if the server could not be started
     */
    public Listener ( final int port, final boolean doThrow ) throws IOException {
        try {
            start( false, port );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
            if( doThrow ) {
                throw e;
            }
        }
    }

    /**
     * Creates a new server that listens on a given port  per default.
     *
     * @param searchFreePort if true the server search for a free port
     * @param port port to use.
     */
    public Listener ( final boolean searchFreePort, final int port ) {
        try {
            start( searchFreePort, port );
        } catch( IOException e ) {
        }
    }

    /**
     * Creates a new server that listens on a given port  per default.
     *
     * @param searchFreePort if true the server search for a free port
     * @param port port to use.
     * @param doThrow if true throws an IOException
     * @throws IOException  if the server could not be started
     */
    public Listener ( final boolean searchFreePort, final int port,
                      final boolean doThrow ) throws IOException {
        try {
            start( searchFreePort, port );
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
            if( doThrow ) {
                throw e;
            }
        }
    }

    /**
     * tries to start from a given port.
     *
     * @param searchFreePort if true the server search for a free port
     * @param port port to use.
     */
    private void start ( final boolean searchFreePort, final int port ) throws IOException {
        // The standalone flag is set before initialization and stop() never resets it. A missing
        // context class loader is replaced by this class's loader for code that resolves classes
        // through it.
        BaseUtils.IS_STANDALONE_SERVER = true;
        if( Thread.currentThread().getContextClassLoader() == null ) {
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
        }

        // set the properties used for initializing
        {
            if( properties.size() > 0 ) {
                ConfigurationManager cfgMngr = ConfigurationManager.getInstance();

                // This runs only when properties were supplied. They go into a new configuration
                // with a time-stamped name, which is made current before EngineInfo.initialize
                // runs.
                Configuration cfg =
                    cfgMngr.create( 4, "temp "
                                       + System.currentTimeMillis() );
                cfg.putAll( properties );
                cfgMngr.setCurrent( cfg );
            }
        }

        // let's go
        EngineInfo.initialize();

        // check if we have all necessary jars
        try {
            // Probing for the Jetty server class first turns a missing library into an IOException
            // with a readable message. Otherwise the failure would surface as a class-loading
            // error inside server construction.
            getClass().getClassLoader().loadClass( "org.eclipse.jetty.server.Server" );
        } catch( Throwable t ) {
            final String msg =
                "Could not start Listener. Library CCjetty.jar, CCjetty-util.jar or CCservlet-api-2.5.jar is missing in the classpath.";
            BaseUtils.printStackTrace( t );
            BaseUtils.error( msg );
            throw new IOException( msg );
        }

        System.setProperty( "org.eclipse.jetty.util.log.class",
                            ReportLogger.class.getName() );

        // A port of zero or less means "use the configured port". A configured value of zero or
        // less falls back to the default of that key.
        int startPort = port;
        if( startPort <= 0 ) {
            startPort =
                EngineInfo.getIntProperty(
                    ConfigKey.LISTENER_PORT.getKey(),
                    Integer.parseInt( ConfigKey.LISTENER_PORT.getDefault() ) ); // default
            if( startPort <= 0 ) {
                startPort =
                    Integer.parseInt( ConfigKey.LISTENER_PORT.getDefault() );
            }
        }
        this.port = startPort;

        // This value also serves as the backlog of the probe socket in the free-port search.
        final int maxWorkerThreads =
            EngineInfo.getIntProperty(
                ConfigKey.MAX_CONCURRENT_REQUESTS.getKey(),
                Integer.parseInt( ConfigKey.MAX_CONCURRENT_REQUESTS.getDefault() ) ); // default

        if( searchFreePort ) {
            // switch to next port, if port is not available
            for( this.port = startPort; this.port < 65000; this.port++ ) {
                try {
                    // Port is available if it can be created
                    new ServerSocket( this.port, maxWorkerThreads ).close();

                    // If someone already has bound it, the server
                    // will not be able to bind
                    try {
                        // A successful connect means something already accepts on this port even
                        // though the bind test passed, so the search moves on. Only a failed
                        // connect ends the loop.
                        new Socket( "127.0.0.1", this.port ).close();
                    } catch( IOException ex ) {
                        break;
                    }
                } catch( IOException ioex ) {
                    // no free port
                    continue;
                }
            }
        }
        try {
            BaseUtils.info( "TCP/IP port number:               " + this.port );
        } catch( final Throwable t ) {
            // no impact possible
        }

        // A subclass acts as its own properties checker. A configured class that loads
        // successfully replaces it. An empty class name keeps the subclass, or null for a plain
        // Listener.
        PropertiesChecker propertiesChecker = null;
        if( getClass() != Listener.class ) {
            // allow custom classes deriving Listener to override using this implicitly
            propertiesChecker = (PropertiesChecker)this;
        }
        // we always search for a class. Default is PropertyChecker
        String classNameString =
            EngineInfo.settings.get(
                ConfigKey.PROPERTY_CHECKER.getKey(), "PropertyChecker" );
        classNameString = classNameString.trim();
        // A load failure keeps the previous checker. A missing default "PropertyChecker" is
        // expected and is logged only at debug level. Any other name that fails to load produces a
        // warning.
        try {
            if( classNameString.length() > 0 ) {
                propertiesChecker =
                    (PropertiesChecker)BaseUtils.classForName( classNameString ).newInstance();
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[PropertiesChecker] using class \""
                                     + classNameString + "\"" );
                }
            }
        } catch( Throwable t ) {
            // ok, not defined or not in the classpath
            if( classNameString.equals( "PropertyChecker" ) ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[PropertiesChecker] no default PropertiesChecker found" );
                }
            } else {
                if( BaseUtils.isWarnEnabled() ) {
                    BaseUtils.warning( "[PropertiesChecker] could not load class \""
                                       + classNameString
                                       + "\" reason:" + t.getClass().getName() );
                }
                if( BaseUtils.isParanoid() ) {
                    BaseUtils.paranoid( t );
                }
            }
        }

        EngineInfo.propertiesChecker = propertiesChecker;

        try {
            this.server = new ReportHttpServer( this.port, maxWorkerThreads );
            this.server.init();
            this.server.startServer();

        } catch( Throwable t ) {
            if( t instanceof BindException ) {
                BaseUtils.error( "Listener can not create a server socket because the specified port: " + this.port
                                 + " is already in use." );
            } else {
                BaseUtils.printStackTrace( t );
            }
            // stop() releases a partly started server and the report reader before the failure is
            // rethrown. Throwables that are not IOException are wrapped, so callers only deal with
            // IOException.
            stop();
            if( t instanceof IOException ) {
                throw (IOException)t;
            }
            throw new IOException( t );
        }

        // load Scheduler interface, show errors if any.
        {
            try {
                // A scheduler failure is only logged, and the already running server is kept.
                Scheduler.getInstance();
            } catch( Throwable ex ) {
                BaseUtils.warning( "Loading scheduler interface failed." );
                BaseUtils.warning( ex );
            }
        }
        BaseUtils.status( "Waiting for client requests on port " + this.port + "." );
    }

    /**
     * Starts a standalone listener. System properties with the prefix "cc:" override the configuration.
     *
     * @param filesOrOptions String[] args
     */
    public static void main ( final String[] filesOrOptions ) {
        try {
            new Listener( false, filesOrOptions );
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
        }
    }

    /**
     * Because the listener is a HTTP-server you can start it with a browser by typing
     * this url in the address field.
     *
     * @return URL for http-start.
     */
    public String getUrlString () {
        // This uses the port actually chosen, which after a free-port search may differ from the
        // requested one.
        return "http://LocalHost:" + this.port;
    }

    /**
     * @return the port to be used by the listener.
     */
    public int getPort () {
        return this.port;
    }

    /**
     * do a basic check on the property settings
     *
     * @param prop the properties to check
     */
    public void checkProperties ( final Properties prop ) throws ReportException {
    }

    /**
     * do a basic check on the property settings
     *
     * @param prop the properties to check
     * @param priv additional object, not used here
     */
    @Override
    public void checkProperties ( final Properties prop, final Object priv ) throws ReportException {
        checkProperties( prop );
    }

    /**
     * do a basic check on the property settings
     *
     * @param engine  the engine
     * @param prop the properties to check
     */
    public void checkProperties ( final Engine engine, final Properties prop ) throws ReportException {
    }

    /**
     * do a basic check on the property settings
     *
     * @param engine  the engine
     * @param prop the properties to check
     * @param priv additional object, not used here
     */
    @Override
    public void checkProperties ( final Engine engine, final Properties prop, final Object priv ) throws ReportException {
        checkProperties( engine, prop );
    }

    /**
     * do a basic check on the property settings
     *
     * @param prop the properties to check
     */
    @Override
    public void checkHtmlPageProperties ( final Properties prop ) throws ReportException {
        return;
    }

    /**
     * stops the server.
     */
    public void stop () throws IOException {
        // server is cleared even if stopServer throws, so isRunning() reports false and a second
        // stop() skips this block. The shared report reader is stopped and detached as well.
        if( this.server != null ) {
            BaseUtils.warning( "Listener.stop" );
            try {
                this.server.stopServer();
            } catch( Exception t ) {
                BaseUtils.warning( "Stopping listener failed." );
                BaseUtils.warning( t );
            }
            this.server = null;
        }

        ReportReader rr = ReportReaderHolder.getReader();
        if( rr != null ) {
            rr.stop();
            ReportReaderHolder.setReader( null );
        }
    }

    /**
     * @return <code>true</code> if the server is running.
     */
    public boolean isRunning () {
        return this.server != null && this.server.isRunning();
    }
}
