package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;

/**
 * Describes a configuration in the list of configurations.
 */
@JsonData
public class ConfigDescription
{

    /**
     * The scope of the configuration.
     */
    private int scope;

    /**
     * The name of the configuration.
     */
    private String name;

    /**
     * True if it is the configuration that the server uses.
     */
    private boolean current;

    /**
     * Creates the description.
     *
     * @param scope the scope of the configuration
     * @param name the name of the configuration
     * @param current true if the server uses this configuration
     */
    public ConfigDescription( int scope, String name, boolean current )
    {
        this.scope = scope;
        this.name = name;
        this.current = current;
    }

    /**
     * The name of the configuration.
     *
     * @return the name of the configuration
     */
    public String getName()
    {
        return name;
    }
}
