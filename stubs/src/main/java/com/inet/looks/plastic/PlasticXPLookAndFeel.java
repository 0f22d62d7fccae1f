/*
 * Stand-in for the Plastic XP look and feel of JGoodies Looks, which the product ships repackaged as com.inet.looks
 * (no registry serves that package).
 */
package com.inet.looks.plastic;

/**
 * The Plastic look and feel in its XP variant.
 */
public class PlasticXPLookAndFeel extends PlasticLookAndFeel
{
    @Override
    public String getID()
    {
        return "PlasticXP";
    }

    @Override
    public String getName()
    {
        return "PlasticXP";
    }
}
