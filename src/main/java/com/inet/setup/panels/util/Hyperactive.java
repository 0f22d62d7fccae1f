/*
 * Opens the target of an activated hyperlink in an HTML text component with the platform's
 * handler. hyperlinkUpdate ignores enter and exit events and passes activated URLs to
 * showDocument. On systems other than Windows, showDocument first tries java.awt.Desktop through
 * reflection; when that fails, and on Windows always, it falls back to operating-system commands.
 * Failures are logged through Debug or printed rather than thrown.
 */
package com.inet.setup.panels.util;

import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * JTextPane listener for HTML text
 * 
 */
public class Hyperactive implements HyperlinkListener
{
  
  /**
   * Create new Hyperactive instance
   */
  public Hyperactive()
  {
  }
  
  /**
   * Trigger if link is activated (clicked)
   * 
   * @param event
   *          see {@link HyperlinkEvent}
   */
  public void hyperlinkUpdate(HyperlinkEvent event)
  {
    // Only activation opens anything; hover enter and exit events are ignored.
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
    {
      try
      {
        // Throwable is caught, so no failure from opening reaches the code dispatching the event.
        showDocument(event.getURL());
      }
      catch (Throwable exc)
      {
        exc.printStackTrace();
      }
    }
  }
  
  /**
   * Show document
   * 
   * @param loc
   *          the {@link URL} which should be showed
   */
  public void showDocument(URL loc)
  {
    try
    {
      boolean done = false;
      
      try
      {
        // Loading Desktop by name means a runtime without it raises an exception here, caught
        // below, instead of failing when this class is linked.
        Class<?> cls = getClass().getClassLoader().loadClass("java.awt.Desktop");
        // Windows skips Desktop and always uses rundll32 below.
        if (!OsVersion.IS_WINDOWS)
        {
          Debug.log("[USING DESKTOPOPEN]");
          
          Object desktop = cls.getMethod("getDesktop", (Class<?>[])null).invoke(cls, (Object[])null);
          // browse needs a URI; if toURI rejects the URL, the exception leaves done false and the
          // command fallback runs.
          cls.getMethod("browse", URI.class).invoke(desktop, loc.toURI());
          done = true;
        }
      }
      catch (Exception ignore)
      {
      }

      if (!done)
      {
        Debug.log("[DESKTOPOPEN FAILS]");
        if (OsVersion.IS_WINDOWS)
        {
          Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", loc.toString() });
        }
        else if (OsVersion.IS_LINUX)
        {
          String target = loc.toString();
          String[][] browsers =
            { { "sensible-browser", target }, { "gnome-open", target },
              { "x-www-browser", target }, { "kfmclient", "exec", target },
              { "netscape", "-remote", "openURL(" + target + ")" }, { "netscape", target },
              { "firefox", target }, { "opera", target }, { "konqueror", target },
              { "epiphany", target }, { "mozilla", target } };
          // For mailto links, a list that starts with mail clients replaces the browser list.
          if (loc.getProtocol().equalsIgnoreCase("mailto"))
          {
            String[][] mailBrowsers =
              { { "thunderbird", target }, { "evolution", target },
                { "gnome-open", target }, { "kfmclient", "exec", target },
                { "sensible-browser", target }, { "x-www-browser", target },
                { "netscape", "-remote", "openURL(" + target + ")" }, { "netscape", target },
                { "firefox", target }, { "opera", target },
                { "konqueror", target }, { "epiphany", target }, { "mozilla", target } };
            browsers = mailBrowsers;
          }
          for (int count = 0; count < browsers.length; count++)
          {
            try
            {
              // Each program is run and waited for; exit status 0 ends the method, and any other
              // status or a failed start moves to the next. If none succeeds, the method returns
              // without a message.
              if (Runtime.getRuntime().exec(browsers[count]).waitFor() == 0)
              {
                return;
              }
            }
            catch (Exception ef)
            {
              // silence
            }
          }
        }
        else if (OsVersion.IS_MAC)
        {
          // open is waited for, and only a non-zero exit leads to the FileManager path.
          int exitCode = Runtime.getRuntime().exec(new String[] { "open", loc.toString() }).waitFor();
          if (exitCode != 0)
          {
            Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
            Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] { String.class });
            openURL.invoke(null, new Object[] { loc });
          }
        }
      }
    }
    catch (Exception ef)
    {
      // Errors not handled above, such as exec failing on Windows or on macOS, are logged together
      // with the URL.
      Debug.log("[URL] " + loc.toString());
      ef.printStackTrace();
    }
  }
}
