package com.inet.lib.swing.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

/**
 * Extension of the LineBorder that allows to determine the orientations in which the line will be painted.
 * 
 */
public class ExtendedLineBorder extends LineBorder {
    /**
     * Draw the line at the left edge of the component
     */
    public static final int EDGE_LEFT = 0x01;

    /**
     * Draw the line at the right edge of the component
     */
    public static final int EDGE_RIGHT = 0x02;

    /**
     * Draw the line at the top edge of the component
     */
    public static final int EDGE_TOP = 0x04;

    /**
     * Draw the line at the bottom edge of the component
     */
    public static final int EDGE_BOTTOM = 0x08;

    /**
     * Bit mask of the EDGE_* constants; 0 paints nothing, and several bits may be combined.
     */
    private int edges;

    /**
     * Creates an {@link ExtendedLineBorder} for the specified edges of the with the specified color and line thickness 1.
     * @param edges to be considered
     * @param color the color of the border
     */
    public ExtendedLineBorder( int edges, Color color ) {
        super( color );
        this.edges = edges;
    }

    /**
     * Creates a border of the specified thickness for the specified edges of the with the specified color..
     * @param edges to be considered
     * @param color the color of the border
     * @param thickness the thickness of the border
     */
    public ExtendedLineBorder( int edges, Color color, int thickness ) {
        super( color, thickness );
        this.edges = edges;
    }

    /**
     * Paints the border for the specified component with the specified position and size.
     * @param c the component for which this border is being painted
     * @param g the paint graphics
     * @param x the x position of the painted line(s)
     * @param y the y position of the painted line(s)
     * @param width the width of the painted line(s)
     * @param height the height of the painted line(s)
     */
    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
        // The previous color is restored at the end so the caller's Graphics state is unchanged.
        Color oldColor = g.getColor();
        g.setColor( lineColor );

        // Each pass draws one line per selected edge, inset by i. Every line still spans the full
        // length: for x=0, y=0, width=10, height=6 the right line sits at x=8 for i=0 and at x=7
        // for i=1. Both run from y=0 to y=4.
        for( int i = 0; i < thickness; i++ ) {
            final int xPos = x + i;
            final int yPos = y + i;
            // Despite the names, drawWidth and drawHeight are absolute coordinates of the right
            // and bottom lines, not sizes.
            final int drawWidth = xPos + width - 2 * i - 2;
            final int drawHeight = yPos + height - 2 * i - 2;

            if( ( edges & EDGE_LEFT ) != 0 ) {
                g.drawLine( xPos, yPos - i, xPos, drawHeight + i );
            }
            if( ( edges & EDGE_RIGHT ) != 0 ) {
                g.drawLine( drawWidth, yPos - i, drawWidth, drawHeight + i );
            }
            if( ( edges & EDGE_BOTTOM ) != 0 ) {
                g.drawLine( xPos - i, drawHeight, drawWidth + i, drawHeight );
            }
            if( ( edges & EDGE_TOP ) != 0 ) {
                g.drawLine( xPos - i, yPos, drawWidth + i, yPos );
            }

        }
        g.setColor( oldColor );
    }
}
