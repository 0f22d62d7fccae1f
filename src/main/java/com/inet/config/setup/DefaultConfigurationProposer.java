package com.inet.config.setup;

import com.inet.config.ConfigurationUtils;
import com.inet.lib.core.OS;
import com.inet.lib.util.PreferencesUtils;

import java.util.Optional;

/**
 * Knows the default configuration for the product
 * 
 */
public class DefaultConfigurationProposer
{

    private final String defaultConfigName;

    /**
     * @param defaultConfigName default config name, set by product
     */
    public DefaultConfigurationProposer( String defaultConfigName )
    {
        this.defaultConfigName = defaultConfigName;
    }

    /**
     * Suggests a default Configuration for installation
     * 
     * @return propose for ConfigurationName
     */
    public Optional<ConfigInfo> proposeDefaultConfiguration()
    {
        int defaultScope = getDefaulConfigScope( defaultConfigName );
        // A default scope of 4 gives no proposal, matching the rule in
        // ConfigurationApplicabilityChecker that scope 4 is never accepted.
        if( defaultScope == 4 )
        {
            return Optional.empty();
        }
        return Optional.of( new ConfigInfo( defaultScope, defaultConfigName ) );
    }

    /**
     * get default configuration scope
     * 
     * @param configName configuration name
     * @return the default scope of the configuration
     */
    protected int getDefaulConfigScope( String configName )
    {
        return ConfigurationUtils.getDefaultConfigScope( configName );
    }

    /**
     * Suggests a default Configuration for uninstall
     * 
     * @return propose for ConfigurationName
     */
    public Optional<ConfigInfo> proposeDefaultConfigurationToUninstall()
    {
        // On Windows with a writable system preference node at this path, scope 1 is proposed for
        // uninstall instead of the default scope.
        if( OS.isWindows() &&
                PreferencesUtils.isSystemWriteable( "/com/inet/report/config/cc" ) )
        {
            return Optional.of( new ConfigInfo( 1, defaultConfigName ) );
        }
        else
        {
            return proposeDefaultConfiguration();
        }
    }

}
