package com.inet.setup.processing;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.util.prefs.Preferences;

/**
 * Registers the user beans in the preferences of the designer.
 */
public class BeansRegistry
{

  /**
   * @param handler Handler
   * @param args Args
   */
  public void run( AbstractUIProcessHandler handler, String[] args )
  {
    String beanName = args[0];
    registerBean( beanName );
  }

  /**
   * @param beanName The bean name
   */
  public static void registerBean( String beanName )
  {
    Preferences designerPref = Preferences.userRoot().node( "com/inet/designer/prefs" );
    Preferences beans = designerPref.node( "beans" );

    // The beans node holds entries keyed "0" to beancount-1; a name already present is not added
    // again.
    int beancount = designerPref.getInt( "beancount", 0 );

    for( int i = 0; i < beancount; i++ )
    {
      if( beans.get( String.valueOf( i ), "" ).equals( beanName ) )
      {
        return;
      }
    }

    // The count is written as a string but read by getInt, which parses it back.
    designerPref.put( "beancount", String.valueOf( beancount + 1 ) );
    beans.put( String.valueOf( beancount ), beanName );
  }

}
