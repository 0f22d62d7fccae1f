package com.inet.lib.swing;

import com.inet.lib.core.OS;
import com.inet.lib.swing.ico.ICODecoder;

import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

/**
 * {@link WindowIcon} contains functionality to set the application icon to an application window if a dialog is
 * opened from an application.
 * 
 */
public class WindowIcon {

    /**
     * Cached result of the reflective getApplication call, shared by all windows; stays null until
     * the first successful lookup on Mac.
     */
    private static Object macApplication;

    /**
     * Sets the URL for the application icon of this window. The icon is read from an ICO file.<br>
     * On Mac the largest image is also set as dock icon.
     *
     * @param window {@link Window}
     * @param earl {@link URL} of the icon file
     */
    public static void setApplicationIcon( Window window, URL earl ) {
        if( earl == null ) {
            return;
        }
        List<Image> list;
        try {
            list = ICODecoder.read( earl );
        } catch( IOException ex ) {
            ex.printStackTrace();
            return;
        }
        // Window icons are set before the Mac branch, so a failure there leaves them in place.
        window.setIconImages( list );
        if( OS.isMac() ) {
            // search biggest icon for application image
            BufferedImage mi = null;
            int lmi = 0;
            for( int i = 0; i < list.size(); i++ ) {
                // Assumes ICODecoder returns BufferedImage instances; any other Image type throws
                // ClassCastException here.
                BufferedImage bi = (BufferedImage) list.get( i );
                int b = bi.getWidth();
                // Compares width only; on equal widths the first image is kept.
                if( b > lmi ) {
                    lmi = b;
                    mi = bi;
                }
            }
            if( mi != null ) {
                final BufferedImage flmi = mi;
                // set masterImage as icon into MAC Dock
                try {
                    // get com.apple.eawt.Application.getApplication()
                    if( macApplication == null ) {
                        // Looked up by reflection so there is no compile-time dependency on the
                        // Apple class; any failure ends in the Throwable catch below and is only
                        // printed.
                        Class<?> appClass = Class.forName( "com.apple.eawt.Application" );
                        Method method = appClass.getMethod( "getApplication", new Class[] {} );
                        // getApplication is static, so the receiver passed to invoke is ignored.
                        macApplication = method.invoke( appClass );
                    }

                    //  Application.setDockIconImage(flmi)
                    Method method = macApplication.getClass().getMethod( "setDockIconImage", new Class<?>[] { Image.class } );
                    method.invoke( macApplication, new Object[] { flmi } );
                } catch( Throwable ex ) {
                    ex.printStackTrace();
                }
            }

        }
    }

}
