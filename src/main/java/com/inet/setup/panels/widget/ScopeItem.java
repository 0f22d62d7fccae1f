/*
 * Holds a scope code and turns it into display text from the language pack and into a fixed name:
 * 1 means system, 2 means user, and any other value falls back to temp. For scope 2 the display
 * text can append the user name as "<user text> (name)" when showUserName is set.
 */
package com.inet.setup.panels.widget;

import com.izforge.izpack.installer.InstallerFrame;

public class ScopeItem {

  private InstallerFrame parent;

  private String userName;

  private int scope;

  private final boolean showUserName;

  public ScopeItem( InstallerFrame parent, int scope, String userName, boolean showUserName )
  {
    this.parent = parent;
    this.scope = scope;
    this.userName = userName;
    this.showUserName = showUserName;
  }

  @Override
  public String toString()
  {
    if( scope == 1 ) {
      return parent.langpack.getString( "ConfigurationInputPanel.system" );
    } else if( scope == 2 ) {
      if( showUserName ) {
        return parent.langpack.getString( "ConfigurationInputPanel.user" ) + " (" + userName + ")";
      } else {
        return parent.langpack.getString( "ConfigurationInputPanel.user" );
      }

    }
    return parent.langpack.getString( "ConfigurationInputPanel.temp" );
  }

  /** @return the scope */
  public int getScopeValue()
  {
    return scope;
  }

  /** @return the scope name */
  public String getScopeName()
  {
    // Gives language-independent names with the same mapping as toString, so codes 0 and 3 both
    // give "temp".
    if( scope == 1 ) {
      return "system";
    } else if( scope == 2 ) {
      return "user";
    }

    return "temp";
  }
}
