package com.inet.plugin;

import com.inet.annotations.PublicApi;

/**
 * Useful when creating a new plugin. Contains useful constants and default implementations.
 */

@PublicApi
public interface ServerPlugin
{

    /**
     * Current version of the core system, to be used as the global plugin version
     */
    static final String CORE_VERSION = "22.10.584";

    /**
     * Method to register help providers.
     *
     * @param container the container for the help providers
     */
    default void registerHelp( HelpProviderContainer container )
    {
        // nothing by default
    }

    /**
     * Called to register all plugin extensions.
     * 
     * @param plugin the plugin manager
     */
    void registerExtension( ServerPluginManager plugin );

    /**
     * init.
     * 
     * @param manager server plugin manager
     */
    void init( ServerPluginManager manager );

    /**
     * reset.
     */
    void reset();

    /**
     * restart.
     */
    void restart();

    /**
     * Is called if the plugin is uninstalled.
     * @param isFullUninstall true for a full uninstall
     */
    default void uninstall( boolean isFullUninstall )
    {
        // do nothing by default
    }

}
