package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A simple button, which can set an arrow (in four directions).
 */
public class ArrowButton extends JButton {

    private int   direction;

    private int   arrowMargin;

    private int[] xPoints = new int[3];

    private int[] yPoints = new int[3];

    /**
     * Creates a new button with an arrow to the top and a width of 16.
     */
    public ArrowButton() {
        // Direction 4 is up; a height of 0 falls back to the current height.
        this( 4, 16, 0 );
    }

    /**
     * Creates a new button with an arrow (in the given direction) and a width of 16.
     * 
     * @param direction the direction of the arrow. Possible values are 1 (left), 2 (right), 3 (down) and 4 (up).
     */
    public ArrowButton( int direction ) {
        this( direction, 16 );
    }

    /**
     * Creates a new button with the given width and an arrow in the given direction.
     * 
     * @param direction the direction of the arrow. Possible values are 1 (left), 2 (right), 3 (down) and 4 (up).
     * @param width the width of the button
     */
    public ArrowButton( int direction, int width ) {
        this( direction, width, 0 );
    }

    /**
     * Creates a new button with the given size and an arrow in the given direction.
     * 
     * @param direction the direction of the arrow. Possible values are 1 (left), 2 (right), 3 (down) and 4 (up).
     * @param width the width of the button, the current width is used if not positive
     * @param height the height of the button, the current height is used if not positive
     */
    public ArrowButton( int direction, int width, int height ) {
        this.direction = direction;
        this.arrowMargin = 3;
        
        // At construction the component has not been laid out, so getWidth and getHeight are
        // normally 0 here.
        if(width <= 0)
            width = getWidth();
        if(height <= 0)
            height = getHeight();
         
        // Minimum, preferred and current size are all set so layout managers keep the requested
        // size.
        setMinimumSize( new Dimension(width, height) );
        setPreferredSize( new Dimension(width, height) );
        setSize( new Dimension(width, height) );
    }
    
    /**
     * Sets the distance between the arrow and the border. Default value is 3.
     * 
     * @param margin the new margin between the arrow and the border
     */
    public void setArrowMargin(int margin) {
        this.arrowMargin = margin;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        int right = getWidth() - 1;
        // The arrow is 4 pixels tall: top and bottom lie 2 pixels either side of the vertical
        // centre. For example, a height of 16 gives top 6 and bottom 10.
        int l = 4;
        int top = getHeight() / 2 - (l / 2);
        int bottom = getHeight() / 2 + (l / 2);

        // Any direction outside 1 to 4 leaves the points from the previous paint, which start out
        // as all zeros.
        switch( direction ) {
            case 1 : // left
                xPoints[0] = arrowMargin;
                yPoints[0] = getHeight() / 2;
                xPoints[1] = right - arrowMargin;
                yPoints[1] = top;
                xPoints[2] = right - arrowMargin;
                yPoints[2] = bottom;
                break;
            case 2 : // right
                xPoints[0] = arrowMargin;
                yPoints[0] = top;
                xPoints[1] = arrowMargin;
                yPoints[1] = bottom;
                xPoints[2] = right - arrowMargin;
                yPoints[2] = getHeight() / 2;
                break;
            case 3 : // down
                xPoints[0] = arrowMargin;
                yPoints[0] = top;
                xPoints[1] = right - arrowMargin;
                yPoints[1] = top;
                xPoints[2] = right / 2;
                yPoints[2] = bottom;
                break;
            case 4 : // up
                xPoints[0] = arrowMargin;
                yPoints[0] = bottom;
                xPoints[1] = right - arrowMargin;
                yPoints[1] = bottom;
                xPoints[2] = right / 2;
                yPoints[2] = top;
                break;
        }
        if( isEnabled() ) {
            g.setColor( getForeground() );
        } else {
            g.setColor( Color.lightGray.darker() );
        }
        g.fillPolygon( xPoints, yPoints, xPoints.length );
    }

}
