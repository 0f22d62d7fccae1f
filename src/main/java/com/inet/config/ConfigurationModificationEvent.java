/*
 * Extends a TYPE_MODIFY change event with the list of changed keys. fireConfigurationModified
 * builds it, and it keeps the caller's list as given.
 */
package com.inet.config;

import java.util.List;

/**
 * A ConfigurationModificationEvent specifies which keys changed in a
 * configuration.
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent
{

    private List<String> changedKeys;

    public ConfigurationModificationEvent( Configuration changedConfiguration, boolean isCurrentConfig,
            List<String> changedKey )
    {
        super( changedConfiguration, isCurrentConfig, TYPE_MODIFY );
        setChangedKeys( changedKey );
    }

    private void setChangedKeys( List<String> changedKey )
    {
        this.changedKeys = changedKey;
    }

    /**
     * Returns the same list instance that was passed to the constructor.
     */
    public List<String> getChangedKeys()
    {
        return changedKeys;
    }
}
