package com.inet.setupwizard.basicsteps.webserver;

import javax.annotation.Nonnull;

/**
 * Records how the server was set up to be reached: by its own web server ("default"), without one ("standalone"),
 * or behind another web server. The setup reads it to tell a new installation from an update.
 */
public class ProxySetupMetaData
{
    private final String type;

    private final String address;

    private final String protocol;

    private final String version;

    /**
     * @param type how the server is reached, e.g. "default" or "standalone"
     * @param address the host and port under which the server is reached, empty if unknown
     * @param protocol "http" or "https"
     * @param version the version of the application that wrote this record
     */
    public ProxySetupMetaData( @Nonnull String type, @Nonnull String address, @Nonnull String protocol, @Nonnull String version )
    {
        this.type = type;
        this.address = address;
        this.protocol = protocol;
        this.version = version;
    }

    /**
     * @return how the server is reached, e.g. "default" or "standalone"
     */
    @Nonnull
    public String getType()
    {
        return type;
    }

    /**
     * @return the host and port under which the server is reached, empty if unknown
     */
    @Nonnull
    public String getAddress()
    {
        return address;
    }

    /**
     * @return "http" or "https"
     */
    @Nonnull
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * @return the version of the application that wrote this record
     */
    @Nonnull
    public String getVersion()
    {
        return version;
    }
}
