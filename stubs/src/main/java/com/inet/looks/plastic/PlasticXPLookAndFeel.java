/*
 * Stand-in for the Plastic XP look and feel of JGoodies Looks as the product ships it repackaged (com.inet.looks,
 * which no registry serves): the product's Plastic look and feel with the UI defaults of the served JGoodies Looks
 * Plastic XP look and feel.
 */
package com.inet.looks.plastic;

import javax.swing.UIDefaults;

/**
 * The Plastic look and feel in its XP variant.
 */
public class PlasticXPLookAndFeel extends PlasticLookAndFeel
{
    private final XP xp = new XP();

    @Override
    public String getID()
    {
        return xp.getID();
    }

    @Override
    public String getName()
    {
        return xp.getName();
    }

    @Override
    public String getDescription()
    {
        return xp.getDescription();
    }

    @Override
    protected void initClassDefaults( UIDefaults table )
    {
        xp.classDefaults( table );
    }

    @Override
    protected void initComponentDefaults( UIDefaults table )
    {
        xp.componentDefaults( table );
    }

    /** Gives access to the UI defaults of the served XP look and feel. */
    private static final class XP extends com.jgoodies.looks.plastic.PlasticXPLookAndFeel
    {
        void classDefaults( UIDefaults table )
        {
            super.initClassDefaults( table );
        }

        void componentDefaults( UIDefaults table )
        {
            super.initComponentDefaults( table );
        }
    }
}
