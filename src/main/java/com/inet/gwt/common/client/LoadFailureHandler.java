package com.inet.gwt.common.client;

import com.google.gwt.user.client.Window;

/**
 * The class handles failures while loading the remote interface by reloading the page.
 */
public class LoadFailureHandler
{

  private static boolean reloading = false;

  /**
   * Reload the page if the remote interface could not be loaded
   *
   * @param caught failure
   */
  public static void reloadOnLoadFailure( Throwable caught )
  {
    // Only a failure whose message contains this exact text triggers a reload; a null failure or
    // null message is ignored.
    if( caught != null && caught.getMessage() != null && caught.getMessage().contains( "Loading Remote-Interface failed" ) )
    {
      reloading = true;//manual state that we reloaded application
      Window.Location.reload();
    }

  }

}
