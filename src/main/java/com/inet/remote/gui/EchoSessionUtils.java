package com.inet.remote.gui;

import javax.annotation.Nonnull;

import nextapp.echo2.app.ResourceImageReference;

/**
 * Helpers for the Echo2 modules of the web interface.
 */
public class EchoSessionUtils
{

    /**
     * The resource folder of the icons of the web interface.
     */
    private static final String ICON_FOLDER = "/com/inet/remote/gui/images/";

    /**
     * Returns the icon with the file name from the icon folder of the web interface.
     *
     * @param name the file name of the icon, e.g. "user_16.png"
     * @return the image reference of the icon
     */
    @Nonnull
    public static ResourceImageReference getIcon( @Nonnull String name )
    {
        return new StaticImageReference( ICON_FOLDER + name );
    }
}
