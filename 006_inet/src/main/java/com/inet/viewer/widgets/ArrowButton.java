package com.inet.viewer.widgets;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

/**
 * JButton that draws an arrow (triangle) instead of text.
 */
public class ArrowButton extends JButton {

    /**
     * 1 points left, 2 right, 3 down and 4 up. Any other value leaves the points from the previous
     * paint, all zero at first.
     */
    private int direction;

    private int inset;

    /**
     * The point arrays are reused and overwritten on every paint.
     */
    private int[] xPoints = new int[3];

    private int[] yPoints = new int[3];

    /**
     * Constructor for a new ArrowButton pointing upwards.
     */
    public ArrowButton() {
        // Upward arrow, 16 pixels wide, using the current height.
        this(4, 16, 0);
    }

    /**
     * Constructor for a new ArrowButton .
     *
     * @param dir
     */
    public ArrowButton(int dir) {
        this(dir, 16);
    }

    /**
     * Constructor for a new ArrowButton of a given width.
     *
     * @param dir
     * @param w
     */
    public ArrowButton(int dir, int w) {
        this(dir, w, 0);
    }

    /**
     * Constructor for a new ArrowButton .
     *
     * @param dir
     * @param w
     * @param h
     */
    public ArrowButton(int dir, int w, int h) {
        direction = dir;
        inset = 3;
        // A non-positive size falls back to the current size, which is 0 on a newly built button.
        if (w <= 0) {
            w = getWidth();
        }
        if (h <= 0) {
            h = getHeight();
        }
        setMinimumSize(new Dimension(w, h));
        setPreferredSize(new Dimension(w, h));
        setSize(new Dimension(w, h));
    }

    /**
     * Sets the horizontal inset of the triangle arrowhead
     *
     * @param i pixels from the left and right border of this Button
     */
    public void setInset(int i) {
        inset = i;
    }

    /**
     * @param g
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Using width - 1 measures the right inset from the last pixel column.
        int width = getWidth() - 1;
        // The arrow is 4 pixels tall and centered; a 20-pixel button gives ym1 = 8 and yp1 = 12.
        int height = 4;

        int ym1 = getHeight() / 2 - height / 2;
        int yp1 = getHeight() / 2 + height / 2;

        switch (direction) {
        case 1:
            xPoints[0] = inset;
            yPoints[0] = getHeight() / 2;
            xPoints[1] = width - inset;
            yPoints[1] = ym1;
            xPoints[2] = width - inset;
            yPoints[2] = yp1;
            break;
        case 2:
            xPoints[0] = inset;
            yPoints[0] = ym1;
            xPoints[1] = inset;
            yPoints[1] = yp1;
            xPoints[2] = width - inset;
            yPoints[2] = getHeight() / 2;
            break;
        case 3:
            xPoints[0] = inset;
            yPoints[0] = ym1;
            xPoints[1] = width - inset;
            yPoints[1] = ym1;
            xPoints[2] = width / 2;
            yPoints[2] = yp1;
            break;
        case 4:
            xPoints[0] = inset;
            yPoints[0] = yp1;
            xPoints[1] = width - inset;
            yPoints[1] = yp1;
            xPoints[2] = width / 2;
            yPoints[2] = ym1;
            break;
        }

        if (isEnabled()) {
            // draw the arrow
            g.setColor(getForeground()); // arrow
        } else {
            // If button is disabled, darken
            g.setColor(Color.lightGray.darker());
        }

        // Draw the polygon
        g.fillPolygon(xPoints, yPoints, xPoints.length);
    }

}
