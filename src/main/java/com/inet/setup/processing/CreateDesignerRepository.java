/*
 * Fills in the designer's repository preferences with host, port and path taken from a fixed URL,
 * plus a fixed user and password. This happens only when no repository host is stored yet, so an
 * existing setting is kept.
 */
package com.inet.setup.processing;

import com.inet.designer.util.DesignerPreferences;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates default designer repository.
 */
public class CreateDesignerRepository
{

  /**
   * @param args Params
   */
  public static void main( String[] args )
  {
    System.out.println( "start prefs" );
    if( DesignerPreferences.getStringPref( "repository", "host", "" ).length() == 0 )
    {
      try
      {
        System.out.println( "https://repository.example/external-services/remote" );
        URL url = new URL( "https://repository.example/external-services/remote" );
        DesignerPreferences.setStringPref( "repository", "host", url.getHost() );
        // URL.getPort returns -1 when the URL names no explicit port, as here, so -1 is what gets
        // stored.
        DesignerPreferences.setIntPref( "repository", "port", url.getPort() );
        DesignerPreferences.setStringPref( "repository", "path", url.getPath() );
        DesignerPreferences.setStringPref( "repository", "user", "demo" );
        DesignerPreferences.setStringPref( "repository", "password", "PASSWORD_PLACEHOLDER" );
      }
      catch( MalformedURLException e )
      {
        System.out.println( e );
        e.printStackTrace();
      }
    }
    System.out.println( "end prefs" );
  }
}
