package com.inet.maintenance;

import com.inet.http.PluginServlet;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;

/**
 * The maintenance center: it runs the cache actions that plugins register as {@link MaintenanceCacheAction} by the
 * key the client sends; with the web GUI its module at /maintenance lists them.
 */
@PluginInfo( id = "maintenance", optionalDependencies = "remotegui", packages = "com.inet.maintenance", group = "administration", version = "1.0.0" )
public class MaintenanceServerPlugin implements ServerPlugin
{
    /**
     * Runs the registered cache action with the given key, after it has updated its state from its cache.
     *
     * @param key the key of the action
     * @return the message of the action for the user
     * @throws IllegalArgumentException if no action has this key
     */
    public static String executeCacheAction( String key )
    {
        for( MaintenanceCacheAction action : ServerPluginManager.getInstance().get( MaintenanceCacheAction.class ) )
        {
            if( action.getKey().equals( key ) )
            {
                action.updateAction();
                return action.executeAction();
            }
        }
        throw new IllegalArgumentException( "No maintenance cache action: " + key );
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // the actions are registered by the plugins of the caches
        if( manager.isPluginLoaded( "remotegui" ) )
        {
            MaintenanceModule module = new MaintenanceModule();
            manager.register( IModule.class, module );
            manager.register( PluginServlet.class, new MaintenanceServlet( module.getPath() ) );
        }
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // nothing to initialize
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }
}
