package com.inet.report.config;

import java.util.prefs.Preferences;

/**
 * Access to the preferences of the persistent scopes.
 */
interface ScopedPreferences 
{
  /**
   * return true if the desired scope is readable
   * @param scope the desired scope.
   */
  public boolean isReadable( final int scope );
  
  /**
   * return true if the desired scope is writeable
   * @param scope the desired scope.
   */
  public boolean isWriteable( final int scope );
  
  /**
   * get the preferences at the desired scope level;
   * @param scope the desired scope level.
   * @return Preferences at the desired scope level.
   * @throws SecurityException if the scope can not be read
   */
  public Preferences getPreferences( final int scope ) throws SecurityException;

}
