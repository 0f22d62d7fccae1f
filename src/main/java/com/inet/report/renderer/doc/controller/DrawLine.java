package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Draws a line in a fixed layout. The line runs from (x, y) over width and height; a height of 0
 * makes a horizontal line, a width of 0 a vertical one. Position and size stay mutable so the
 * layouter can move the line before it is drawn.
 */
public class DrawLine extends FixedLayoutOperation {

    private int x;

    private int y;

    private int width;

    private int height;

    private final Adornment adornment;

    /**
     * Creates a new line operation.
     *
     * @param x the left position
     * @param y the top position
     * @param width the horizontal extent
     * @param height the vertical extent
     * @param adornment the line style, color and width
     */
    public DrawLine( int x, int y, int width, int height, Adornment adornment ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.drawLine( x, y, width, height, adornment );
    }

    /**
     * @return the x position
     */
    public int getX() {
        return x;
    }

    /**
     * @param x the x position to set
     */
    public void setX( int x ) {
        this.x = x;
    }

    /**
     * @return the y position
     */
    public int getY() {
        return y;
    }

    /**
     * @param y the y position to set
     */
    public void setY( int y ) {
        this.y = y;
    }

    /**
     * @return the horizontal extent
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the horizontal extent to set
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the vertical extent
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the vertical extent to set
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return the line style
     */
    public Adornment getAdornment() {
        return adornment;
    }

    @Override
    public String toString() {
        return "DrawLine[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
