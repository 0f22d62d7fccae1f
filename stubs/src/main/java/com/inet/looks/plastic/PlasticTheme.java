/*
 * Stand-in for the Plastic theme of JGoodies Looks as the product ships it repackaged (com.inet.looks, which no
 * registry serves): the served JGoodies Looks theme with the tab colours the product's themes add.
 */
package com.inet.looks.plastic;

import javax.swing.plaf.ColorUIResource;

/**
 * A JGoodies Plastic theme with the colours of tabs.
 */
public abstract class PlasticTheme extends com.jgoodies.looks.plastic.PlasticTheme
{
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
