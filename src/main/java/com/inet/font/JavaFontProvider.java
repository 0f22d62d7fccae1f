package com.inet.font;

import java.awt.GraphicsEnvironment;

/**
 * Implementation of a FontProvider that always scans the fonts of the local graphics environment.
 */
public class JavaFontProvider extends FontProvider
{
    /**
     * One shared instance is created when the class loads. It is separate from
     * FontProvider.getInstance() and is not registered with FontManager.
     */
    private static JavaFontProvider sharedInstance = new JavaFontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() );

    JavaFontProvider( GraphicsEnvironment graphicsEnvi )
    {
        super( graphicsEnvi );
    }

    /**
     * Get the shared instance of the java font provider.
     * 
     * @return the shared instance.
     */
    public static JavaFontProvider getSharedInstance()
    {
        return sharedInstance;
    }

    @Override
    protected boolean isNativeFontsEnabled()
    {
        // This ignores FontEnvironment.isSystemFontAvailable() and always scans, so the result
        // includes system fonts in every environment.
        return true;
    }

}
