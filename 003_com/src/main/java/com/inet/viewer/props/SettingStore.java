package com.inet.viewer.props;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides settings.
 */
public class SettingStore implements StyleSheetInstaller {

    /**
     * Keyed by SettingKey identity, since SettingKey does not override equals or hashCode; a null
     * value stored here reads back the same as an absent key.
     */
    private Map       settings    = new HashMap();

    /**
     * Get the value of a setting identifie by its key. This value could be used to reset the value of the setting.
     * 
     * @param key the key of the setting
     * @return the DefaultSetting or <code>null</code>
     */
    public DefaultSetting getSetting( DefaultSetting.SettingKey key ) {
        return (DefaultSetting)settings.get( key );
    }

    /**
     * Sets a value for a setting.
     * 
     * @param key the key of the setting
     * @param value the value, which must match to the key
     * @throws IllegalArgumentException if the value can not set to the key
     */
    public void setSetting( DefaultSetting.SettingKey key, DefaultSetting value ) throws IllegalArgumentException {
        // A null value is accepted for any key and stores a null mapping, so getSetting then
        // returns null. Keys are compared by reference, so a value built for another key is
        // rejected even if the key names match.
        if( value == null || value.getKey() == key ) {
            settings.put( key, value );
        } else {
            throw new IllegalArgumentException( "Value '" + value.getName() + "' can not be set for key '" + key.getName() + "'" );
        }
    }

}
