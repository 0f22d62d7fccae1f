package com.inet.report.config;

import java.util.prefs.Preferences;

/**
 * This interface provides access to Preferences nodes.
 * 
 */
interface PreferencesProvider
{

    /**
     * Checks if the given Preferences node is readable. If it is not readable, accessing a preferences node using {@link
     * #getPreferences(int)} will throw a SecurityException.
     * 
     * @param scope The scope of the requested preferences
     * @return true if and only if one can read from requested Preferences node
     */
    boolean isReadable(int scope);

    /**
     * Checks if the given Preferences node is writable.
     * 
     * @param scope The scope of the requested preferences
     * @return true if and only if one can read from or write to or remove this preferences node
     */
    boolean isWriteable(int scope);

    /**
     * Returns the node instance representing the scope supplied in the parameters.
     * 
     * @param scope the scope
     * @return the Preferences node at the given scope
     * @throws SecurityException  if the scope is not readable
     */
    Preferences getPreferences(int scope) throws SecurityException;
}
