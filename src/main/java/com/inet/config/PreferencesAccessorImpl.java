package com.inet.config;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access to the key/value pairs of a configuration that reads and writes the values of the {@link Preferences} node
 * directly.
 */
public class PreferencesAccessorImpl implements PreferencesAccessor
{
    @Nonnull
    private final Preferences prefs;

    /**
     * Create the access to a node.
     *
     * @param prefs the preferences node of the configuration
     */
    public PreferencesAccessorImpl( @Nonnull Preferences prefs )
    {
        this.prefs = prefs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String get( @Nonnull String key, @Nullable String def )
    {
        return prefs.get( key, def );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put( @Nonnull String key, @Nonnull String value )
    {
        prefs.put( key, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove( @Nonnull String key )
    {
        prefs.remove( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String[] keys() throws BackingStoreException
    {
        return prefs.keys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() throws BackingStoreException
    {
        prefs.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws BackingStoreException
    {
        prefs.flush();
    }
}
