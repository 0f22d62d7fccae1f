/*
 * A non-opaque panel with no layout manager that keeps a start and an end color, white and black
 * when null is passed to the constructor. It paints its full width and height through
 * InetLookAndFeel.paintTitleGradient before the normal JPanel painting runs.
 */
package com.inet.lib.swing.gradient;

import com.inet.lib.swing.InetLookAndFeel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

public class ColorGradientPanel extends JPanel
{
    /**
     * Horizontal sides use the low bits and vertical sides use 0x10 and 0x20, so one of each
     * combines by OR into a corner without overlap.
     */
    public static final int POS_WEST = 0x01;

    public static final int POS_EAST = 0x02;

    public static final int POS_NORTH = 0x10;

    public static final int POS_SOUTH = 0x20;

    /**
     * Zero sets no bit, which BorderGradientPosition maps to the middle on both axes.
     */
    public static final int POS_CENTER = 0;

    public static final int POS_NORTHWEST = POS_NORTH | POS_WEST;

    public static final int POS_NORTHEAST = POS_NORTH | POS_EAST;

    public static final int POS_SOUTHWEST = POS_SOUTH | POS_WEST;

    /**
     * Example: POS_SOUTHEAST is 0x22, which BorderGradientPosition maps to the point (width,
     * height).
     */
    public static final int POS_SOUTHEAST = POS_SOUTH | POS_EAST;

    private final static GradientPosition DEFAULT_POSITION = new BorderGradientPosition( POS_WEST, POS_EAST );

    private Color startColor, endColor;

    public ColorGradientPanel()
    {
        this( null, null, null );
    }

    public ColorGradientPanel( Color startColor, Color endColor )
    {
        this( startColor, endColor, null );
    }

    public ColorGradientPanel( Color startColor, Color endColor, GradientPosition position )
    {
        // A null layout manager means children keep the bounds they are given.
        super( null );
        // Non-opaque, so Swing also paints whatever lies behind this panel.
        setOpaque( false );
        Insets insets = new Insets( 0, 0, 0, 0 );

        this.startColor = startColor != null ? startColor : Color.white;
        this.endColor = endColor != null ? endColor : Color.black;
    }

    public void setStartColor( Color startColor )
    {
        // Unlike the constructor, a null here is stored as is, with no default color.
        this.startColor = startColor;
    }

    public Color getStartColor()
    {
        return startColor;
    }

    public void setEndColor( Color endColor )
    {
        this.endColor = endColor;
    }

    public Color getEndColor()
    {
        return endColor;
    }

    @Override
    public void paintComponent( Graphics g )
    {
        // Painted first so the JPanel painting draws over it; the area passed is the whole
        // component from (0, 0).
        InetLookAndFeel.paintTitleGradient( g, 0, 0, getWidth(), getHeight() );

        super.paintComponent( g );
    }
}
