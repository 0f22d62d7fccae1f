/*
 * Holds default settings in an in-memory map keyed by SettingKey, so nothing outlives the
 * instance; setSetting rejects a value whose own key differs, and getSetting returns the stored
 * value or null.
 */
package com.inet.viewer.props;

import java.util.HashMap;
import java.util.Map;

/**
 * Default non-persistent report settings store implementation
 */
public class DefaultSettingsStore implements SettingsStore {

    /**
     * Internal map of existing settings
     */
    private Map settings = new HashMap();

    /**
     * {@inheritDoc}
     */
    public DefaultSetting getSetting(DefaultSetting.SettingKey key) {

        return (DefaultSetting) settings.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public void setSetting(DefaultSetting.SettingKey key, DefaultSetting setting) throws IllegalArgumentException {

        // Keys are compared by reference, so VALUE_ZOOM_100_PERCENT under DEFAULT_VIEW_MODE
        // throws; a null setting skips the check.
        if (setting != null && setting.getKey() != key) {
            throw new IllegalArgumentException("Value '" + setting.getName() + "' can not be set for key '"
                                               + key.getName() + "'");
        }

        // A null setting is stored too, and getSetting then returns null as for an unset key.
        settings.put(key, setting);
    }
}
