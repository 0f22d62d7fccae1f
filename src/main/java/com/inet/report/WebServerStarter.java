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
 * Starts the web server out of any java program.
 * @deprecated
 */
@Deprecated
public class WebServerStarter implements PropertiesChecker {

    /**
     * Start the web server. Use as default properties the ones made previously to System.
     *
     * @throws IOException
     */
    public WebServerStarter() throws IOException {
        start(true, false, null, 0);
    }

    WebServerStarter(boolean autoDetectPort, Properties properties) throws IOException {
        // Properties must be applied before start so initialization sees them.
        applyProperties(properties);

        start(true, autoDetectPort, null, 0);
    }

    /**
     * Use properties from the properties passed.
     *
     * @param prop the properties
     */
    private void applyProperties(Properties prop) {
        // A non-empty property set replaces the current configuration with a temporary one whose
        // name holds the current time to keep it distinct.
        if (prop != null && prop.size() > 0) {
            final ConfigurationManager instance = ConfigurationManager.getInstance();
            Configuration config = instance.create(4, "temp "+System.currentTimeMillis()); //$NON-NLS-1$
            config.putAll(prop);
            instance.setCurrent(config);
        }
    }

    /**
     * Start webserver.
     *
     * @param startExternalBrowser not used
     * @param autoDetectPort if port is in use try to use the next port
     * @param bindAddress 'bind to this address' option to configure the listening address, if null use default value
     * @param portNumber set port number for webserver, 0 if port number should not be set
     * @throws IllegalStateException if the plugin manager is already in the INIT state
     */
    private void start(boolean startExternalBrowser, boolean autoDetectPort, String bindAddress, int portNumber) throws IllegalStateException {
        final ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // The plugin manager can only be initialized once per JVM, so an existing INIT state is
        // rejected before any property changes.
        if (pluginManager.getState() == ServerPluginManager.ServerPluginManagerState.INIT) {
            if (pluginManager.isPluginLoaded("webserver")) {
                throw new IllegalStateException("There is already one server running in this JVM. You can start only once.");
            } else {
                throw new IllegalStateException("There is no webserver plugin. Please add webserver.zip to the plugins directory.");
            }
        }
        Properties props = pluginManager.getStartProperties();
        props.setProperty("autodetectPort", Boolean.toString(autoDetectPort)); //$NON-NLS-1$
        if (bindAddress != null) {
            props.setProperty("bindAddress", bindAddress);
        }
        if (portNumber > 0) {
            props.setProperty("serverPort", Integer.toString(portNumber)); //$NON-NLS-1$
        }
        // only subclasses are registered as properties checker
        Utils.propertiesChecker = this.getClass() == WebServerStarter.class ? null : this;
        StartMode.markDeprecatedStarter();

        Utils.initClearReports();

        // After initialization the manager must be in INIT, and the webserver plugin must be
        // loaded.
        if (pluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            IllegalStateException illegalStateException = new IllegalStateException("Plugin Manager was not init: "+pluginManager.getState());
            Throwable throwable = pluginManager.getThrowable();
            if (throwable != null) {
                illegalStateException.initCause(throwable);
            }
            throw illegalStateException;
        }

        if (!pluginManager.isPluginLoaded("webserver")) {
            throw new IllegalStateException("There is no webserver plugin. Please add webserver.zip to the plugins directory.");
        }
    }

    /**
     * main.
     */
    public static void main(String[] args) {
        try {
            @SuppressWarnings("unchecked")
            Set<Map.Entry<Object,Object>> entries = System.getProperties().entrySet();
            Properties ccProperties = new Properties();
            for (Map.Entry<?,?> entry:entries) {
                Object key = entry.getKey();
                if (key instanceof String) {
                    // Only string keys starting with "cc:" in any case are taken; the prefix is
                    // stripped.
                    if (((String)key).toLowerCase().startsWith("cc:")) { //$NON-NLS-1$
                        ccProperties.put(((String)key).substring("cc:".length()), entry.getValue()); //$NON-NLS-1$
                    }
                }
            }
            // merge the "cc:" properties into the current configuration properties
            if(ccProperties.size() > 0) {
                // Prefixed properties override the current configuration's values.
                Properties configProps = ConfigurationManager.getInstance().getCurrent().getProperties();
                configProps.putAll(ccProperties);
                ccProperties = configProps;
            }
            new WebServerStarter(false, ccProperties);
        } catch (Throwable e) {
            LogManager.getConfigLogger().error(e);
            // Any startup failure is logged and ends the JVM with exit code 1.
            System.exit(1);
        }
    }

    /**
     * Check some properties for a report with a different prefix.
     *
     * @param properties
     */
    @Deprecated
    public void checkProperties(Properties properties) throws ReportException {
    }

    @Override
    @Deprecated
    public void checkProperties(Properties properties, Object request) throws ReportException {
    	// The request is ignored; the older overload is called.
    	checkProperties(properties);
    }

    @Deprecated
    public void checkProperties(Engine engine, Properties properties) throws ReportException {

    }

    @Override
    @Deprecated
    public void checkProperties(Engine engine, Properties properties, Object request) throws ReportException {
    	checkProperties(engine, properties);
    }

    @Override
    @Deprecated
    public void checkHtmlPageProperties(Properties properties) throws ReportException {
    }

}
