package com.inet.chart3d.geom;

import java.awt.Paint;
import java.util.Arrays;
import java.util.List;

/**
 * Polygon that consists of 3D points.
 */
public class Polygon3D {

    /**
     * List of {@link com.inet.chart3d.geom.Point4D} instances.
     */
    private List points;

    private Paint fill;

    private Point4D normal;

    /**
     * Creates an empty polygon.
     */
    public Polygon3D() {
        // An empty polygon still turns into a closed path with no segments.
        this( new Point4D[0] ); // convenience
    }

    /**
     * Creates a polygon from an array of points.
     *
     * @param points
     *            contained points (corners)
     */
    public Polygon3D( Point4D[] points ) {
        // Arrays.asList gives a fixed-size view backed by the array, so later changes to the array
        // show in the polygon.
        this( Arrays.asList( points ), null ); // convenience
    }

    /**
     * Creates a polygon from a list of points.
     *
     * @param points
     *            contained points (corners)
     */
    public Polygon3D( List points ) {
        this( points, null ); // convenience
    }

    /**
     * Creates a polygon from a list of points and a given fill paint.
     *
     * @param points - list with {@link com.inet.chart3d.geom.Point4D} instances.
     * @param fill - fill paint.
     */
    public Polygon3D( List points, Paint fill ) {
        // The list is kept without copying; its elements must be Point4D, or toShape fails with a
        // cast error.
        this.points = points;
        this.fill = fill;
    }

    /**
     * Gets the corners of the polygon as a list.
     *
     * @return list of Point4D
     */
    public List getPoints() {
        return points;
    }

    /**
     * Sets fill.
     *
     * @param fill fill to set
     */
    public void setFill( Paint fill ) {
        this.fill = fill;
    }


    /**
     * Gets the fill paint of the polygon.
     *
     * @return fill paint
     */
    public Paint getFill() {
        return fill;
    }

    /**
     * Sets normal vector.
     *
     * @param normal the normal vector to set.
     */
    public void setNormal( Point4D normal ) {
        this.normal = normal;
    }

    /**
     * Gets the normal vector of the polygon.
     *
     * @return the normal vector, or null if not set
     */
    public Point4D getNormal() {
        return normal;
    }

}
