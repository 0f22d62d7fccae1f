package com.inet.font;

import java.awt.GraphicsEnvironment;

/**
 * FontProvider implementation which always loads the system fonts instead of embedded only.
 */
public class JavaFontProvider extends FontProvider
{
    private static JavaFontProvider javaInstance = new JavaFontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() );

    /**
     * Package-private, like the FontProvider constructor, so instances are created only inside
     * this package.
     */
    JavaFontProvider( GraphicsEnvironment environment )
    {
        super( environment );
    }

    public static JavaFontProvider getJavaInstance()
    {
        return javaInstance;
    }
    
    @Override
    protected boolean shouldLoadSystemFonts()
    {
        // Overrides the platform hook so this provider loads system fonts even on platforms where
        // usesSystemFonts returns false.
        return true;
    }
}
