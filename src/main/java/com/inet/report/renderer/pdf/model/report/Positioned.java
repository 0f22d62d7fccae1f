package com.inet.report.renderer.pdf.model.report;

/**
 * An object with a position given by x and y coordinates.
 */
public interface Positioned {

    /**
     * @return the x coordinate
     */
    public int getX();

    /**
     * @return the y coordinate
     */
    public int getY();
}
