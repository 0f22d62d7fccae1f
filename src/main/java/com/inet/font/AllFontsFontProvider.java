package com.inet.font;

import java.awt.GraphicsEnvironment;

/**
 * This instance contains all fonts instead of the embedded fonts in the font folder.
 *
 */
public class AllFontsFontProvider extends FontProvider
{
    /**
     * Created eagerly when the class loads, using the local graphics environment.
     */
    private static AllFontsFontProvider instance = new AllFontsFontProvider(GraphicsEnvironment.getLocalGraphicsEnvironment());

    /**
     * @param environment the graphics environment
     */
    AllFontsFontProvider( GraphicsEnvironment environment )
    {
        super( environment );
    }

    /**
     * Get the shared instance.
     *
     * @return instance
     */
    public static AllFontsFontProvider getInstance()
    {
        return instance;
    }

    /**
     * Always returns true, ignoring the settings, so createFontList also merges the system fonts
     * and registers the pool fonts with the runtime.
     */
    @Override
    protected boolean isNativeFontsEnabled()
    {
        return true;
    }
}
