package com.inet.lib.swing.gradient;

import java.awt.Point;

/**
 *  Interface to get any {@link Point} within the size of the
 *  {@link ColorGradientPanel} to define the gradient.
 */
public interface GradientPosition
{
    /**
     * Points are taken from the panel's current size, so they must be asked for again after a
     * resize.
     */
    public Point getStart( ColorGradientPanel panel );

    public Point getEnd( ColorGradientPanel panel );

}
