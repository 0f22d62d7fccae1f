package com.inet.report.config.font;

import java.awt.GraphicsEnvironment;

/**
 * This font provider does lookup all available fonts for the given graphics environment and returns them in the same
 * way a normal {@link FontProvider} does.
 */
public class AllFontsFontProvider extends FontProvider {

    /**
     * Created eagerly when the class loads, from the local graphics environment.
     */
    private static AllFontsFontProvider instance = new AllFontsFontProvider(GraphicsEnvironment.getLocalGraphicsEnvironment());

    AllFontsFontProvider( GraphicsEnvironment ge ) {
        super(ge);
    }

    /**
     * Returns the singleton instance of this class
     * 
     * @return the singleton instance of this class
     */
    public static AllFontsFontProvider getInstance() {
        return instance;
    }

    @Override
    protected boolean isNativeFontsEnabled() {
        return true;
    }

}
