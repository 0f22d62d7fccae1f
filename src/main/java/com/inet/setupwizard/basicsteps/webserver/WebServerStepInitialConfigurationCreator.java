package com.inet.setupwizard.basicsteps.webserver;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

/**
 * Creates the first settings of the own web server of the application: the port of its listener in the
 * configuration and the {@link ProxySetupMetaData} that records them.
 */
public class WebServerStepInitialConfigurationCreator
{
    /** the type of the record for the own web server */
    public static final String              TYPE_DEFAULT = "default";

    private final ProxyConnectionRecognizer recognizer;

    private final String                    applicationId;

    /**
     * @param recognizer recognizes protocol and port from a configuration
     * @param applicationId the plugin id of the application whose version the record carries
     */
    public WebServerStepInitialConfigurationCreator( @Nonnull ProxyConnectionRecognizer recognizer, @Nonnull String applicationId )
    {
        this.recognizer = recognizer;
        this.applicationId = applicationId;
    }

    /**
     * Set the port of the listener in the configuration and create the record of this setup.
     * @param configuration the configuration to change
     * @param port the port for the listener of the recognized protocol
     * @return the record
     */
    @Nonnull
    public ProxySetupMetaData create( @Nonnull Configuration configuration, int port )
    {
        String protocol = recognizer.getProtocol( configuration );
        ConfigKey key = "https".equals( protocol ) ? ConfigKey.LISTENER_SSL_PORT : ConfigKey.LISTENER_PORT;
        configuration.put( key, Integer.toString( port ) );
        return new ProxySetupMetaData( TYPE_DEFAULT, "localhost:" + port, protocol, getApplicationVersion() );
    }

    /**
     * @return the version of the application or an empty string if its plugin is not loaded
     */
    @Nonnull
    public String getApplicationVersion()
    {
        ServerPluginDescription description = ServerPluginManager.getInstance().getPluginDescription( applicationId );
        return description == null || description.getVersion() == null ? "" : description.getVersion();
    }
}
