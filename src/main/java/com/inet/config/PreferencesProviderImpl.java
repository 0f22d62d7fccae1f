/*
 * Resolves the preferences node for a scope under a fixed path, with readability and writability
 * delegated to ConfigurationManager. In the system scope it returns an existing node, or creates
 * one only when that scope is writable. Otherwise it throws SecurityException. The user scope
 * returns its node directly, and any other scope is rejected.
 */
package com.inet.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.logging.LogManager;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Implementation of the PreferencesProvider
 *
 */
public class PreferencesProviderImpl implements PreferencesProvider
{
    /**
     * Path of the node, relative to the system or user preferences root.
     */
    private final String prefNodePath;

    public PreferencesProviderImpl( String prefNodePath )
    {
        this.prefNodePath = prefNodePath;
    }

    @Override
    public Preferences getRootForScope( int scope ) throws SecurityException
    {
        // scope 1: system
        if( scope == 1 )
        {
            if( isReadable( scope ) )
            {
                try
                {
                    Preferences systemRoot = PreferencesUtils.systemRoot();
                    // Checking first means a node is never created for a scope that cannot be
                    // written.
                    if( systemRoot.nodeExists( prefNodePath ) )
                    {
                        return systemRoot.node( prefNodePath );
                    }
                    if( isWriteable( scope ) )
                    {
                        LogManager.getConfigLogger().info( "Preferences node created: " + prefNodePath );
                        return systemRoot.node( prefNodePath );
                    }
                }
                catch( BackingStoreException e )
                {
                    // After a storage failure is logged, control falls through to the
                    // SecurityException below.
                    LogManager.getConfigLogger().error( e );
                }
            }
            // This is also reached when the scope is readable but the node is missing and the
            // scope is not writable.
            throw new SecurityException( "cannot read from system prefs" );
        }

        // scope 2: user
        if( scope == 2 )
        {
            // No readability or writability check is made here; node creates the path when it is
            // absent.
            return PreferencesUtils.userRoot().node( prefNodePath );
        }

        throw new IllegalArgumentException( "trying to sync to non-persistent scope " + scope );
    }

    @Override
    public boolean isReadable( int scope )
    {
        return ConfigurationManager.isReadable( scope );
    }

    @Override
    public boolean isWriteable( int scope )
    {
        return ConfigurationManager.isWriteable( scope );
    }

}
