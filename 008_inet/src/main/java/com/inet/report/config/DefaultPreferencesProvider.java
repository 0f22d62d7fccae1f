/*
 * Resolves the java.util.prefs node for a persistent scope: scope 1 maps to a node under the
 * system root, scope 2 to a node under the user root, and any other scope is rejected. Readability
 * and writability checks are passed on to ConfigurationManager. The system node is returned only
 * if it already exists or, when missing, the scope is writable so it may be created.
 */
package com.inet.report.config;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Provides the system and user preferences nodes of the configuration.
 */
class DefaultPreferencesProvider implements ScopedPreferences 
{
  
  /**
   * {@inheritDoc}
   */
  public Preferences getPreferences( int scope ) throws SecurityException
  {
    // system scope
    if( scope == 1 )
    {
      if( !isReadable( scope ) )
        throw new SecurityException( "cannot read from system prefs" );
      
      try
      {
        Preferences systemRoot = PreferencesUtils.systemRoot();
        // An existing node is returned even when the scope is not writable. A missing node is
        // created by node() only when the scope is writable.
        if( systemRoot.nodeExists( ConfigurationManager.PREFERENCES_NODE ) )
          return systemRoot.node( ConfigurationManager.PREFERENCES_NODE );
        else if( isWriteable( scope ) )
          return systemRoot.node( ConfigurationManager.PREFERENCES_NODE );
      }
      catch( BackingStoreException e )
      {
        BaseUtils.printStackTrace( e );
      }
      // Reached when the node is missing and not writable, or when nodeExists failed.
      throw new SecurityException( "cannot read from system prefs" );
    }
    // user scope
    else if( scope == 2 )
    {
      // The user scope has no readability check, and node() creates the node if it is missing.
      return PreferencesUtils.userRoot().node( ConfigurationManager.PREFERENCES_NODE );
    }
    throw new IllegalArgumentException( "trying to sync to non-persistent scope " + scope );
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isReadable( int scope )
  {
    return ConfigurationManager.isReadable( scope );
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isWriteable( int scope )
  {
    return ConfigurationManager.isWriteable( scope );
  }

}
