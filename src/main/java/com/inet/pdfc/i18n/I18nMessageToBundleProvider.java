package com.inet.pdfc.i18n;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;

/**
 * A not exported adapter to adapt {@link I18nMessages I18nMessages} for {@link Msg}.
 */
@InternalApi
public class I18nMessageToBundleProvider implements Msg.ResourceBundleProvider
{
    /**
     * Key under which Msg looks up this provider, matching the "<pluginid>" prefix of a message id
     * "<pluginid>:<msgid>".
     */
    private String pluginId;

    private I18nMessages messages;

    /**
     * @param pluginID plugin id
     * @param messages messages
     */
    public I18nMessageToBundleProvider( String pluginID, I18nMessages messages )
    {
        super();
        this.pluginId = pluginID;
        this.messages = messages;
    }

    /**
     * Get id of plugin.
     *
     * @return the plugin id
     */
    public String getPluginID()
    {
        return pluginId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public I18nMessages getBundle()
    {
        // Returns the bundle given at construction; no copy or lazy loading, so every lookup for
        // this plugin shares one instance.
        return messages;
    }
}
