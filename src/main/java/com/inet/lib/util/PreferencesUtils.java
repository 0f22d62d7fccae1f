package com.inet.lib.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Access to the Java preferences roots. Whether a root can be read or written depends on the rights of the process, for example
 * the system root of a user without administration rights is read only.
 */
public class PreferencesUtils
{
    private static final String TEST_KEY = "write.test";

    private PreferencesUtils()
    {
    }

    /**
     * @return the system preferences root
     */
    @Nonnull
    public static Preferences systemRoot()
    {
        return AccessController.doPrivileged( (PrivilegedAction<Preferences>)Preferences::systemRoot );
    }

    /**
     * @return the user preferences root
     */
    @Nonnull
    public static Preferences userRoot()
    {
        return AccessController.doPrivileged( (PrivilegedAction<Preferences>)Preferences::userRoot );
    }

    /**
     * The node path of the package of a class, relative to a preferences root, e.g. "com/inet/lib/util".
     * @param clazz the class
     * @return the package path with slashes and without a leading slash
     */
    @Nonnull
    public static String getRelativePrefPath( @Nonnull Class<?> clazz )
    {
        String name = clazz.getName();
        int idx = name.lastIndexOf( '.' );
        return idx < 0 ? "" : name.substring( 0, idx ).replace( '.', '/' );
    }

    /**
     * @param path absolute node path
     * @return true, if the node or its nearest existing parent in the system root can be read
     */
    public static boolean isSystemReadable( @Nonnull String path )
    {
        return isReadable( true, path );
    }

    /**
     * @param path absolute node path
     * @return true, if the node or its nearest existing parent in the user root can be read
     */
    public static boolean isUserReadable( @Nonnull String path )
    {
        return isReadable( false, path );
    }

    /**
     * @param path absolute node path
     * @return true, if the node can be written in the system root
     */
    public static boolean isSystemWriteable( @Nonnull String path )
    {
        return isWriteable( true, path );
    }

    /**
     * @param path absolute node path
     * @return true, if the node can be written in the user root
     */
    public static boolean isUserWriteable( @Nonnull String path )
    {
        return isWriteable( false, path );
    }

    private static boolean isReadable( boolean system, String path )
    {
        try
        {
            Preferences node = system ? systemRoot() : userRoot();
            // walk down as long as the nodes exist, then read the last one
            for( String name : path.split( "/" ) )
            {
                if( name.isEmpty() || !node.nodeExists( name ) )
                {
                    continue;
                }
                node = node.node( name );
            }
            node.keys();
            return true;
        }
        catch( BackingStoreException | SecurityException | IllegalStateException e )
        {
            return false;
        }
    }

    private static boolean isWriteable( boolean system, String path )
    {
        try
        {
            Preferences node = ( system ? systemRoot() : userRoot() ).node( path );
            node.put( TEST_KEY, "" );
            node.flush();
            node.remove( TEST_KEY );
            node.flush();
            return true;
        }
        catch( BackingStoreException | SecurityException | IllegalStateException e )
        {
            return false;
        }
    }
}
