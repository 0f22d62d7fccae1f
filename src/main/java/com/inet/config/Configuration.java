package com.inet.config;

import com.inet.annotations.PublicApi;
import com.inet.lib.json.Json;

import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;

/**
 * This interface represents a single configuration instance.
 *
 * @see ConfigurationManager
 */
@PublicApi
public interface Configuration extends Comparable
{

    /**
     * temporary configuration in memory.
     */
    public final int SCOPE_TEMP = 4;

    /**
     * global configuration for the JVM.
     */
    public final int SCOPE_SYSTEM = 1;

    /**
     * configuration for a user.
     */
    public final int SCOPE_USER = 2;

    /**
     * Constant for that returns the name of a temp configuration.
     */
    public static final String NAME_TEMP = "<temp copy>";

    /**
     * getter for the name of the configuration. The name identifies the Configuration in its scope, but not globaly an
     * all scopes.
     *
     * @return name current name
     */
    public String getName();

    /**
     * getter for the scope of the conguration.
     *
     * @return the current scope.
     * @see #SCOPE_SYSTEM
     * @see #SCOPE_USER
     * @see #SCOPE_TEMP
     */
    public int getScope();

    /**
     * getter for a property.
     *
     * @param key
     *            key of the property
     * @return same as {@link Properties#getProperty(String)}
     */
    public String get( String key );

    /**
     * getter for a property.
     *
     * @param key
     *            key of the property
     * @param defaultValue
     *            value if key is not set
     * @return same as {@link Properties#getProperty(String,String)}
     */
    public String get( String key, String defaultValue );

    /**
     * Get a value for the given config.
     *
     * @param key
     *            the key to read
     * @return the value or the default value for the key if not set
     * @see #get(String, String)
     * @see ConfigKey#getDefault()
     */
    public default String get( ConfigKey key )
    {
        // A missing property gives the key's default, not null, unless the default is null too.
        return get( key.getKey(), key.getDefault() );
    }

    /**
     * Get a value for the given key and convert it into the java type definied by the {@link ConfigKey}.
     *
     * @param key
     *            the key to read
     * @return the value or the default value for the key if not set
     * @see #get(ConfigKey)
     * @see ConfigValue
     */
    public default <T> T getValue( ConfigKey key )
    {
        // The default goes through the same conversion as a stored value.
        return key.convert( get( key ) );
    }

    /**
     * set the value of a property
     *
     * @param key
     *            key of the property
     * @param value
     *            value of the property
     */
    public void put( String key, String value );

    /**
     * Set the value of a property.
     *
     * @param key
     *            key of the property
     * @param value
     *            value of the property
     */
    public default void put( @Nonnull ConfigKey key, String value )
    {
        put( key.getKey(), value );
    }

    /**
     * Set the value based on the {@link ConfigKey}.
     * <p>
     * The value is checked against the type of the key and stored as string converted with {@link Json}.
     * </p>
     *
     * @param key
     *            key of the property
     * @param value
     *            value of the property, can be null. Must match the type of the key.
     */
    public default void putValue( @Nonnull ConfigKey key, Object value )
    {
        if( value == null )
        {
            // A null value is passed to put; what that does is up to the implementation.
            put( key, null );
            return;
        }
        // Checks the type only; a mismatch throws a ClassCastException before anything is stored.
        key.getType().cast( value );

        // Stored as JSON text, so convert must be able to read it back.
        put( key, new Json().toJson( value ) );
    }

    /**
     * {@link Properties} containing all configuration properties. User this for reading properties only, but not for
     * modifying it.
     *
     * @return the properties
     */
    public Properties getProperties();

    /**
     * string representation of the configuration. This is needed for several methods
     * {@link ConfigurationManager#get(String)}, {@link ConfigurationManager#put(int, String, Configuration)},
     * {@link ConfigurationManager#delete(int, String)}, {@link ConfigurationManager#setCurrent(Configuration)}
     *
     * @return String representation
     */
    @Override
    public String toString();

    /**
     * overwrite the properties of the configuration.
     *
     * @param props
     *            these properties are copied into properties of the configuration
     */
    public void putAll( Map props );

    /**
     * overwrite the properties of the configuration.
     *
     * @param props
     *            these properties are copied into properties of the configuration
     * @param clearConfigBeforePut
     *            whether original properties are deleted before copying the new ones
     * @deprecated use {@link #putAll(Map)} followed by a call of {@link #clear()}
     */
    @Deprecated
    public void putAll( Map props, boolean clearConfigBeforePut );

    /**
     * getter for description of the configuration.
     *
     * @return description
     */
    public String getDescription();

    /**
     * setter for the description of the configuration instance.
     *
     * @param description
     *            description
     */
    public void setDescription( String description );

    /**
     * compare configurations (from the same scope).
     *
     * @param obj
     *            instance to compare with
     * @return false if different.
     */
    @Override
    public boolean equals( Object obj );

    /**
     * compare configurations (from the same scope).
     *
     * @param obj
     *            instance to compare with
     * @return 0 if equal, <0 if this is smaller, >0 if this is greater
     */
    @Override
    public int compareTo( Object obj );

    /**
     * removes all entries from the configuration.
     */
    public void clear();

    /**
     * Returns whether the configuration is empty or not.
     *
     * @return configuration is empty
     */
    public boolean isEmpty();

    /**
     * Flushes the configuration and will throw an Exception if there is an error. i.e a flush to a file configuration.
     *
     * @throws BackingStoreException
     *             if the configuration is not stored.
     */
    public void flush()
        throws BackingStoreException;
}
