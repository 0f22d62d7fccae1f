/*
 * Stand-in for the Plastic look and feel of JGoodies Looks as the product ships it repackaged (com.inet.looks, which
 * no registry serves): the served JGoodies Looks Plastic look and feel.
 */
package com.inet.looks.plastic;

import javax.swing.plaf.ColorUIResource;

/**
 * The JGoodies Plastic look and feel.
 */
public class PlasticLookAndFeel extends com.jgoodies.looks.plastic.PlasticLookAndFeel
{
    /**
     * @return the background of tabs of the current theme, or the control colour if it is no product theme
     */
    public static ColorUIResource getTabBackGround()
    {
        com.jgoodies.looks.plastic.PlasticTheme theme = getPlasticTheme();
        return theme instanceof PlasticTheme ? ((PlasticTheme)theme).getTabBackGround() : getControl();
    }
}
