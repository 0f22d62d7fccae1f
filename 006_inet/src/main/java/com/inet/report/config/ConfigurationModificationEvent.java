package com.inet.report.config;

import java.util.List;

/**
 * A special ConfigurationChangeEvent that provides an additional list of keys
 * of properties that were modified.
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent {

    private List<String> changedKeys;

    /**
     * Instantiates a new configuration modification event.
     *
     * @param name the name
     * @param scope the scope
     * @param activated the activated
     * @param changedKeys the changed keys
     */
    public ConfigurationModificationEvent(String name, int scope, boolean activated, List<String> changedKeys) {
        // Change code 2 marks a property modification; the other codes fired by
        // ConfigurationManager are 0 activate, 1 create, 3 delete, 4 import, 5 copy.
        super(name, scope, activated, 2);
        setChangedKeys(changedKeys);
    }

    private void setChangedKeys(List<String> changedKeys) {
        // The list is kept as passed, not copied, so later changes by the caller are visible to
        // listeners.
        this.changedKeys = changedKeys;
    }

    /**
     * Gets a list of the properties (keys) that were changed.
     * Changed means modified, created or deleted.
     */
    public List<String> getChangedKeys() {
        return changedKeys;
    }

}
