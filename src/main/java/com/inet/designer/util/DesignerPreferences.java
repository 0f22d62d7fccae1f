package com.inet.designer.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The settings of the designer of the current user, kept in the user preferences below "com/inet/designer", one node
 * per group (for example "repository" with host, port, path, user and password of the repository the designer opens).
 */
public class DesignerPreferences
{
    /** the root node of the designer settings */
    private static final String ROOT = "com/inet/designer";

    /**
     * Returns the node of a group, made if it does not exist yet.
     * @param group the group name
     * @return the preferences node
     */
    private static Preferences node( String group )
    {
        return Preferences.userRoot().node( ROOT ).node( group );
    }

    /**
     * Returns a stored text setting.
     * @param group the group name
     * @param key the key of the setting
     * @param def the value if nothing is stored
     * @return the stored value or def
     */
    public static String getStringPref( String group, String key, String def )
    {
        return node( group ).get( key, def );
    }

    /**
     * Stores a text setting and writes it to the backing store.
     * @param group the group name
     * @param key the key of the setting
     * @param value the new value
     */
    public static void setStringPref( String group, String key, String value )
    {
        Preferences prefs = node( group );
        prefs.put( key, value );
        flush( prefs );
    }

    /**
     * Stores a number setting and writes it to the backing store.
     * @param group the group name
     * @param key the key of the setting
     * @param value the new value
     */
    public static void setIntPref( String group, String key, int value )
    {
        Preferences prefs = node( group );
        prefs.putInt( key, value );
        flush( prefs );
    }

    /**
     * Writes the node to the backing store; a failure is printed, the value stays set for this run.
     * @param prefs the node
     */
    private static void flush( Preferences prefs )
    {
        try
        {
            prefs.flush();
        }
        catch( BackingStoreException ex )
        {
            ex.printStackTrace();
        }
    }
}
