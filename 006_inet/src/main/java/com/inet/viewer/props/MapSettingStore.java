package com.inet.viewer.props;

import java.util.HashMap;
import java.util.Map;

/**
 * Very simple implementation of a {@link DefaultSettingStore}. This store only keeps the values in memory at runtime.
 */
public class MapSettingStore implements DefaultSettingStore {

    /**
     * The stored settings by key.
     */
    private Map settings = new HashMap();

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultSetting getDefaultSetting(DefaultSetting.SettingKey key) {
        // Returns null both when nothing was stored for the key and when null was stored
        // explicitly.
        return (DefaultSetting)settings.get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultSetting(DefaultSetting.SettingKey key, DefaultSetting defaultSetting) throws IllegalArgumentException {
        // Null may be stored under any key to clear it. Otherwise the value's own key must be this
        // exact instance.
        if (defaultSetting == null || defaultSetting.getKey() == key) {
            settings.put(key, defaultSetting);
        } else {
            throw new IllegalArgumentException("Value '" + defaultSetting.getName() + "' can not be set for key '" + key.getName() + "'");
        }
    }

}
