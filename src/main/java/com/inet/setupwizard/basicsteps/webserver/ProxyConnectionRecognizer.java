package com.inet.setupwizard.basicsteps.webserver;

import javax.annotation.Nonnull;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;

/**
 * Recognizes from a configuration how the web server of the application is connected: the protocol and the port of
 * its listener.
 */
public class ProxyConnectionRecognizer
{
    /**
     * @param configuration the configuration
     * @return "https" if the listener uses TLS, else "http"
     */
    @Nonnull
    public String getProtocol( @Nonnull Configuration configuration )
    {
        String type = configuration.get( ConfigKey.LISTENER_CONNECTION_TYPE );
        return type == null || type.isEmpty() || "plain".equalsIgnoreCase( type ) ? "http" : "https";
    }

    /**
     * @param configuration the configuration
     * @return the port of the listener for the recognized protocol
     */
    public int getPort( @Nonnull Configuration configuration )
    {
        boolean secure = "https".equals( getProtocol( configuration ) );
        ConfigKey key = secure ? ConfigKey.LISTENER_SSL_PORT : ConfigKey.LISTENER_PORT;
        String value = configuration.get( key );
        try
        {
            return Integer.parseInt( value == null || value.isEmpty() ? key.getDefault() : value.trim() );
        }
        catch( NumberFormatException ex )
        {
            return Integer.parseInt( key.getDefault() );
        }
    }
}
