package com.inet.config;

import com.inet.annotations.InternalApi;

/**
 * The configuration manager of the server. The configurations are stored in the Java preferences below
 * {@link ConfigurationUtils#PREF_NODE_PATH}, in the system and in the user scope.
 */
@InternalApi
public class ConfigurationManagerImpl extends ConfigurationManagerImplBase
{

    /**
     * Create the manager; use {@link ConfigurationManager#getInstance()} to get the shared instance.
     */
    ConfigurationManagerImpl()
    {
        super( new PreferencesProviderImpl( ConfigurationUtils.PREF_NODE_PATH ), ConfigurationUtils.PREF_NODE_PATH );
    }
}
