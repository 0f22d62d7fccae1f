package com.inet.chart3d.geom;

/**
 * This class represents an immutable 3D point with a homogeneous "w" coordinate.
 * <p>
 * All operations return a new instance of {@code Point4D}.
 * </p>
 */
public class Point4D
{

    /**
     * w is 1, so the homogeneous and the plain coordinates are the same.
     */
    public static final Point4D ORIGIN = new Point4D( 0, 0, 0, 1 );

    private double x;

    private double y;

    private double z;

    private double w;

    private Point4D( double x, double y, double z, double w )
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public double getW()
    {
        return w;
    }

    /**
     * Calculates the vector between to points.
     * 
     * @param target the second point.
     * @return Returns the vector between this point and the parameter one.
     */
    public Vector3D vectorTo( Point4D target )
    {
        // Both points are divided by their own w before subtracting, so points with different w
        // compare in plain 3D space.
        double oW = target.w;

        return Vector3D.create( x / w - target.x / oW, y / w - target.y / oW, z / w - target.z / oW );
    }

    /**
     * Moves the point along a vector.
     * 
     * @param len the length to move the point.
     * @param vector the vector containing the correct direction.
     * @return the correct position to the point.
     */
    public Point4D moveAlong( double len, Vector3D vector )
    {
        // The length is scaled by w so that the move is len in plain coordinates: with w 2, len 1
        // adds 2 to the raw x, which is 1 after division.
        double l = len * w;

        return ofHomogeneous( x + l * vector.getX(), y + l * vector.getY(), z + l * vector.getZ(), w );
    }

    /**
     * Moves X axis by an amount.
     * 
     * @param amt the amount to move.
     * @return the new point
     */
    public Point4D moveX( double amt )
    {
        // The amount is added to raw x without w scaling, so it moves plain x by amt only when w
        // is 1.
        return ofHomogeneous( x + amt, y, z, w );
    }

    /**
     * Moves y axis by an amount.
     * 
     * @param amt the amount to move.
     * @return the new point
     */
    public Point4D moveY( double amt )
    {
        return ofHomogeneous( x, y + amt, z, w );
    }

    /**
     * Moves z axis by an amount.
     * 
     * @param amt the amount to move.
     * @return the new point
     */
    public Point4D moveZ( double amt )
    {
        return ofHomogeneous( x, y, z + amt, w );
    }

    /**
     * Factory method to create a ordinary Point4D.
     * 
     * @param x value of x
     * @param y value of y
     * @param z value of z
     * @return The point object.
     */
    public static Point4D of( double x, double y, double z )
    {
        return new Point4D( x, y, z, 1 );
    }

    /**
     * Factory method to create a Point4D considering the perspective projection.
     * 
     * @param x value of x
     * @param y value of y
     * @param z value of z
     * @param wVal value of w
     * @return The point object.
     */
    public static Point4D ofHomogeneous( double x, double y, double z, double wVal )
    {
        return new Point4D( x, y, z, wVal );
    }

    /**
     * Reflects the point on X-Z plane.
     * 
     * @return Reflected point.
     */
    public Point4D reflectY()
    {

        // Reflects about y = 0 inside the span -1 to 1: y becomes -y, so 0.25 maps to -0.25. w is
        // not applied.
        double h = 2;

        double y = h / 2 - ( getY() - ( -h / 2 ) );

        return ofHomogeneous( getX(), y, getZ(), getW() );
    }

    public String toString()
    {
        return "(" + x + "," + y + "," + z + "," + w + ")";
    }

}
