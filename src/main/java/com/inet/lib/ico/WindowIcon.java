package com.inet.lib.ico;

import com.inet.lib.core.OS;
import com.inet.lib.swing.ico.ICODecoder;
import com.inet.shared.utils.Version;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

/**
 * This class allows to load icons from *.ico files and set them as application icons.
 */
public class WindowIcon {

  /**
   * Cached after the first lookup so the pre-9 path resolves the application object only once.
   */
  private static Object macApplication;

  /**
   * Load the icons from the URL and sets these as application icons. <br>
   * @param window A main window of the application
   * @param iconUrl The URL to load the icons from
   */
  @SuppressWarnings("unchecked")
  public static void setApplicationIcon( Window window, URL iconUrl )
  {
    if( iconUrl == null ) {
      return;
    }
    List<? extends Image> iconsImages;
    try {
      // A decoding failure is printed and leaves the window icons unchanged.
      iconsImages = ICODecoder.read( iconUrl );
    } catch( IOException e ) {
      e.printStackTrace();
      return;
    }
    // The cast is only to satisfy setIconImages; the list is passed on as is.
    window.setIconImages( (List<Image>)iconsImages );
    setDockIconImage( iconsImages );
  }

  /**
   * Set the biggest image from the list as the mac dock icon
   * @param iconsImages list of available images
   */
  public static void setDockIconImage( List<? extends Image> iconsImages )
  {
    // search for the biggest image and set this as dock image
    if( OS.isMac() ) {
      Image dockImage = null;
      int w = 0;
      for( int i = 0; i < iconsImages.size(); i++ ) {
        Image mb = iconsImages.get( i );
        // Width is read with a null observer, so an image not yet loaded reports -1 and is never
        // chosen.
        int iw = mb.getWidth( null );
        // Strictly greater keeps the first of several images of equal width.
        if( iw > w ) {
          w = iw;
          dockImage = mb;
        }
      }
      if( dockImage != null ) {
        try {
          // From Java 9 the public Taskbar API sets the dock icon; older runtimes reach the
          // platform class by reflection.
          if( Version.getJavaVersion().getMajor() >= 9 ) {
            Taskbar.getTaskbar().setIconImage( dockImage );
          } else {
            if( macApplication == null ) {
              Class application = Class.forName( "com.apple.eawt.Application" );
              final Method getApplication = application.getMethod( "getApplication", (Class<?>[])null );
              macApplication = getApplication.invoke( application );
            }
            final Method setDockIconImage = macApplication.getClass().getMethod( "setDockIconImage", Image.class );
            setDockIconImage.invoke( macApplication, dockImage );
          }
        } catch( Throwable e ) {
          e.printStackTrace();
        }
      }
    }
  }
}
