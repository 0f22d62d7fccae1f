package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.json.Json;

/**
 * Configuration key whose value is an object stored as JSON text.
 */
@InternalApi
public class ParserSetting<T> extends ConfigKey implements ObjectSetting<T>
{
    private final ConfigValue<T> configValue;

    /**
     * Creates config key for Parser
     *
     * @param key key
     * @param defaultValue defaultValue
     * @param cls class that should be the result
     */
    public ParserSetting( String key, String defaultValue, Class<T> cls )
    {
        super( key, defaultValue, cls );
        configValue = new ConfigValue<>(this);
        // Registers itself on construction, so each instance becomes globally known as soon as it
        // is created.
        DefaultSetting.addObjectSetting(this);
    }

    /**
     * The config value
     *
     * @return the value
     */
    public ConfigValue<T> getConfigValue()
    {
        return configValue;
    }

    /**
     * Get the value for the key
     *
     * @param setting which configuration should be used
     * @return the value of the setting or of the configuration
     */
    @SuppressWarnings("unchecked")
    public T getValue( Settings setting )
    {
        // A per-comparison setting overrides the global configuration value; it falls back to the
        // global value only when the setting is absent.
        return setting.getSetting( name() ) == null ? getConfigValue().get() : (T)setting.getSetting( name() );
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override
    public T getObject( String data )
    {
        // Null data stays null instead of being parsed.
        return data == null ? null : (T)new Json().fromJson( data, getType() );
    }

    /** {@inheritDoc} */
    @Override
    public String getAsString( T object )
    {
        // Null is written as an empty string, which getObject does not turn back into null.
        return object == null ? "" : new Json().toJson( object );
    }

    /** {@inheritDoc} */
    @Override
    public String name()
    {
        return getKey();
    }

    @Override
    public String getTyp()
    {
        return "PARSER";
    }
}
