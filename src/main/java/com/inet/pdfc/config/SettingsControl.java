package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Shared methods and objects for {@link DefaultSetting}
 */
@InternalApi
public class SettingsControl
{
    /**
     * Purposes of a setting with the prefix of their keys
     */
    public enum PURPOSE
    {
        /**
         * color and outline share the "color." prefix, so a color and an outline setting of the
         * same type and name map to the same key.
         */
        color( "color." ),
        visibility( "visible." ),
        outline( "color." ),
        marker( "color.marker." ),
        object( "object." );

        private String keyPrefix;

        PURPOSE( String keyPrefix )
        {
            this.keyPrefix = keyPrefix;
        }
    }

    /**
     * Query if the specific setting for one purpose was already set for the user.
     * 
     * @param setting the setting key
     * @param key the setting purpose
     * @param allSettings the setting usage
     * @return true if the setting is set, false if not set
     */
    public static boolean hasSetting( VisibilitySetting setting, PURPOSE key, DefaultSetting allSettings )
    {
        return allSettings.getSettings().containsKey( getKey( setting, key ) );
    }

    /**
     * Query the key from setting and purpose
     * 
     * @param setting the setting
     * @param key the purpose
     * @return key in the Properties
     */
    @Nonnull
    public static String getKey( VisibilitySetting setting, PURPOSE key )
    {
        // Example: marker with EXPORT.HEADER gives "color.marker.EXPORT.HEADER".
        return key.keyPrefix + setting.getTyp() + "." + setting.name();
    }

    /**
     * Access the visible settings
     * 
     * @param settings the object used setting
     * @return properties with for visualization
     */
    public static Properties getRawSettings( DefaultSetting settings )
    {
        // Returns the backing Properties, not a copy, so changes to it go straight into the
        // settings.
        return settings.getSettings();
    }
}
