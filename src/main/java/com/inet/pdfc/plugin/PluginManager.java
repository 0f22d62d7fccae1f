package com.inet.pdfc.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.encoder.pdf.PDFParserPlugin;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The plugin manager for pdfc. This creates a ServerPluginManager only with the PDFCCorePlugin and manages it.
 *
 */
@InternalApi
public class PluginManager {

    static {
        // Runs once when the class is loaded, before any plugin lookup through this class.
        new SessionFontFactoryCache(); // add session cache
    }

    /**
     * The default name of the configuration.
     */
    public static final String DEFAULT_CONFIG_NAME = "i-net PDFC";

    /**
     * Checks if the specific plugin is registered and running.
     *
     * @param id the plugin ID
     * @return true if the plugin is marked as running
     */
    public static boolean isPluginLoaded( String id ) {
        ServerPluginManager pluginManager = getInitializedServerPluginManager();
        return pluginManager.isPluginLoaded( id );
    }

    /**
     * returns a single instance provided as OSGI service.
     * 
     * @param <T> instances
     * @param type class of type
     * @return the instance
     * @throws IllegalStateException if not available
     */
    public static <T> @Nonnull T getSingleInstance( Class<T> type ) throws IllegalStateException {
        ServerPluginManager pluginManager = getInitializedServerPluginManager();
        return pluginManager.getSingleInstance( type );
    }

    /**
     * returns a single instance provided as OSGI service.
     * 
     * @param <T> instances
     * @param type class of type
     * @return the instance , only null if not available
     */
    public static <T> @Nullable T getOptional( @Nonnull Class<T> type ) {
        ServerPluginManager pluginManager = getInitializedServerPluginManager();
        T extension = pluginManager.getOptionalInstance( type );
        if (extension == null) {
            // Falls back to dynamic extensions only when no plugin instance exists; the first one
            // found is returned.
            List<T> found = DynamicExtensionManager.getInstance().get( type );
            if (!found.isEmpty()) {
                LogManager.getConfigLogger().debug( "Load DynamicExtensionInstance for " + type );
                extension = found.get( 0 );
            }
        }
        return extension;
    }

    /**
     * returns a list of all instance provided as OSGI service.
     * 
     * @param <T> instances
     * @param type class of type
     * @return the instance, never null
     */
    public static <T> @Nonnull List<T> get( @Nonnull Class<T> type ) {
        ServerPluginManager pluginManager = getInitializedServerPluginManager();
        return pluginManager.get( type );
    }

    /**
     * ensures that the plugins are loaded, this call is optional but will improve the speed for the initial call
     */
    public static void initConditionally() {
        getInitializedServerPluginManager();
    }

    private static ServerPluginManager getInitializedServerPluginManager() {
        final ServerPluginManager pluginManager = ServerPluginManager.getInstance();

        // must synchronized init because Plugin.onInit may call back while executed from ServerPluginManager.init(ServerPluginDescription...)
        if (pluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
            // Double-checked: the state is read again inside the lock so only one thread runs
            // init. The lock is an interned string literal, so any other code synchronizing on the
            // same literal shares this lock.
            synchronized ("[PDFC PLUGIN INFO] ") {
                if (pluginManager.getState() != ServerPluginManager.ServerPluginManagerState.INIT) {
                    ServerPluginDescription description;

                    try {
                        // Failure to describe the core plugin is fatal and surfaces as
                        // IllegalStateException to every lookup method.
                        description = ServerPluginDescription.create( new PDFCCorePlugin(), null );
                    } catch (Exception e) {
                        throw new IllegalStateException( "Could not create core plugin", e );
                    }

                    // The optional plugins are registered inside Runnables so that a class missing
                    // from the classpath throws at run() and is caught, leaving init to proceed
                    // without that plugin.
                    try {
                        new Runnable() {

                            @Override
                            public void run() {
                                // named as text: the reporting plugin is not part of every build
                                if( PluginManager.class.getResource( "/com/inet/report/plugins/ReportingServerPlugin.class" ) != null ) {
                                    pluginManager.addExtractedPlugin( "com.inet.report.plugins.ReportingServerPlugin" );
                                }
                            }
                        }.run();
                    } catch (Throwable e) {
                        // Report is not available
                    }

                    try {
                        new Runnable() {

                            @Override
                            public void run() {
                                pluginManager.addExtractedPlugin( PDFParserPlugin.class.getName() );
                            }
                        }.run();
                    } catch (Throwable e) {
                        // PDFParser is not available
                    }

                    // The optional plugins must be added before init so that init picks them up.
                    pluginManager.init( description );

                    // Waits up to 5 seconds for tasks started during init on the common pool; init
                    // does not fail if they are still running after that.
                    ForkJoinPool.commonPool().awaitQuiescence( 5, TimeUnit.SECONDS );

                }
            }
        }

        return pluginManager;
    }

    /**
     * Activate or deactivate the plugin for startup.
     *
     * @param pluginID the id of the plugin
     * @param activateOnStartup true if plugin is to be started on startup of application
     */
    public static void activatePlugin( String pluginID, boolean activateOnStartup ) {
        String cur = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey() );

        Map<String, Boolean> pluginMap = new HashMap<>();
        if (cur != null) {
            Json json = new Json();
            // The stored value is parsed as a JSON map of plugin ID to Boolean; a missing key
            // starts from an empty map.
            pluginMap = json.fromJson( cur, Map.class );
        }

        Boolean currentAct = pluginMap.get( pluginID );
        // The configuration is written only when the flag is new or changed, so repeated calls
        // with the same value do not rewrite it.
        if (currentAct == null || activateOnStartup != currentAct.booleanValue()) {
            pluginMap.put( pluginID, activateOnStartup );

            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.PLUGINS_ACTIVATED.getKey(),
                                                                new Json().toJson( pluginMap ) );
        }
    }

    /**
     * Sets a plugin filter that skips the plugins not needed for the API, e.g. remote gui, webserver, authentication, setup wizard, theme, help, webapi core,
     * drive and oauth plugins. Only done if the plugin manager is not yet initialized.
     */
    public static void setPluginFilterForAPI() {
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        // The filter is applied only before init or after reset; once initialized, changing it
        // would have no effect on loaded plugins.
        if (pluginManager.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT
            || pluginManager.getState() == ServerPluginManager.ServerPluginManagerState.RESET) {
            setPluginFilterForAPI( pluginManager );
        }
    }

    /**
     * Sets a plugin filter that skips the plugins not needed for the API, e.g. remote gui, webserver, authentication, setup wizard, theme, help, webapi core,
     * drive and oauth plugins.
     *
     * @param pluginManager server plugin manager
     */
    public static void setPluginFilterForAPI( ServerPluginManager pluginManager ) {
        pluginManager.setPluginFilter( description -> {
            // The pattern is case-insensitive and must match the whole ID; "authentication" and
            // "oauth" also cover IDs with a suffix, and "setupwizard" can appear anywhere in the
            // ID.
            return !description.getId().matches( "(?i)remotegui|webserver|authentication.*|.*setupwizard.*|theme|help|webapi\\.core|drive|oauth.*" );
        } );
    }

}
