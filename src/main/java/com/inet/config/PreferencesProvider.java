package com.inet.config;

import java.util.prefs.Preferences;

/**
 * Interface to create preferences-root for different scopes
 *
 */
public interface PreferencesProvider
{

    /**
     * get the root for the scope
     *
     * @param scope for which the preferences root is need
     * @return the node for the scope with a defined prefix
     * @throws SecurityException if there is no access
     */
    public Preferences getRootForScope( int scope ) throws SecurityException;

    /**
     * check if this scope is readable.
     *
     * @param scope to check
     * @return true if readable, else false
     */
    public boolean isReadable( int scope );

    /**
     * check if this scope is writeable.
     *
     * @param scope to check
     * @return true if writeable, else false
     */
    public boolean isWriteable( int scope );

}
