package com.inet.report.config;

import java.util.List;

/**
 * A ConfigurationModificationEvent is fired when one or more keys of a configuration are changed.
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent
{
    
    /**
     * Holds the caller's list as given, without copying; it may be null.
     */
    private List<String> changedKeys;

    /**
     * Creates a new change event for the given configuration.
     *  
     * @param configName 
     *           the name of the changed configuration
     * @param scope 
     *           the scope of the changed configuration
     * @param isCurrent 
     *           whether or not the changed configuration is/was current
     * @param changedKeys
     *           A list of changed keys of this configuration. The entries are the keys that have been changed.
     * 
     * @see ConfigurationManager#getScopeName(int)
     */
    public ConfigurationModificationEvent(String configName, int scope, boolean isCurrent, List<String> changedKeys)
    {
        // Modification events always carry state 2, whatever keys changed.
        super(configName, scope, isCurrent, 2);
        setChangedKeys(changedKeys);
    }

    
    private void setChangedKeys(List<String> chks)
    {
        this.changedKeys = chks;
    }
    
    /**
     * Returns all modified keys
     * @return a list with changed keys or null
     */
    public List<String> getChangedKeys()
    {
        return changedKeys;
    }
}
