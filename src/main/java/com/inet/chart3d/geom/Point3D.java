package com.inet.chart3d.geom;

/**
 * An immutable point in the 3D space of a chart, with a homogeneous coordinate for the projective
 * transforms. Points made from three coordinates have a homogeneous value of 1.
 * <p>
 * All operations return a new instance; the cube that the 3D charts draw in spans -1 to 1 on every
 * axis, so mirroring a point at the middle plane negates its y coordinate.
 * </p>
 */
public final class Point3D
{

    /**
     * The origin, with a homogeneous value of 1.
     */
    public static final Point3D ORIGIN = new Point3D( 0, 0, 0, 1 );

    private final double x;

    private final double y;

    private final double z;

    private final double h;

    private Point3D( double x, double y, double z, double h )
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.h = h;
    }

    /**
     * Creates a point with a homogeneous value of 1.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the new point
     */
    public static Point3D create( double x, double y, double z )
    {
        return new Point3D( x, y, z, 1 );
    }

    /**
     * Creates a point with the given homogeneous value, as a transform matrix returns it.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @param h the homogeneous value
     * @return the new point
     */
    public static Point3D create( double x, double y, double z, double h )
    {
        return new Point3D( x, y, z, h );
    }

    /**
     * Creates a point with a homogeneous value of 1.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the new point
     */
    public static Point3D of( double x, double y, double z )
    {
        return new Point3D( x, y, z, 1 );
    }

    /**
     * Creates a point with a homogeneous value of 1.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return the new point
     */
    public static Point3D fromCoordinates( double x, double y, double z )
    {
        return new Point3D( x, y, z, 1 );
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

    /**
     * Returns the homogeneous value; a projected point is divided by it to get its plain
     * coordinates.
     *
     * @return the homogeneous value
     */
    public double getHomogeneous()
    {
        return h;
    }

    /**
     * Moves the point along the x axis.
     *
     * @param dx the distance
     * @return the moved point
     */
    public Point3D moveX( double dx )
    {
        return new Point3D( x + dx * h, y, z, h );
    }

    /**
     * Moves the point along the y axis.
     *
     * @param dy the distance
     * @return the moved point
     */
    public Point3D moveY( double dy )
    {
        return new Point3D( x, y + dy * h, z, h );
    }

    /**
     * Moves the point along the z axis.
     *
     * @param dz the distance
     * @return the moved point
     */
    public Point3D moveZ( double dz )
    {
        return new Point3D( x, y, z + dz * h, h );
    }

    /**
     * Moves the point along the x axis.
     *
     * @param dx the distance
     * @return the moved point
     */
    public Point3D translateX( double dx )
    {
        return moveX( dx );
    }

    /**
     * Moves the point along the y axis.
     *
     * @param dy the distance
     * @return the moved point
     */
    public Point3D translateY( double dy )
    {
        return moveY( dy );
    }

    /**
     * Moves the point along the z axis.
     *
     * @param dz the distance
     * @return the moved point
     */
    public Point3D translateZ( double dz )
    {
        return moveZ( dz );
    }

    /**
     * Moves the point along the x axis.
     *
     * @param dx the distance
     * @return the moved point
     */
    public Point3D addX( double dx )
    {
        return moveX( dx );
    }

    /**
     * Moves the point along the y axis.
     *
     * @param dy the distance
     * @return the moved point
     */
    public Point3D addY( double dy )
    {
        return moveY( dy );
    }

    /**
     * Moves the point along the z axis.
     *
     * @param dz the distance
     * @return the moved point
     */
    public Point3D addZ( double dz )
    {
        return moveZ( dz );
    }

    /**
     * Moves the point up, that is along the y axis.
     *
     * @param dy the distance
     * @return the moved point
     */
    public Point3D shiftUp( double dy )
    {
        return moveY( dy );
    }

    /**
     * Moves the point by a multiple of a vector.
     *
     * @param factor the multiple
     * @param vector the direction
     * @return the moved point
     */
    public Point3D addScaled( double factor, Vector3D vector )
    {
        return new Point3D( x + factor * vector.getX() * h, y + factor * vector.getY() * h, z + factor * vector.getZ() * h, h );
    }

    /**
     * Returns the vector from the given point to this point.
     *
     * @param other the start point
     * @return this point minus the other point, in plain coordinates
     */
    public Vector3D subtract( Point3D other )
    {
        return Vector3D.create( x / h - other.x / other.h, y / h - other.y / other.h, z / h - other.z / other.h );
    }

    /**
     * Mirrors the point at the plane y = 0, which turns the value axis of an inverted plot upside
     * down.
     *
     * @return the mirrored point
     */
    public Point3D inverse()
    {
        return new Point3D( x, -y, z, h );
    }

    /**
     * Mirrors the point at the plane y = 0.
     *
     * @return the mirrored point
     * @see #inverse()
     */
    public Point3D mirror()
    {
        return inverse();
    }

    /**
     * Mirrors the point at the plane y = 0.
     *
     * @return the mirrored point
     * @see #inverse()
     */
    public Point3D flipped()
    {
        return inverse();
    }
}
