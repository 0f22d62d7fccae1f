package com.inet.config.setup;

/**
 * Value object for configuration scope + name
 */
public class ConfigInfo
{

    /**
     * Scope as the plain int code used by ConfigurationManager, for example 1, 2 or 4 as mapped in
     * FullConfigurationNameParser.
     */
    private int scope;

    private String name;

    /**
     * Configuration Info
     * 
     * @param scope the configuration scope
     * @param name the configuration name
     */
    public ConfigInfo( int scope, String name )
    {
        this.scope = scope;
        this.name = name;
    }

    /**
     * Scope
     * 
     * @return scope scope
     */
    public int scope()
    {
        return scope;
    }

    /**
     * Configuration name
     * 
     * @return configuration name
     */
    public String name()
    {
        return name;
    }

}
