package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * A button with an arrow icon that can be used to indicate a menu or a drop down feature.
 */
public class ArrowButton extends JButton {

    /**
     * Arrow direction: 1 left, 2 right, 3 down, 4 up
     */
    private int arrowDirection;

    /**
     * Inner arrow space
     */
    private int arrowInset;

    /**
     * Arrow bounds
     */
    private int[] xPoints = new int[3];
    private int[] yPoints = new int[3];

    /**
     * Create new arrow button with default size and an upward arrow
     */
    public ArrowButton() {

        // Defaults to an up arrow with width 16. Height 0 means the current height is used.
        this(4, 16, 0);
    }

    /**
     * Create new arrow button with the height specified by the widget size
     *
     * @param direction Arrow direction: 1 left, 2 right, 3 down, 4 up
     */
    public ArrowButton(int direction) {

        // Only the width is fixed. Height 0 takes the fallback in the three-argument constructor.
        this(direction, 16);
    }

    /**
     * Create new arrow button with fixed size
     *
     * @param direction Arrow direction
     * @param size Button size
     */
    public ArrowButton(int direction, int size) {

        this(direction, size, 0);
    }

    /**
     * Create new arrow button with a default arrow space.
     *
     * @param direction Arrow direction
     * @param width Button width
     * @param height Button height
     */
    public ArrowButton(int direction, int width, int height) {

        super();

        arrowDirection = direction;
        arrowInset = 3;

        // Non-positive sizes fall back to the current size. Right after construction this is still
        // 0, so that dimension becomes 0.
        if (width <= 0) {
            width = getWidth();
        }

        if (height <= 0) {
            height = getHeight();
        }

        setMinimumSize(new Dimension(width, height));
        setPreferredSize(new Dimension(width, height));
        setSize(new Dimension(width, height));
    }

    /**
     * Set the horizontal space between the button border and the arrow
     *
     * @param inset Space in the button
     */
    public void setArrowInset(int inset) {

        this.arrowInset = inset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        // Subtracting 1 keeps the right-hand points inside the component's last pixel column.
        int width = getWidth() - 1;
        int length = 4;
        // The arrow spans 4 px, centered vertically. Example: height 16 gives bounds 6 and 10.
        int lowerBound = (getHeight() / 2) - (length / 2);
        int upperBound = (getHeight() / 2) + (length / 2);

        switch (arrowDirection) {
            case 1: // left
                xPoints[0] = arrowInset;
                yPoints[0] = (getHeight() / 2);
                xPoints[1] = width - arrowInset;
                yPoints[1] = lowerBound;
                xPoints[2] = width - arrowInset;
                yPoints[2] = upperBound;
                break;
            case 2: // right
                xPoints[0] = arrowInset;
                yPoints[0] = lowerBound;
                xPoints[1] = arrowInset;
                yPoints[1] = upperBound;
                xPoints[2] = width - arrowInset;
                yPoints[2] = (getHeight() / 2);
                break;
            case 3: // down
                xPoints[0] = arrowInset;
                yPoints[0] = lowerBound;
                xPoints[1] = width - arrowInset;
                yPoints[1] = lowerBound;
                xPoints[2] = (width / 2);
                yPoints[2] = upperBound;
                break;
            case 4: // up
                xPoints[0] = arrowInset;
                yPoints[0] = upperBound;
                xPoints[1] = width - arrowInset;
                yPoints[1] = upperBound;
                xPoints[2] = (width / 2);
                yPoints[2] = lowerBound;
                break;
            // The direction is fixed after construction. The point arrays then keep their initial
            // zeros, and the polygon paints nothing.
            default:
                // no arrow
                break;
        }

        if (isEnabled()) {
            g.setColor(getForeground());
        } else {
            // Disabled buttons draw the arrow in a fixed gray, regardless of the foreground color.
            g.setColor(Color.lightGray.darker());
        }

        g.fillPolygon(xPoints, yPoints, xPoints.length);
    }
}
