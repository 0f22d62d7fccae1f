package com.inet.gwt.common.client;

import com.google.gwt.user.client.Window;

/**
 * Different utilities for the {@code GWT} client
 *
 */
public class ClientUtils
{
  /**
   * Test if the client uses a Mac
   *
   * @return true, if the client uses a Mac
   */
  public static boolean isMacPlatform()
  {
    return Window.Navigator.getAppVersion().contains( "Mac" );
  }

  /**
   * Test if the client uses Linux or Unix
   *
   * @return true, if the client uses Linux or Unix
   */
  public static boolean isLinuxOrUnixPlatform()
  {
    String platform = Window.Navigator.getPlatform();
    return platform.contains( "Linux" ) || platform.contains( "Unix" );
  }

  /**
   * Replace all html tags including the head content.
   *
   * @param html html text
   * @return html without tags
   */
  public static String stripHtml( String html )
  {
    // Order matters: head content goes first, then source newlines, then br and p become line
    // breaks and other tags a space. Example: "<p>a</p><b>b</b>" gives "a\nb".
    return html.replaceAll( "<\\s*head\\s*>[\\s\\S]*?</\\s*head\\s*>", "" ).replace( "\n", "" ).replaceAll( "<br>|<p>|</p>", "\n" ).replaceAll( "<[^>]+>", " " ).replaceAll( " +", " " ).replace( "\n ", "\n" ).trim();
  }
}
