package com.inet.plugin;

/**
 * Must be implemented to get the updated data for the plugin.
 */
public interface PluginUpdateCallback
{
    /**
     * return the key which is used in the resources.
     * @return plugin key
     */
    public String getRequestKey();

    /**
     * Return the data for the given updated key 
     * @param key the key of the value
     * @return data of the key
     */
    public String getDataUpdate( long key );
}
