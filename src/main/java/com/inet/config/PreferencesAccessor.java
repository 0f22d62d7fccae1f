package com.inet.config;

import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access to the key/value pairs of the preferences node that stores one configuration. A configuration manager can
 * supply its own access to change how the values are stored.
 */
public interface PreferencesAccessor
{
    /**
     * Get a value.
     *
     * @param key the key
     * @param def the value returned if the key is not set
     * @return the value or <code>def</code>
     */
    @Nullable
    public String get( @Nonnull String key, @Nullable String def );

    /**
     * Set a value.
     *
     * @param key the key
     * @param value the value
     */
    public void put( @Nonnull String key, @Nonnull String value );

    /**
     * Remove a value.
     *
     * @param key the key
     */
    public void remove( @Nonnull String key );

    /**
     * Get all keys that have a value.
     *
     * @return the keys
     * @throws BackingStoreException if the backing store fails
     */
    @Nonnull
    public String[] keys() throws BackingStoreException;

    /**
     * Remove all values.
     *
     * @throws BackingStoreException if the backing store fails
     */
    public void clear() throws BackingStoreException;

    /**
     * Write the changes to the backing store.
     *
     * @throws BackingStoreException if the backing store fails
     */
    public void flush() throws BackingStoreException;
}
