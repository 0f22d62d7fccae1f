package com.inet.plugin;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Orders plugins for loading: a plugin comes after the plugins it depends on, optionally depends on or names in
 * initAfter, as far as these are in the list. Among the plugins that are ready, the {@link CoreServerPlugin}s come
 * first, then the core plugin of the application, then the others in the order of the list.
 */
class PluginOrder
{

    /**
     * Only static methods.
     */
    private PluginOrder()
    {
        // nothing
    }

    /**
     * Sort the plugins.
     * 
     * @param plugins the plugins, all dependencies of them are in the list
     * @param core the core plugin of the application or null
     * @return the plugins in load order; plugins in a cycle come last in the order of the list
     */
    @Nonnull
    static List<ServerPluginDescription> sort( @Nonnull List<ServerPluginDescription> plugins, @Nullable ServerPluginDescription core )
    {
        Set<String> ids = new HashSet<>();
        for( ServerPluginDescription desc : plugins )
        {
            ids.add( desc.getId() );
        }
        List<ServerPluginDescription> pending = new ArrayList<>( plugins );
        List<ServerPluginDescription> result = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while( !pending.isEmpty() )
        {
            ServerPluginDescription next = null;
            int nextRank = Integer.MAX_VALUE;
            for( ServerPluginDescription desc : pending )
            {
                if( isReady( desc, ids, done ) )
                {
                    int rank = desc.getServerPlugin() instanceof CoreServerPlugin ? 0 : desc == core ? 1 : 2;
                    if( rank < nextRank )
                    {
                        next = desc;
                        nextRank = rank;
                    }
                }
            }
            if( next == null )
            {
                // a cycle: load the rest in the order of the list
                LogManager.getConfigLogger().warn( "Cyclic plugin dependencies between: " + pending );
                next = pending.get( 0 );
            }
            pending.remove( next );
            result.add( next );
            done.add( next.getId() );
        }
        return result;
    }

    /**
     * Test if all plugins that must come before a plugin are done.
     * 
     * @param desc the plugin
     * @param ids the ids of all plugins to sort
     * @param done the ids of the sorted plugins
     * @return true if the plugin can come next
     */
    private static boolean isReady( ServerPluginDescription desc, Set<String> ids, Set<String> done )
    {
        List<String> before = new ArrayList<>( desc.getDependencies() );
        before.addAll( desc.getOptionalDependencies() );
        before.addAll( desc.getInitAfter() );
        for( String id : before )
        {
            if( ids.contains( id ) && !done.contains( id ) && !id.equals( desc.getId() ) )
            {
                return false;
            }
        }
        return true;
    }
}
