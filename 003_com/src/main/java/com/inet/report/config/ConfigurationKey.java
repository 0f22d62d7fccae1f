package com.inet.report.config;

/**
 * Helper for building textual representations of configurations.
 */
public class ConfigurationKey
{
    private ConfigurationKey()
    {
    }
    
    /**
     * Returns a textual representation of the configuration with the given scope and name, in the form
     * "scope name::configuration name".
     * 
     * @return the textual representation of the configuration
     */
    static String toString(int scope, String name)
    {
        // For example, scope 2 and name "Default" give "User::Default"; an unknown scope gives
        // "::Default".
        StringBuffer sb = new StringBuffer();
        sb.append(ConfigurationManager.getScopeName(scope));
        sb.append("::");
        sb.append(name);
        
        return sb.toString();
    }
    
}
