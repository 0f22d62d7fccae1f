package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Starts a section in a fixed layout. The position is set with setHeader when the section starts,
 * the size with setSize once the section header has been laid out; drawing opens a container on
 * the layout that the following {@link EndSection} closes.
 */
public class StartSection extends FixedLayoutOperation {

    private int x;

    private int y;

    private int width;

    private int height;

    private int color = -1;

    private boolean underlayFollow;

    /**
     * Number of multi-section boxes already inserted directly after this operation.
     */
    private int multiSectionBoxCount;

    /**
     * Sets the position and background of the section.
     *
     * @param x the left position
     * @param y the top position
     * @param color the background color of the section, -1 for none
     * @param underlayFollow true if the section underlays the following sections
     */
    public void setHeader( int x, int y, int color, boolean underlayFollow ) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.underlayFollow = underlayFollow;
    }

    /**
     * Sets the size of the section.
     *
     * @param width the total width
     * @param height the total height
     */
    public void setSize( int width, int height ) {
        this.width = width;
        this.height = height;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.startContainer( x, y, width, height, color, underlayFollow );
    }

    /**
     * @return the x position of the section
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y position of the section
     */
    public int getY() {
        return y;
    }

    /**
     * @return the width of the section
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of the section
     */
    public int getHeight() {
        return height;
    }

    /**
     * Counts one more multi-section box that is inserted after this section start.
     *
     * @return the number of such boxes including the new one, so the first box gets 1
     */
    int incrementAndGetMultiSectionBoxCount() {
        return ++multiSectionBoxCount;
    }

    @Override
    public String toString() {
        return "StartSection[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
