package com.inet.plugin;

/**
 * Superclass for new plugin events.
 */
public class PluginEvent
{

    private final String pluginId;


    /**
     * Package-private, so only classes in this package can create events.
     */
    PluginEvent( String pluginID )
    {
        this.pluginId = pluginID;
    }

    /**
     * @return the id of the plugin which change the state.
     */
    public String getPluginID()
    {
        return pluginId;
    }

}
