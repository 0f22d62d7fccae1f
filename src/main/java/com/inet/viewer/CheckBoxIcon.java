package com.inet.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;

/**
 * Paints a 16x16 checkbox frame with an X mark, with fileIcon optionally drawn to its right. The
 * reported width includes fileIcon, but the height covers only the checkbox.
 */
class CheckBoxIcon implements Icon {

    int status = 1; // default
    boolean visible = true;

    private int iconX;
    private int iconY;
    private int width;
    private int height;
    private Icon fileIcon;

    /**
     * Constructor for the CheckBoxIcon type. 
     * 
     * @param fileIcon icon
     * @param visible true if visible
     */
    public CheckBoxIcon(Icon fileIcon, boolean visible) {
        width = 16;
        height = 16;
        this.fileIcon = fileIcon;
        this.visible = visible;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.Icon#getIconWidth()
     */
    public int getIconWidth() {
        return width + ((fileIcon != null) ? fileIcon.getIconWidth() : 0);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.Icon#getIconHeight()
     */
    public int getIconHeight() {
        return height;
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // if the icon is not visible it will not draw anything
        if (!visible) {
            return;
        }
        int x1 = x;
        int y1 = y + 2;

        // This is recorded before the status check, so getBounds follows even a status 0 paint. A
        // hidden icon keeps its old bounds.
        iconX = x;
        iconY = y;

        Color oldColor = g.getColor();

        // Status 2 draws a sunken frame and moves the mark one more pixel right and down. Status 3
        // draws a raised frame, and status 0 draws nothing. Any other value, such as the default
        // 1, draws only the X.
        if (status == 2) {
            g.setColor(Color.gray);
            g.drawLine(x1, y1, x1 + 15, y1);
            g.drawLine(x1, y1, x1, y1 + 15);
            g.setColor(Color.darkGray);
            g.drawLine(x1 + 1, y1 + 1, x1 + 14, y1 + 1);
            g.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 14);
            g.setColor(Color.white);
            g.drawLine(x1 + 1, y1 + 15, x1 + 14, y1 + 15);
            g.drawLine(x1 + 2, y1 + 14, x1 + 14, y1 + 14);
            g.drawLine(x1 + 15, y1 + 1, x1 + 15, y1 + 15);
            g.drawLine(x1 + 14, y1 + 2, x1 + 14, y1 + 15);
            g.setColor(Color.black);
            x1++;
            y1++;
        } else if (status == 3) {
            g.setColor(Color.white);
            g.drawLine(x1, y1, x1 + 15, y1);
            g.drawLine(x1, y1, x1, y1 + 14);
            g.drawLine(x1 + 1, y1 + 1, x1 + 14, y1 + 1);
            g.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 14);

            g.setColor(Color.darkGray);
            g.drawLine(x1, y1 + 15, x1 + 15, y1 + 15);
            g.drawLine(x1 + 15, y1, x1 + 15, y1 + 15);
            g.setColor(Color.gray);
            g.drawLine(x1 + 1, y1 + 14, x1 + 14, y1 + 14);
            g.drawLine(x1 + 14, y1 + 1, x1 + 14, y1 + 14);
            g.setColor(Color.black);
        }
        else if (status == 0) {
            // in this mode nothing is drawn
            g.setColor(oldColor);
            return;
        }
        x1++;
        // The toggle mark is a simple X.
        g.drawLine(x1 + 3, y1 + 3, x1 + 10, y1 + 10);
        g.drawLine(x1 + 3, y1 + 4, x1 + 9, y1 + 10);
        g.drawLine(x1 + 4, y1 + 3, x1 + 10, y1 + 9);

        g.drawLine(x1 + 10, y1 + 3, x1 + 3, y1 + 10);
        g.drawLine(x1 + 10, y1 + 4, x1 + 4, y1 + 10);
        g.drawLine(x1 + 9, y1 + 3, x1 + 3, y1 + 9);
        g.drawRect(x1 + 9, y1 + 3, 1, 1);
        g.setColor(oldColor);

        //Draw the Fileicon behind the checkbox
        if (fileIcon != null) {
            // With status 1 at x=0, y=0, x1 is 1 and y1 is 2 here, so fileIcon is painted at (17,
            // 2).
            fileIcon.paintIcon(c, g, x1 + width, y1);
        }
    }

    /**
     * Returns the bounds of the last painted checkbox.
     * @return the bounds
     */
    public Rectangle getBounds() {
        return new Rectangle(iconX, iconY, width, height);
    }
}
