package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.plugin.veto.VetoType;

import javax.annotation.Nullable;

/**
 * Listener for the life cycle of the {@link ServerPluginManager}. Register an implementation as extension of this
 * interface in {@link ServerPlugin#registerExtension(ServerPluginManager)}.
 */
@InternalApi
public interface ServerPluginManagerListener
{

    /**
     * Called after all plugins have registered their extensions and before the first plugin is initialized.
     */
    default void initStarted()
    {
        // nothing by default
    }

    /**
     * Called after all plugins have registered their extensions and before the first plugin is initialized.
     * 
     * @param event the event, its plugin id is the id of the core plugin
     */
    default void initStarted( PluginEvent event )
    {
        initStarted();
    }

    /**
     * Called after all plugins are initialized.
     */
    default void initFinished()
    {
        // nothing by default
    }

    /**
     * Called after the vetoes of a type are finished.
     * 
     * @param type the finished type, null if all vetoes are finished
     */
    default void vetoFinished( @Nullable VetoType type )
    {
        // nothing by default
    }
}
