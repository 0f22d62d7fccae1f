package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Draws a box in a fixed layout. Position and size stay mutable so the layouter can move the box,
 * and the adornment can still be changed (e.g. the bottom border of the last piece of a
 * multi-section box) before the box is drawn.
 */
public class DrawBox extends FixedLayoutOperation {

    private int x;

    private int y;

    private int width;

    private int height;

    private final Adornment adornment;

    private final String hyperlink;

    private final String toolTip;

    private final boolean multiSection;

    /**
     * Creates a new box operation.
     *
     * @param x the left position
     * @param y the top position
     * @param width the width
     * @param height the height
     * @param adornment border, background and rounding of the box
     * @param hyperlink the hyperlink of the box or null
     * @param toolTip the tooltip of the box or null
     * @param multiSection true if this box is a piece of a box spanning several sections
     */
    public DrawBox( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean multiSection ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.hyperlink = hyperlink;
        this.toolTip = toolTip;
        this.multiSection = multiSection;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.drawBox( x, y, width, height, adornment, hyperlink, toolTip, multiSection );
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
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    /**
     * @return the adornment of the box
     */
    public Adornment getAdornment() {
        return adornment;
    }

    @Override
    public String toString() {
        return "DrawBox[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
