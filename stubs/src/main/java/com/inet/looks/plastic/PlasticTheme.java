/*
 * Stand-in for the Plastic theme of the JGoodies Looks look and feel, which the product ships repackaged as
 * com.inet.looks (no registry serves that package). Only the members the product's themes use.
 */
package com.inet.looks.plastic;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A Metal theme with the extra colours of the Plastic look and feel.
 */
public abstract class PlasticTheme extends DefaultMetalTheme
{
    /** white */
    protected static final ColorUIResource WHITE = new ColorUIResource( 255, 255, 255 );

    /**
     * @return the background of the title of a simple internal frame
     */
    public ColorUIResource getSimpleInternalFrameBackground()
    {
        return getPrimary2();
    }

    /**
     * @return the foreground of the title of a simple internal frame
     */
    public ColorUIResource getSimpleInternalFrameForeground()
    {
        return getWhite();
    }

    /**
     * @return the colour of titles
     */
    public ColorUIResource getTitleTextColor()
    {
        return getPrimary1();
    }

    /**
     * @return the colour of the check mark of toggle buttons
     */
    public ColorUIResource getToggleButtonCheckColor()
    {
        return getPrimary1();
    }

    /**
     * @return the background of tabs
     */
    public ColorUIResource getTabBackGround()
    {
        return getControl();
    }

    /**
     * @return the foreground of tabs
     */
    public ColorUIResource getTabForeground()
    {
        return getControlTextColor();
    }
}
