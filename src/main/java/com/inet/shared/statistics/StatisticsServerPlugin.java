package com.inet.shared.statistics;

import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.shared.statistics.api.DataContainer;

import java.util.Map;

/**
 * The statistics: it answers the data of the {@link DataContainer}s that plugins register, by the container's name
 * and the filter values the client sends; with the web GUI its module at /statistics lists them.
 */
@PluginInfo( id = "statistics", optionalDependencies = "remotegui", packages = "com.inet.shared.statistics", group = "administration", version = "1.0.0" )
public class StatisticsServerPlugin implements ServerPlugin
{
    /**
     * The permission to open the statistics.
     */
    public static final Permission PERMISSION_STATISTICS = SystemPermissionManager.add( "statistics", "administration", false, StatisticsServerPlugin.class );

    /**
     * Returns the data of the registered container with the given name.
     *
     * @param containerName the extension name of the container
     * @param filter the filter values by filter key, can be null
     * @return the data of the container
     * @throws IllegalArgumentException if no container has this name
     */
    public static Object getData( String containerName, Map<String, String> filter )
    {
        for( DataContainer<?> container : ServerPluginManager.getInstance().get( DataContainer.class ) )
        {
            if( container.getExtensionName().equals( containerName ) )
            {
                return container.getData( filter );
            }
        }
        throw new IllegalArgumentException( "No statistics data container: " + containerName );
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // the entries and containers are registered by the plugins that record statistics
        if( manager.isPluginLoaded( "remotegui" ) )
        {
            StatisticsModule module = new StatisticsModule();
            manager.register( IModule.class, module );
            manager.register( PluginServlet.class, new StatisticsServlet( module.getPath() ) );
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
