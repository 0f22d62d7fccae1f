package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Starts a subreport in a fixed layout. The height is only known when the subreport is finished
 * and is set then with setHeight; {@link EndSubReport} closes it.
 */
public class StartSubReport extends FixedLayoutOperation {

    private final int x;

    private final int y;

    private final int width;

    private int height;

    private final Adornment adornment;

    private final String name;

    /**
     * Creates a new instance.
     *
     * @param x the left of the subreport
     * @param y the top of the subreport
     * @param width the width
     * @param adornment the border and background of the subreport
     * @param name the text handed to the layout with the subreport, e.g. its tooltip
     */
    public StartSubReport( int x, int y, int width, Adornment adornment, String name ) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.adornment = adornment;
        this.name = name;
    }

    /**
     * Sets the real height of the subreport.
     *
     * @param height the height
     */
    public void setHeight( int height ) {
        this.height = height;
    }

    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.startSubreport( x, y, width, height, adornment, name );
    }

    /**
     * @return the x position
     */
    public int getX() {
        return x;
    }

    /**
     * @return the y position
     */
    public int getY() {
        return y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height, 0 until setHeight was called
     */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "StartSubReport[x:" + x + "|y:" + y + "|width:" + width + "|height:" + height + "]";
    }
}
