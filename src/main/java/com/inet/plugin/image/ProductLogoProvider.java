package com.inet.plugin.image;

import java.awt.image.BufferedImage;

/**
 * Provides the product logo.
 */
public interface ProductLogoProvider {

    /**
     * Provide the product logo.
     * @param title Title or application name
     * @param height height of the logo showed
     * @param icononly if only the icon should be drawn without text in it
     * @param inverse if the image should be drawn in inverse colors
     * @return the logo to show
     */
    public BufferedImage provideLogo( String title, int height, boolean icononly, boolean inverse );

}
