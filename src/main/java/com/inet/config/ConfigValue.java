package com.inet.config;

import com.inet.logging.StaticInit;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A statefull class for a a configuration value.
 *
 * @param <T>
 *            the type of the value
 */
public class ConfigValue<T> extends StaticInit
{

    private final ConfigKey key;

    private final boolean useRecoveryConfig;

    private T value;

    /**
     * Starts as this object so that no string, not even null, equals it, and the first
     * applyConfiguration always sets the value.
     */
    private Object lastStrValue = this;

    private ConfigurationChangeListener changeListener;

    /**
     * Creates a new instance.
     *
     * @param key
     *            the key
     * @throws IllegalArgumentException
     *             if the config is not valid
     */
    public ConfigValue( @Nonnull ConfigKey key )
        throws IllegalArgumentException
    {
        this( key, true, false );
    }

    /**
     * Creates a new instance.
     *
     * @param key
     *            the key
     * @param useEventListener
     *            if true the value is updated automatically on configuration changes
     * @param useRecoveryConfig
     *            if true the recovery configuration is used if present
     * @throws IllegalArgumentException
     *             if the config is not valid
     */
    ConfigValue( @Nonnull ConfigKey key, boolean useEventListener, boolean useRecoveryConfig )
        throws IllegalArgumentException
    {
        this.key = key;
        this.useRecoveryConfig = useRecoveryConfig;
        // Without the listener the caller must call applyConfiguration; ConfigValues does that for
        // its values.
        if( useEventListener )
        {
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            // The listener and the first apply use one resolved configuration.
            Configuration lastRecovery = resolveConfiguration( configurationManager );
            changeListener = new ConfigurationChangeListener()
            {
                // Kept so that a change event for the configuration already applied at
                // construction is skipped once; after any other change event it is cleared, and
                // later events are no longer skipped.
                private Configuration lastConfiguration = lastRecovery;

                @Override
                public void configurationChanged( ConfigurationChangeEvent ev )
                {
                    if( ev.getType() == ConfigurationChangeEvent.TYPE_CHANGE )
                    {
                        // Compared by identity, not equals.
                        if( ev.getChangedConfiguration() == lastConfiguration )
                        {
                            return;
                        }
                        lastConfiguration = null;
                        fireValueChanged( ev );
                    }
                    else if( ev.getType() == ConfigurationChangeEvent.TYPE_MODIFY )
                    {
                        // A modify event only matters if our key is among the changed keys.
                        if( ( (ConfigurationModificationEvent)ev ).getChangedKeys().contains( ConfigValue.this.key.getKey() ) )
                        {
                            fireValueChanged( ev );
                        }
                    }
                }
            };
            configurationManager.addConfigurationChangeListener( changeListener );
            // Applied after the listener is registered, so a change that arrives in between is not
            // lost; applying the same string twice has no effect.
            applyConfiguration( lastRecovery );
        }
    }

    /**
     * Read configuration, either the recovery configuration (if active) or the current configuration.
     *
     * @param configurationManager
     *            the {@link ConfigurationManager} instance
     * @return the configuration instance of the best found, never null
     */
    @Nonnull
    private Configuration resolveConfiguration( ConfigurationManager configurationManager )
    {
        // Falls back to the current configuration when recovery is off or the named recovery
        // configuration does not exist.
        if( useRecoveryConfig )
        {
            String recoveryConfiguration = ConfigurationManager.getRecoveryConfiguration();
            if( recoveryConfiguration != null )
            {
                Configuration cfg = configurationManager.get( recoveryConfiguration );
                if( cfg != null )
                {
                    return cfg;
                }
            }
        }
        return configurationManager.getCurrent();
    }

    /**
     * Apply the changed configuration of the event if it is the configuration in use.
     *
     * @param ev
     *            the event object
     */
    protected void fireValueChanged( ConfigurationChangeEvent ev )
    {
        Configuration changedConfiguration = ev.getChangedConfiguration();
        // While a recovery configuration is set, only changes to it are applied; changes to the
        // current configuration are ignored.
        if( useRecoveryConfig )
        {
            String recoveryConfiguration = ConfigurationManager.getRecoveryConfiguration();
            if( recoveryConfiguration != null )
            {
                Configuration cfg = ConfigurationManager.getInstance().get( recoveryConfiguration );
                // Throws a NullPointerException if the event carries no configuration.
                if( changedConfiguration.equals( cfg ) )
                {
                    applyConfiguration( changedConfiguration );
                }
                return;
            }
        }
        if( !ev.isCurrentConfiguration() )
        {
            return;
        }
        applyConfiguration( changedConfiguration );
    }

    /**
     * Update the internal state from the given configuration.
     *
     * @param cfg
     *            the configuration to check
     * @return true, if the state was updated, false if the values were unchanged
     * @throws IllegalArgumentException
     *             if the config is not valid
     */
    synchronized boolean applyConfiguration( Configuration cfg )
        throws IllegalArgumentException
    {
        String newValue = cfg.get( key );
        // Compares the raw strings, so convert runs only when the text changes; null equals null,
        // so an unset key stays unchanged.
        if( Objects.equals( newValue, lastStrValue ) )
        {
            return false;
        }
        lastStrValue = newValue;
        // If convert throws, lastStrValue is already updated and the old value stays, so the same
        // bad string is not reported again.
        setValue( newValue );
        return true;
    }

    /**
     * Set the internal value.
     *
     * @param value
     *            the new value, can be null
     * @throws IllegalArgumentException
     *             if the config is not valid
     */
    protected void setValue( @Nullable String value )
        throws IllegalArgumentException
    {
        // Null skips convert, so subclasses never see a null string.
        if( value == null )
        {
            this.value = null;
        }
        else
        {
            this.value = convert( value );
        }
    }

    /**
     * Convert the given string to an value of the final type. The default implementation use {@link ConfigKey} to
     * convert the value.
     *
     * @param str
     *            the string value, never null
     * @return the converted value
     * @throws IllegalArgumentException
     *             if the config is not valid
     */
    protected T convert( @Nonnull String str )
        throws IllegalArgumentException
    {
        return key.convert( str );
    }

    /**
     * Get the currently value.
     *
     * @return the value
     */
    public T get()
    {
        return value;
    }

    /**
     * Get the associated key.
     *
     * @return the key
     */
    public ConfigKey getConfigKey()
    {
        return key;
    }
}
