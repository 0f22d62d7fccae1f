package com.inet.report;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class starts the internal webserver and the report engine.
 *
 * It can also be started in JAVA Code:
 *
 * <pre>
 * <blockquote>
 * ReportServerLauncher.main(new String[0]);
 * </blockquote>
 * </pre>
 *
 * @see PropertiesChecker
 */
@Deprecated
public class ReportServerLauncher implements PropertiesChecker {

    /**
     * Create a new internal webserver and the report engine.
     */
    public ReportServerLauncher() throws IOException {
        // Port 0 and a null bind address leave those start properties as they are, and port
        // auto-detection is switched off.
        startServer( true, false, null, 0 );
    }

    /**
     * Create a new internal webserver and the report engine.
     *
     * @param autodetect autodetect the port
     * @param properties properties for initialization
     */
    ReportServerLauncher( boolean autodetect, Properties properties ) throws IOException {
        // The properties are made current before the start, so the configuration is already in
        // place when the server setup runs.
        applyProperties( properties );
        startServer( true, autodetect, null, 0 );
    }

    private void applyProperties( Properties properties ) {
        // Null or empty properties leave the current configuration unchanged.
        if( properties != null && properties.size() > 0 ) {
            // create a temporary configuration from the given properties and make it the current one
            ConfigurationManager confMgr = ConfigurationManager.getInstance();
            // The timestamp gives each temporary configuration its own name.
            Configuration conf = confMgr.create( 4, "temp " + System.currentTimeMillis() );
            conf.putAll( properties );
            confMgr.setCurrent( conf );
        }
    }

    /**
     * Start the server with the webserver plugin.
     *
     * @param startWebServer if web server start desired
     * @param autodetect if auto detection desired
     * @param bindAddress address to bind server
     * @param serverPort server port to use
     * @throws IllegalStateException if a server is already running or the webserver plugin is missing
     */
    private void startServer( boolean startWebServer, boolean autodetect, String bindAddress, int serverPort ) throws IllegalStateException {
        ServerPluginManager spm = ServerPluginManager.getInstance();

        // A manager already in INIT state means a server was started before in this JVM. The
        // plugin check only selects the message.
        if( spm.getState() == ServerPluginManager.ServerPluginManagerState.INIT ) {
            if( spm.isPluginLoaded( "webserver" ) ) {
                throw new IllegalStateException( "There is already one server running in this JVM. You can start only once." );
            }
            throw new IllegalStateException(
                "There is no webserver plugin. Please add webserver.zip to the plugins directory." );
        }

        Properties startProperties = spm.getStartProperties();
        // This is always written, so any earlier value in the start properties is replaced.
        startProperties.setProperty( "autodetectPort", Boolean.toString( autodetect ) );
        if( bindAddress != null ) {
            startProperties.setProperty( "bindAddress", bindAddress );
        }
        // Only positive ports are written. Zero or a negative port keeps the existing setting.
        if( serverPort > 0 ) {
            startProperties.setProperty( "serverPort", Integer.toString( serverPort ) );
        }

        // Only subclasses are installed as checker, because the checks of this class do nothing.
        Utils.propertiesChecker = getClass() == ReportServerLauncher.class ? null : this;
        StartMode.markDeprecatedStarter();
        // The start properties are set above so that the setup that follows sees them.
        Utils.initClearReports();

        // After setup the manager has to be in INIT state. A stored startup error becomes the
        // cause of the exception.
        if( spm.getState() != ServerPluginManager.ServerPluginManagerState.INIT ) {
            IllegalStateException ise = new IllegalStateException( "Plugin Manager was not init: " + spm.getState() );
            Throwable error = spm.getThrowable();
            if( error != null ) {
                ise.initCause( error );
            }
            throw ise;
        }
        // startWebServer has no effect here. A loaded webserver plugin is required in every case.
        if( spm.isPluginLoaded( "webserver" ) ) {
            // ok, startWebServer ignored
        } else {
            throw new IllegalStateException(
                "There is no webserver plugin. Please add webserver.zip to the plugins directory." );
        }
    }

    /**
     * Start the webserver and the report engine.<br>
     * System properties with the prefix "cc:" are added, without the prefix, to the current configuration.
     *
     * @param arg not used
     */
    public static void main( String[] arg ) {
        try {
            Set<Map.Entry<Object, Object>> entrySet = System.getProperties().entrySet();
            Properties subProp = new Properties();
            for( Map.Entry<Object, Object> entry : entrySet ) {
                Object key = entry.getKey();
                if( key instanceof String ) {
                    String name = key.toString();
                    // The prefix match ignores case, e.g. -DCC:foo=1 and -Dcc:foo=1 both become
                    // key "foo". The rest of the name keeps its case.
                    if( name.toLowerCase().startsWith( "cc:" ) ) {
                        subProp.put( name.substring( "cc:".length() ), entry.getValue() );
                    }
                }
            }
            // Overrides are merged into the current configuration's properties, so the temporary
            // configuration keeps all other settings.
            if( subProp.size() > 0 ) {
                Configuration current = ConfigurationManager.getInstance().getCurrent();
                Properties properties = current.getProperties();
                properties.putAll( subProp );
                subProp = properties;
            }

            // Port auto-detection is off when started from the command line.
            new ReportServerLauncher( false, subProp );
        } catch( Throwable t ) {
            LogManager.getConfigLogger().error( t );
            System.exit( 1 );
        }
    }

    /**
     * Checks the properties of a request. This implementation does nothing.
     *
     * @param rp request properties
     * @throws ReportException Any communicatable exception.
     */
    @Deprecated
    public void checkProperties( Properties rp ) throws ReportException {
    }

    /**
     * Checks the properties of a request. Calls {@link #checkProperties(Properties)}.
     *
     * @param rp request properties
     * @param req request request
     * @throws ReportException Any communicatable exception.
     */
    @Deprecated
    @Override
    public void checkProperties( Properties rp, Object req ) throws ReportException {
        // Delegates so that subclasses overriding the older one-argument variant are still called.
        checkProperties( rp );
    }

    /**
     * Checks the properties of a request. This implementation does nothing.
     *
     * @param re report engine
     * @param rp request properties
     * @throws ReportException Any communicatable exception.
     */
    @Deprecated
    public void checkProperties( Engine re, Properties rp ) throws ReportException {
    }

    /**
     * Checks the properties of a request. Calls {@link #checkProperties(Engine, Properties)}.
     *
     * @param re report engine
     * @param rp request properties
     * @param req request request
     * @throws ReportException Any communicatable exception.
     */
    @Deprecated
    @Override
    public void checkProperties( Engine re,
            Properties rp, Object req ) throws ReportException {
        // Delegates so that overrides of the two-argument variant are still called.
        checkProperties( re, rp );
    }

    /**
     * Checks the properties of a HTML page request. This implementation does nothing.
     *
     * @param rp request properties
     * @throws ReportException Any communicatable exception.
     */
    @Deprecated
    @Override
    public void checkHtmlPageProperties( Properties rp ) throws ReportException {
    }

}
