package com.inet.plugin.uninstall;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.util.Arrays;
import java.util.Properties;

/**
 * An utility class to simulate an application startup to perform the uninstall operations properly.
 */
@InternalApi
public class UninstallerLauncher
{
    /**
     * Parameterless constructor
     */
    public UninstallerLauncher()
    {
    }

    /**
     * Main function
     *
     * @param args application paramater
     * @throws Exception any error
     */
    public static void main( String[] args ) throws Exception
    {
        launch( args );
        // Exit is explicit so that files registered with deleteOnExit during the uninstall are
        // removed and no non-daemon threads keep the JVM alive.
        System.exit( 0 );
    }

    private static void launch( String[] args ) throws Exception
    {
        // the first argument may be the ID of the core plugin
        String id = args.length == 0 ? null : args[0];

        // load core plugin
        ServerPluginManager pluginManager = ServerPluginManager.getInstance();
        ServerPluginDescription plugin = pluginManager.loadCoreServerPluginDescriptionForServerStart( id );
        if( plugin == null )
        {
            System.err.println( "ERROR: Core Plugin not found in " + ServerPluginManager.getInstance().getPluginDir() );
            return;
        }
        if( plugin.getId().equalsIgnoreCase( id ) )
        {
            args = Arrays.copyOfRange( args, 1, args.length );
        }

        ConfigurationManager cm = ConfigurationManager.getInstance();
        // Empty temporary properties give a current configuration before the plugin is touched,
        // since no server is started here.
        cm.setTemporaryProperties( new Properties() );

        CoreServerPlugin corePlugin = ( CoreServerPlugin )plugin.getServerPlugin();
        // Called for its side effect of initializing the default configuration that Uninstaller
        // later reads.
        corePlugin.getDefaultConfig(); //Initialize default config with CoreServerPlugin
        ApplicationDescription applicationDescription = corePlugin.getApplicationDescription();
        String applicationName = applicationDescription.getApplicationName();
        new Uninstaller( args, applicationName, pluginManager ).uninstall( corePlugin,
                applicationDescription.getLogoURL( 32 ), null );
    }
}
