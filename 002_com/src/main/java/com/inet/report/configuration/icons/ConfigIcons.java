package com.inet.report.configuration.icons;

import java.net.URL;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Helper for to load and cache {@link Icon} from the concrete identifier.
 */
public class ConfigIcons {

	/**
	 * cache property to find the resources as faster as possible
	 */
	private static final Hashtable<String, Icon> iconCache = new Hashtable<String, Icon>();	
	
	/**
	 * find a image and return it from cache if the image found before.
	 * 
	 * @param address the address of the image
	 * @return the image, NEVER null. If the the image is not found a default image is return.
	 * @see {@link #getResource(String)}
	 */
	public static Icon getIcon( String address ) {
		Icon ico = iconCache.get( address );
        if( ico == null )
        {
            URL url = getResource( address );
            ico = url != null ? new ImageIcon( url ) : null;
            if( ico == null )
            {
                return new ImageIcon();
            }
            else
            {
                iconCache.put( address, ico );
            }
        }
		return ico;
	}
	
	/**
	 * locate a image and resolve the path to a image. Mostly a wrapper of {@link Class#getResource(String)}
	 * 
	 * @param address the address of the image.
	 * @return the URL, if the image is loacatable else null
	 */
	public static URL getResource( String address )
	{
		return ConfigIcons.class.getResource( address );
	}
}
