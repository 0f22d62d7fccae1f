package com.inet.config;

import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds multiple {@link ConfigValue} values.
 */
public abstract class ConfigValues
{

    /**
     * Null until init runs; using an instance made with the no-argument constructor before init
     * fails.
     */
    private ConfigKey[] keys;

    private final HashMap<ConfigKey, ConfigValue> values = new HashMap<>();

    /**
     * Creates a new instance.
     *
     * @param keys
     *            the keys
     */
    public ConfigValues( @Nonnull ConfigKey... keys )
    {
        init( keys );
    }

    /**
     * Creates a new instance; MUST call init.
     */
    public ConfigValues()
    {
        super();
    }

    /**
     * Initializes the values for the given keys and registers a listener for configuration changes.
     *
     * @param keys
     *            the configuration keys
     */
    public void init( @Nonnull ConfigKey... keys )
    {
        this.keys = keys;
        for( ConfigKey key : keys )
        {
            // Listener-less values; this one listener updates them all, so changed() fires once
            // per event, not once per key.
            values.put( key, new ConfigValue<>( key, false, false ) );
        }
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        configurationManager.addConfigurationChangeListener( new ConfigurationChangeListener()
        {
            @Override
            public void configurationChanged( ConfigurationChangeEvent ev )
            {
                // A change of the current configuration reapplies every key.
                if( ev.getType() == ConfigurationChangeEvent.TYPE_CHANGE )
                {
                    if( !ev.isCurrentConfiguration() )
                    {
                        return;
                    }
                    Configuration cfg = configurationManager.get( ev.getChangedConfigurationScope(),
                                                                  ev.getChangedConfigurationName() );
                    applyConfiguration( cfg );
                }
                else if( ev.getType() == ConfigurationChangeEvent.TYPE_MODIFY )
                {
                    // Modify events for configurations not in use are skipped.
                    if( !ev.isCurrentConfiguration() )
                    {
                        return;
                    }
                    List<String> changedKeys = ( (ConfigurationModificationEvent)ev ).getChangedKeys();
                    boolean changed = false;
                    for( ConfigKey key : ConfigValues.this.keys )
                    {
                        if( changedKeys.contains( key.getKey() ) )
                        {
                            // |= keeps going, so every changed key is updated even after the first
                            // one reports a change.
                            changed |= updateKeyFromEvent( key, ev );
                        }
                    }
                    if( changed )
                    {
                        changed();
                    }
                }
            }

            private boolean updateKeyFromEvent( ConfigKey key, ConfigurationChangeEvent ev )
            {
                Configuration cfg = configurationManager.get( ev.getChangedConfigurationScope(),
                                                              ev.getChangedConfigurationName() );
                return updateValue( key, cfg );
            }
        } );
        // Initial load; a key with a non-null value, or with a default, calls changed() already
        // during init.
        applyConfiguration( configurationManager.getCurrent() );
    }

    /**
     * Update all keys from the new configuration.
     *
     * @param cfg
     *            the configuration
     */
    private void applyConfiguration( Configuration cfg )
    {
        boolean changed = false;
        for( ConfigKey key : keys )
        {
            changed |= updateValue( key, cfg );
        }
        // changed() runs only when at least one string value really changed.
        if( changed )
        {
            changed();
        }
    }

    /**
     * Called if at least one value is changed by a new configuration.
     *
     * @see #get(ConfigKey)
     */
    protected abstract void changed();

    /**
     * Update one key from the given configuration.
     *
     * @param key
     *            the key to update
     * @param cfg
     *            the configuration
     * @return true, if changed
     * @throws IllegalArgumentException
     *             if the config is not valid
     */
    private boolean updateValue( ConfigKey key, Configuration cfg )
        throws IllegalArgumentException
    {
        // Throws a NullPointerException for a key not given to init.
        return values.get( key ).applyConfiguration( cfg );
    }

    /**
     * Get the value of the key.
     *
     * @param key
     *            the key to read
     * @param <T>
     *            the value type
     * @return the value
     * @see #changed()
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( ConfigKey key )
    {
        // Unchecked cast; the caller's type must match what the key converts to, or a
        // ClassCastException occurs at the call site.
        return (T)values.get( key ).get();
    }
}
