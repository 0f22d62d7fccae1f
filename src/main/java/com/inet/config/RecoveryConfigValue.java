package com.inet.config;

/**
 * Access to recovery value for {@link ConfigKey}s
 *
 * @param <T> the type of value
 */
public class RecoveryConfigValue<T> extends ConfigValue<T>
{
    /**
     * @param key the key for which this value is
     * @throws IllegalArgumentException if the key is not accepted
     */
    public RecoveryConfigValue( ConfigKey key )
        throws IllegalArgumentException
    {
        // Both flags are fixed to true. Only the key varies between instances.
        super( key, true, true );
    }

}
