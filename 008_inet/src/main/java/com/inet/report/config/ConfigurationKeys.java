package com.inet.report.config;

/**
 * Helper for building scoped configuration names.
 */
public class ConfigurationKeys
{
  /**
   * Constructor
   */
  private ConfigurationKeys()
  {
    // only static methods
  }     
  
  /**
   * return the scoped name for a given scope and configuration name
   *
   * @param scope scope
   * @param name configuration name
   * @return String scoped name
   */
  static String toScopedName( int scope, String name )
  {
    StringBuffer scopedName = new StringBuffer();
    // The result is the scope name, then "::", then the name; a null name is appended as the text
    // "null".
    scopedName.append( ConfigurationManager.getScopeName( scope ) );
    scopedName.append( "::" );
    scopedName.append( name );
    return scopedName.toString();
  }

}
