/*
 * Stand-in for the Plastic look and feel of JGoodies Looks, which the product ships repackaged as com.inet.looks (no
 * registry serves that package): a Metal look and feel that uses a Plastic theme.
 */
package com.inet.looks.plastic;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The Metal look and feel with the colours of the current Plastic theme.
 */
public class PlasticLookAndFeel extends MetalLookAndFeel
{
    private static PlasticTheme theme;

    /**
     * Sets the theme of all Plastic look and feels.
     * @param plasticTheme the theme
     */
    public static void setPlasticTheme( PlasticTheme plasticTheme )
    {
        theme = plasticTheme;
        setCurrentTheme( plasticTheme );
    }

    /**
     * @return the background of tabs of the current theme, or the control colour if no Plastic theme is set
     */
    public static ColorUIResource getTabBackGround()
    {
        return theme != null ? theme.getTabBackGround() : getControl();
    }

    @Override
    public String getID()
    {
        return "Plastic";
    }

    @Override
    public String getName()
    {
        return "Plastic";
    }
}
