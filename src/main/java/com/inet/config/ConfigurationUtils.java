package com.inet.config;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.OS;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.persistence.Persistence;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Utility methods used in classes that implement {@link ConfigurationManager}.
 * <p>
 * This class is not part of the public API.
 *
 */
@InternalApi
public class ConfigurationUtils
{
    /**
     * Path to node where to place Preferences entries.
     */
    public static final String PREF_NODE_PATH = "/com/inet/report/config/cc";

    private ConfigurationUtils()
    {
    }

    /**
     * Utility method which concatenates scope and name in a user-displayable
     * string.
     *
     * @param scope one of {@link ConfigurationManager#SCOPE_SYSTEM} etc.
     * @param configName name of a configuration
     * @return a String which can be shown to the user to identify a
     *         configuration
     */
    static String getScopedName( int scope, String configName )
    {
        // Produces e.g. "SYSTEM::Default". The separator is "::" because configuration names
        // cannot contain '/'.
        StringBuffer sb = new StringBuffer();
        sb.append( ConfigurationManager.getScopeName( scope ) );
        sb.append( "::" );
        sb.append( configName );
        return sb.toString();
    }

    /**
     * Stops the configuration managers.
     */
    public static void stop()
    {
        ConfigurationManager.stop();
    }

    /**
     * Get the configuration scope to be used as default scope.
     * <p>
     * Uses TEMP scope when system preferences are not writable and either the process runs as the Windows machine
     * account or user preferences are not writable.
     *
     * @param defaultConfigName the default config name to find in the stores.
     * @return scope to be used as default scope
     */
    public static int getDefaultConfigScope( String defaultConfigName )
    {
        boolean isSystem = false;
        if( OS.isWindows() )
        {
            try
            {
                String userName =
                        AccessController.doPrivileged( (PrivilegedAction<String>)() -> System.getProperty( "user.name" ) );
                userName = userName.toUpperCase();
                // Windows machine accounts are named after the host and end in "$", e.g. "HOST$".
                // This identifies a service running as the local system account.
                if( userName.endsWith( "$" ) && userName.startsWith( NetworkFunctions.getLocalHostName().toUpperCase() ) )
                {
                    isSystem = true;
                }
            }
            catch( Exception e )
            {
                // ignore
            }
        }
        if( !isSystem )
        {
            // A user-scope default is preferred only under file persistence, and only when it
            // already exists there. Otherwise system scope wins when it is writable.
            if( Persistence.isFilePersistence() )
            {
                try
                {
                    if( PreferencesUtils.isUserWriteable( PREF_NODE_PATH )
                            && PreferencesUtils.userRoot().node( PREF_NODE_PATH ).nodeExists( defaultConfigName ) )
                    {
                        // we found the default config in the user preferences
                        return ConfigurationManager.SCOPE_USER;
                    }
                }
                catch( Throwable ex )
                {
                    // if this fails, we can not use user preferences at all
                    // so assume that user preferences are not allowed - we will
                    // check this later
                }
            }
        }
        if( PreferencesUtils.isSystemWriteable( PREF_NODE_PATH ) )
        {
            return ConfigurationManager.SCOPE_SYSTEM;
        }
        try
        {
            // A machine account never defaults to user scope, even when user preferences are
            // writable.
            if( isSystem || !PreferencesUtils.isUserWriteable( PREF_NODE_PATH ) )
            {
                // neither system nor user scope can be written, so we will default to TEMP scope
                return ConfigurationManager.SCOPE_TEMP;
            }

            return ConfigurationManager.SCOPE_USER;
        }
        catch( Throwable t )
        {
            return ConfigurationManager.SCOPE_TEMP;
        }
    }

}
