package com.inet.lib.core;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Access to the resources of the library, e.g. the images in /com/inet/lib/images/.
 */
public class LibBase {

    private static final LibBase INSTANCE = new LibBase();

    private final Map<String, ImageIcon> iconCache = new HashMap<String, ImageIcon>();

    private LibBase() {
    }

    /**
     * @return the single instance
     */
    public static final LibBase getInstance() {
        return INSTANCE;
    }

    /**
     * Get an image of the library. The icons are cached.
     *
     * @param key the file name of the image in /com/inet/lib/images/, with extension
     * @return the icon or null if the key is empty or the image does not exist
     */
    public synchronized ImageIcon getIcon( String key ) {
        if( key == null || key.length() == 0 ) {
            return null;
        }
        ImageIcon icon = iconCache.get( key );
        if( icon == null ) {
            URL url = getResource( "/com/inet/lib/images/" + key );
            if( url == null ) {
                return null;
            }
            icon = new ImageIcon( url );
            iconCache.put( key, icon );
        }
        return icon;
    }

    /**
     * Get a resource of the library classes.
     *
     * @param name the absolute resource path
     * @return the URL or null if not found
     */
    public URL getResource( String name ) {
        return getClass().getResource( name );
    }
}
