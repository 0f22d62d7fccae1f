package com.inet.viewer.props;

/**
 * A store of the default settings of the viewer, e.g. view mode and zoom, one value per key.
 */
public interface SettingsStore {

    /**
     * @param key the key of the setting
     * @return the value set for the key, or null if none is set
     */
    DefaultSetting getSetting( DefaultSetting.SettingKey key );

    /**
     * Sets the value for a key.
     *
     * @param key the key of the setting
     * @param value the value; it must belong to the key
     * @throws IllegalArgumentException if the value does not belong to the key
     */
    void setSetting( DefaultSetting.SettingKey key, DefaultSetting value ) throws IllegalArgumentException;
}
